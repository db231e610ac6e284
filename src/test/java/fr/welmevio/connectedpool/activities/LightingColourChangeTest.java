package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** A lighting line of the pool (Filtering tab): its colour-change row sends the colour change to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LightingColourChangeTest extends CloudTest {

    @Test
    public void eachTapOnTheColourChangeRowSendsAColourChange() throws Exception {
        Activity main = signIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        StartApp.follow(main, 1000);
        DeviceScreens.tap(main, main.getString(R.string.lighting));
        Activity line = StartApp.follow(main, 1000);
        assertEquals(LightingProgramActivity.class, line.getClass());

        DeviceScreens.tap(line, line.getString(R.string.changeColor));
        StartApp.follow(line, 2000);
        DeviceScreens.tap(line, line.getString(R.string.changeColor));
        StartApp.follow(line, 2000);

        // what the device relay received (a radio device's commands may go through its gateway)
        JsonObject relay = cloud.api().snapshot().getAsJsonObject("deviceRelay");
        int sent = 0;
        for (String module : relay.keySet()) {
            for (JsonElement command : relay.getAsJsonObject(module).getAsJsonArray("commands")) {
                sent += command.toString().contains("colorChange") ? 1 : 0;
            }
        }
        assertEquals(relay.toString(), 2, sent);
    }
}
