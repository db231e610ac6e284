/*
 * Checks IrrigationData's EU programming, in which each station belongs to one program at a time.
 * It also checks the JSON round trip of the programs and how deleting a program shifts the
 * mPrograms array.
 */
package fr.welmevio.connectedpool.data_model.models;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** IrrigationData: EU programming (one program per station) and the programs the platform keeps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IrrigationDataTest {

    @Test
    public void stationMovesToItsNewProgram() {
        IrrigationData data = new IrrigationData();
        data.setEUProgramForStationAtIndex(2, 7200, 0);
        // Assigning station 2 to program 1 with a duration of 1800 moves it out of program 0,
        // where that station's duration drops from 7200 to 0.
        data.setEUProgramForStationAtIndex(2, 1800, 1);

        assertEquals(1, data.getEUProgramIndexForStationAtIndex(2));
        assertEquals(1800, data.getEUWateringDurationForStationAtIndex(2));
        assertEquals(0, data.mPrograms[0].getDureeStations()[2]);
    }

    @Test
    public void namedProgramsComeBackFromThePlatform() {
        IrrigationData data = new IrrigationData();
        data.mPrograms[0].setName("A");
        data.mPrograms[0].setCycle(4);
        data.mPrograms[0].setPeriodLength(3);
        data.mPrograms[0].setStartTimeAtIndex(1, 19 * 60);
        data.setEUProgramForStationAtIndex(0, 600, 0);
        data.mCalendarDayOffDay = 14;
        data.mCalendarDayOffMonth = 7;

        JSONObject sent = new JSONObject();
        data.jsonIJCEncode(sent);
        // The encoder writes getMinimumProgramsToInit() programs even though only the first one
        // was filled in.
        assertEquals(IrrigationData.getMinimumProgramsToInit(), sent.optJSONArray("programs").length());

        IrrigationData read = new IrrigationData();
        read.jsonIJCDecode(sent);
        assertEquals(false, read.isProgrammingDifferent(data));
    }

    @Test
    public void deletingAProgramMovesTheNextOnesDown() {
        IrrigationData data = new IrrigationData();
        data.mPrograms[0].setName("A");
        data.mPrograms[1].setName("B");
        data.mPrograms[2].setName("C");

        // Deleting index 1 shifts "C" down from index 2 to index 1, which leaves two named
        // programs.
        data.deleteProgram(1);

        assertEquals("C", data.mPrograms[1].getName());
        assertEquals(2, data.numberOfSettedWateringPrograms());
    }
}
