package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;

/** The water level regulator's filling program, as the pool tab opens it: shown, turned off, edited and sent. */
@RunWith(RobolectricTestRunner.class)
public class WaterLevelRegulatorProgramActivityTest extends CloudTest {

    @Test
    public void aRegulatorThatIsNotStoppedShowsItsProgramInAuto() throws Exception {
        // regulatorScreen adds a pool holding a new regulator to DataManager, so this screen is
        // reached without signing in; follow then waits 300 ms for anything it starts.
        Activity program = StartApp.follow(StartApp.open(WaterLevelRegulatorWindowActivityTest.regulatorScreen(WaterLevelRegulatorProgramActivity.class)), 300);

        assertTrue(((RadioButton) program.findViewById(R.id.autoRadioButton)).isChecked());
        assertEquals(program.getString(R.string.filling), ((TextView) program.findViewById(R.id.enteteTextView)).getText().toString());
    }

    @Test
    public void turningTheFillingOffStopsTheRegulator() throws Exception {
        Activity main = signIn();
        Activity program = PoolProgramActivityTest.openFrom(main, new Intent(main, WaterLevelRegulatorProgramActivity.class)
                .putExtra("deviceSerialNumber", WaterLevelRegulatorManualCommandsActivityTest.REGULATOR).putExtra("programIndex", 0));
        assertTrue(((RadioButton) program.findViewById(R.id.autoRadioButton)).isChecked());

        program.findViewById(R.id.offRadioButton).performClick();
        StartApp.follow(program, 1500);

        assertEquals(255, PoolProgramActivityTest.outputStatus(cloud, "m-water-level", 0).get("rainDelay").getAsInt());
        String tab = PoolProgramActivityTest.filteringTab(main, program);
        assertTrue(tab, tab.contains(program.getString(R.string.filling) + "\n  OFF"));
    }

    @Test
    public void aFillingWindowEditedAndSentReachesTheRegulator() throws Exception {
        Activity main = signIn();
        Intent screen = new Intent(main, WaterLevelRegulatorProgramActivity.class)
                .putExtra("deviceSerialNumber", WaterLevelRegulatorManualCommandsActivityTest.REGULATOR).putExtra("programIndex", 0);
        Activity program = PoolProgramActivityTest.openFrom(main, screen);
        // The window intent copies the program screen's extras, changes only its class and adds
        // windowIndex, so both screens edit the same regulator and program.
        Activity window = PoolProgramActivityTest.openFrom(program, new Intent(screen).setClass(main, WaterLevelRegulatorWindowActivity.class).putExtra("windowIndex", 0));
        ((CustomTimePicker) window.findViewById(R.id.startTimePicker)).setCurrentHour(7);
        ((CustomTimePicker) window.findViewById(R.id.endTimePicker)).setCurrentHour(9);
        window.findViewById(R.id.optionTextView).performClick();
        StartApp.follow(window, 1000);

        program.findViewById(R.id.sendButton).performClick();
        StartApp.follow(program, 1500);
        JsonObject sent = cloud.api().snapshot().getAsJsonObject("deviceRelay").getAsJsonObject("m-water-level")
                .getAsJsonArray("programs").get(0).getAsJsonObject().getAsJsonArray("windows").get(0).getAsJsonObject();
        // Window times are held in minutes from midnight, so 7 hours is 420 and 9 hours is 540.
        assertEquals(7 * 60, sent.get("start").getAsInt());
        assertEquals(9 * 60, sent.get("end").getAsInt());
    }
}
