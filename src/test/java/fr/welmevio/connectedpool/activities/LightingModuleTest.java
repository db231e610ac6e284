package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.gson.JsonObject;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/** The pool's lighting module (two lines, behind the gateway), from its rows of the Filtering tab: a line's mode and forced lighting, sent to it. */
@RunWith(RobolectricTestRunner.class)
public class LightingModuleTest extends CloudTest {

    static final String LIGHTING = "4700A1B2C4D404";

    @Test
    public void aLineTurnedOffAndSentStaysOff() throws Exception {
        Activity main = signIn();
        Activity line = line(main, 0);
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
        Activity line = line(main, 1);
        DeviceScreens.tap(line, line.getString(R.string.forcedOn));
        Activity forced = StartApp.follow(line, 1000);
        assertEquals(LightingManualCommandsActivity.class, forced.getClass());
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

    /** The screen of a line of the module, from its row of the Filtering tab (a row a line, in order, named by its kind). */
    static Activity line(Activity main, int index) throws InterruptedException {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        StartApp.follow(main, 1000);
        DeviceScreens.layout(main);
        List<View> rows = new ArrayList<>();
        rows(main.getWindow().getDecorView(), PoolProgramming.PoolProgram.PoolProgramType.lighting.getDefaultName(), rows);
        View row = rows.get(index);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity line = StartApp.follow(main, 1000);
        assertEquals(LightingProgramActivity.class, line.getClass());
        assertEquals(LIGHTING, ((LightingProgramActivity) line).device.manufacturerData.getSN());
        return line;
    }

    private static void rows(View view, String text, List<View> found) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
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
