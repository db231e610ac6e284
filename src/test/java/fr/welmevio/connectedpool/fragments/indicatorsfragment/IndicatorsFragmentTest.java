package fr.welmevio.connectedpool.fragments.indicatorsfragment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The indicators tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class IndicatorsFragmentTest extends CloudTest {

    @Test
    public void theTabShowsThePoolSensorsLastValues() throws Exception {
        Activity main = signIn();

        main.findViewById(R.id.item_indicators).performClick();
        StartApp.follow(main, 2000);

        String shown = StartApp.texts(main);
        // the gauges of the pool sensor's inputs, with the cloud's last redox sample, 705
        assertTrue(shown, shown.contains("pH"));
        assertTrue(shown, shown.contains("705"));
        // the eco section's flow meter, with its last sample in litres, 1240
        assertTrue(shown, shown.contains("Flow meter\n  1240\n  L\n"));
    }
}
