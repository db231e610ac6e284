package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Starting a backwash of the pool controller with the chosen duration: the cloud keeps it and the controller runs it. */
@RunWith(RobolectricTestRunner.class)
public class BackwashActivityTest extends CloudTest {

    @Test
    public void confirmingABackwashSavesItsDuration() throws Exception {
        Activity main = signIn();
        // as the pool program screen opens it for the backwash program
        Activity backwash = StartApp.open(new Intent(main, BackwashActivity.class)
                .putExtra("connectedPool", "p-demo").putExtra("programIndex", 0));
        ((NumberPicker) backwash.findViewById(R.id.minutePicker)).setValue(2);
        ((NumberPicker) backwash.findViewById(R.id.secondPicker)).setValue(3);
        backwash.findViewById(R.id.sendButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.follow(backwash, 1500);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        StartApp.follow(backwash, 1000);

        // 2 minutes and the third ten-second step: 150 s, in the module sent to the cloud
        Product controller = DataManager.getInstance().getDeviceWithPlatformId("m-controller");
        assertEquals(150, controller.generalData.backwashDuration);
        assertEquals(150, DataManager.getInstance().getDeviceCache(controller).generalData.backwashDuration);
        assertEquals(150, PoolProgramActivityTest.module(cloud, "m-controller").get("backwashDuration").getAsInt());
        // and the controller runs the output that long (two whole minutes left)
        assertEquals(2, PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0).get("origin").getAsInt());
        assertEquals("00:02", PoolProgramActivityTest.outputStatus(cloud, "m-controller", 0).get("time").getAsString());
    }
}
