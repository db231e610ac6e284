package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The alert settings of the pool sensor's pressure input, kept by the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SensorAlertsSettingsActivityTest extends CloudTest {

    @Test
    public void turningOnPushAlertsKeepsThemInTheModuleSent() throws Exception {
        Activity main = signIn();
        Product sensor = DataManager.getInstance().getDeviceWithPlatformId("m-sensor");
        // as the pressure history screen's settings item opens it (fourth input)
        Intent intent = new Intent(main, SensorAlertsSettingsActivity.class)
                .putExtra("connectedPool", "p-demo")
                .putExtra("deviceSerialNumber", sensor.manufacturerData.getSN())
                .putExtra("inputIndex", 3).putExtra("sensorIndex", 0);
        Activity settings = StartApp.open(intent);
        DeviceScreens.layout(settings);
        View row = DeviceScreens.find(settings.getWindow().getDecorView(), settings.getString(R.string.notifications));
        while (row.findViewById(R.id.itemSwitch) == null) row = (View) row.getParent();
        ((Switch) row.findViewById(R.id.itemSwitch)).performClick();
        settings.findViewById(R.id.optionTextView).performClick();
        StartApp.follow(settings, 1500);

        // the edited settings are those of the module sent to the cloud (the device cache), and the cloud's input has them
        assertTrue(DataManager.getInstance().getDeviceCache(sensor).inputsData.mInputs[3].getPushNotificationAlert());
        JsonObject pressure = PoolProgramActivityTest.module(cloud, "m-sensor").getAsJsonArray("inputs").get(3).getAsJsonObject();
        assertEquals("i-pressure", pressure.get("id").getAsString());
        assertTrue(pressure.get("pushAlert").getAsBoolean());
    }
}
