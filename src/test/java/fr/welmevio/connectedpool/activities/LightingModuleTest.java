package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The pool's lighting module (two lines, behind the gateway): a line's mode and forced lighting, sent to it. */
@RunWith(RobolectricTestRunner.class)
public class LightingModuleTest extends CloudTest {

    private static final String LIGHTING = "4A00A1B2C4D404";

    @Test
    public void aLineTurnedOffAndSentStaysOff() throws Exception {
        Activity main = signIn();
        Activity line = PoolProgramActivityTest.openFrom(main, new Intent(main, LightingProgramActivity.class)
                .putExtra("deviceSerialNumber", LIGHTING).putExtra("programIndex", 0));
        line.findViewById(R.id.offRadioButton).performClick();
        StartApp.follow(line, 500);
        assertEquals(0, program(cloudPrograms(), 0));   // the cloud keeps the edit at once

        PoolProgramActivityTest.sendToTheController(line);
        assertEquals(0, program(devicePrograms(), 0));   // and the module has it once sent
        assertEquals(1, program(devicePrograms(), 1));   // the other line stays in auto
    }

    @Test
    public void aLineForcedOnForAnHourAndAHalfLightsThatLong() throws Exception {
        Activity main = signIn();
        Activity forced = PoolProgramActivityTest.openFrom(main, new Intent(main, LightingManualCommandsActivity.class)
                .putExtra("deviceSerialNumber", LIGHTING).putExtra("programIndex", 1));
        ((NumberPicker) forced.findViewById(R.id.picker)).setValue(3);   // 01:30
        forced.findViewById(R.id.sendButton).performClick();
        StartApp.follow(forced, 1500);

        JsonObject path = PoolProgramActivityTest.outputStatus(cloud, "m-lighting", 1);
        assertEquals(1, path.get("state").getAsInt());
        assertEquals("01:30", path.get("time").getAsString());
        // the module's screen, refreshed (pulled down), reads its status: the line lit for 01:30
        forced.finish();
        LightActivity light = (LightActivity) StartApp.follow(StartApp.open(new Intent(main, LightActivity.class).putExtra("deviceSerialNumber", LIGHTING)), 2000);
        light.onClickRefresh(null);
        StartApp.follow(light, 1500);
        DeviceScreens.layout(light);
        String shown = StartApp.texts(light);
        assertTrue(shown, shown.contains("01:30"));
    }

    private com.google.gson.JsonArray devicePrograms() {
        return cloud.api().snapshot().getAsJsonObject("deviceRelay").getAsJsonObject("m-lighting").getAsJsonArray("programs");
    }

    private com.google.gson.JsonArray cloudPrograms() {
        return PoolProgramActivityTest.module(cloud, "m-lighting").getAsJsonArray("programs");
    }

    /** The mode of a line's program. */
    private static int program(com.google.gson.JsonArray programs, int index) {
        return programs.get(index).getAsJsonObject().getAsJsonObject("programCharacteristics").get("mode").getAsInt();
    }
}
