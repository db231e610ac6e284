package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** A line of the pool's lighting module: its colour-change row sends the colour change to the device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LightingColourChangeTest extends CloudTest {

    @Test
    public void eachTapOnTheColourChangeRowSendsAColourChange() throws Exception {
        Activity main = signIn();
        // the first line of the pool's lighting module (m-lighting), from its row of the Filtering tab
        Activity line = LightingModuleTest.line(main, 0);

        DeviceScreens.tap(line, line.getString(R.string.changeColor));
        StartApp.follow(line, 2000);
        DeviceScreens.tap(line, line.getString(R.string.changeColor));
        StartApp.follow(line, 2000);

        // what the lighting module received: a colour change (action 4) of its first line, per tap
        JsonObject module = cloud.api().snapshot().getAsJsonObject("deviceRelay").getAsJsonObject("m-lighting");
        int sent = 0;
        for (JsonElement command : module.getAsJsonArray("commands")) {
            sent += command.toString().contains("{\"relay\":[{\"index\":0,\"action\":4}]}") ? 1 : 0;
        }
        assertEquals(module.toString(), 2, sent);
    }
}
