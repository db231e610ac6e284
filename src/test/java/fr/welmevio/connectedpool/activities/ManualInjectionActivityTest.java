package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.NumberPicker;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** A manual injection of the pH regulation, from its row of the Filtering tab: the controller injects and runs the filtration ten minutes longer. */
@RunWith(RobolectricTestRunner.class)
public class ManualInjectionActivityTest extends CloudTest {

    @Test
    public void aOneMinuteInjectionRunsTheFiltrationElevenMinutes() throws Exception {
        Activity main = signIn();
        // the filtration runs on its program, as the controller has it (no injection while it is off)
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        StartApp.follow(main, 1000);
        DeviceScreens.tap(main, "Filtration");
        Activity filtration = StartApp.follow(main, 1000);
        filtration.findViewById(R.id.autoRadioButton).performClick();
        PoolProgramActivityTest.sendToTheController(filtration);
        PoolProgramActivityTest.filteringTab(main, filtration);

        // the tab's pH regulation row, its program on auto, then its manual injection row
        DeviceScreens.tap(main, "pH regulation");
        Activity program = StartApp.follow(main, 1000);
        assertEquals(PoolProgramActivity.class, program.getClass());
        program.findViewById(R.id.autoRadioButton).performClick();
        PoolProgramActivityTest.sendToTheController(program);
        DeviceScreens.tap(program, program.getString(R.string.manualInjection));
        Activity screen = StartApp.follow(program, 1000);
        assertEquals(ManualInjectionActivity.class, screen.getClass());

        NumberPicker picker = screen.findViewById(R.id.picker);
        assertEquals(screen.getString(R.string.stopManualInjection), picker.getDisplayedValues()[0]);
        assertEquals(49, picker.getMaxValue());   // 1:00 to 9:00 in 10 s steps
        picker.setValue(1);   // one minute
        PoolProgramActivityTest.sendToTheController(screen);

        JsonObject injection = PoolProgramActivityTest.outputStatus(cloud, "m-controller", 3);
        assertEquals(2, injection.get("origin").getAsInt());
        assertEquals("00:01", injection.get("time").getAsString());
        assertEquals("00:11", PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0).get("time").getAsString());
        program.finish();
        String tab = PoolProgramActivityTest.filteringTab(main, screen);
        assertTrue(tab, tab.contains(screen.getString(R.string.forcedOn) + " 00:11"));
    }
}
