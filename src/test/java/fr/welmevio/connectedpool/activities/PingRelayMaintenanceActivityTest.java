/*
 * Drives the controller maintenance screen to the relay ping screen while a controller and other
 * devices are in BLE range, and checks that the list offers the relay but not the sensor. It then
 * pings the relay twice: first in range, expecting success, then after taking it out of range,
 * expecting failure. Results are read from the latest dialog's text, polled until the expected
 * message appears or the wait runs out.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Relay ping (controller maintenance): of the devices nearby, only relays are offered; the device pings the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class PingRelayMaintenanceActivityTest extends BleTest {

    @Test
    public void theControllerPingsTheNearbyRelayThenFailsOnceItIsSwitchedOff() throws Exception {
        Activity main = signIn();
        // Puts the controller in range before its maintenance screen opens on the same serial
        // number.
        nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01");
        Activity maintenance = StartApp.follow(StartApp.open(new Intent(main, ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "1500A1B2C3D401")), 300);
        DeviceScreens.tap(maintenance, maintenance.getString(R.string.pingTitle));
        Activity ping = reach(maintenance, PingRelayMaintenanceActivity.class, 2000);
        // The list fills as devices are found, so the test waits up to five seconds before reading
        // it.
        await(() -> StartApp.texts(ping).contains("Pool relay"), 5000);
        DeviceScreens.layout(ping);
        String shown = StartApp.texts(ping);
        assertTrue(shown, shown.contains("Pool relay"));
        assertFalse(shown, shown.contains("Pool sensor"));

        DeviceScreens.tap(ping, "Pool relay");
        await(() -> popup(ping).contains(ping.getString(R.string.testSucceeded)), 5000);
        assertTrue(popup(ping).contains(ping.getString(R.string.testSucceeded)));

        // The relay listed as Pool relay has this serial number; taking it out of range makes the
        // next ping fail.
        ble.device("0600A1B2C3D405").inRange = false;
        DeviceScreens.tap(ping, "Pool relay");
        // The success dialog stays the latest one until a new dialog shows, so the wait looks for
        // the failure text rather than for any dialog.
        await(() -> popup(ping).contains(ping.getString(R.string.testFailed)), 5000);
        assertTrue(popup(ping).contains(ping.getString(R.string.testFailed)));
    }

    private static String popup(Activity activity) {
        // Returns an empty string when no dialog has been shown yet, so the contains checks inside
        // the waits stay false instead of throwing.
        return ShadowDialog.getLatestDialog() == null ? "" : StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
