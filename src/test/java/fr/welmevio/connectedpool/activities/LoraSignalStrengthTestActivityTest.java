package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** LoRa signal test (remote access of controller maintenance): the device tests its link to its relay, then is unpaired. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LoraSignalStrengthTestActivityTest extends BleTest {

    /** The controller out of the cloud's reach (on line, it would be unpaired through the cloud's relay). */
    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        seedModule(seed, "m-controller").put("isOnline", false);
    }

    @Test
    public void theLinkToTheRelayIsTestedThenLostThenTheDeviceIsUnpaired() throws Exception {
        BleDevice controller = ble.device("1500A1B2C3D401");
        BleDevice relay = ble.device("0600A1B2C3D405");
        controller.pairWith(relay.serial);
        Activity maintenance = maintenance();
        await(() -> StartApp.texts(maintenance).contains("Pool controller"), 5000);
        tapText(maintenance, "Pool controller");
        Activity controllerScreen = reach(maintenance, ControllerMaintenanceActivity.class, 5000);
        tapText(controllerScreen, controllerScreen.getString(R.string.remoteAccess));
        Activity test = reach(controllerScreen, LoraSignalStrengthTestActivity.class, 2000);

        assertEquals(test.getString(R.string.connectionEstablished), test(test));

        // the relay goes out of reach
        relay.inRange = false;
        assertEquals(test.getString(R.string.noConnectionEstablished), test(test));

        // unpairing from a relay out of reach has to be forced (the controller seen by the scan)
        assertNotNull(nearby(controller.serial, "C0:FF:EE:00:00:01"));
        test.findViewById(R.id.unpairTextView).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(test::isFinishing, 5000);

        assertTrue(test.isFinishing());
        assertEquals("", controller.parentSN);
    }

    /** Runs a test from its button; its animation lasts 10 s, the devices advertising meanwhile. */
    private static String test(Activity test) throws InterruptedException {
        test.findViewById(R.id.testButtonBackground).performClick();
        StartApp.follow(test, 500);
        pass(11);
        await(() -> test.findViewById(R.id.testButtonBackground).isEnabled(), 5000);
        return result(test);
    }

    private static String result(Activity test) {
        return ((android.widget.TextView) test.findViewById(R.id.testResultTextView)).getText().toString();
    }
}
