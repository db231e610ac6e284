package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Misting windows: their length across midnight and their scaling by the water budget. */
public class BLAGMistingStartEndTest {

    @Test
    public void windowOverMidnightScalesWithTheWaterBudget() {
        BLAGMistingStartEnd window = new BLAGMistingStartEnd();
        window.setTime(22 * 60, 2 * 60);
        window.setMistingTime(120);

        assertEquals(240, window.getDuration());
        assertEquals(60, window.getOnTimeWithWaterBudget(50));
        assertEquals(0, window.getEndTimeWithWaterBudget(50));
    }
}
