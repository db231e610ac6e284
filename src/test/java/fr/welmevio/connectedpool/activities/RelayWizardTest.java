/*
 * Runs the relay set-up end to end in Robolectric, starting from the add-equipment hub. A stub BLE
 * relay and a single stub hotspot are registered first. The user accepts on the hub, picks the
 * relay on the help screen, chooses the hotspot, types its password, waits out the confirmation
 * popup and steps through pairing back to the hub. The checks then read the hub's next-action text
 * and the relay's serial among the added devices. They also check that controller 1500A1B2C3D401
 * names the relay as its parent and is in its inventory, and that the relay holds the chosen SSID
 * and password.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleDevice;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.InfoManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

/** The relay's set-up (its Wi-Fi network, then the batch pairing of the pool's controllers), in a pool that has no relay yet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RelayWizardTest extends Wizard {

    @Override
    boolean keepsRelay() {
        return false;
    }

    @Test
    public void aNewRelayJoinsAWiFiNetworkThenPairsThePoolControllerAndIsAddedToThePool() throws Exception {
        BleDevice relay = newDevice(CtesWFBL.MTYPE_LRMB_10_EU, "1000A1B2C3D41C", "C0:FF:EE:00:00:1C");
        // "Garden" is the only hotspot given to the stub, so it is the list's first row clicked
        // below.
        ble.hotspots.put(new JSONObject().put("ssid", "Garden").put("adressemac", "C0:FF:EE:00:01:01").put("canal", 6).put("rssi", -60).put("securite", "WPA2"));
        Activity hub = hub();
        DeviceScreens.tap(hub, hub.getString(R.string.yes));
        Activity help = StartApp.follow(hub, 1000);
        // Lays the help screen out again on each poll so a relay row that appears late is found;
        // gives up after 5000 ms.
        await(() -> { DeviceScreens.layout(help); return DeviceScreens.find(help.getWindow().getDecorView(), relay.name()) != null; }, 5000);
        DeviceScreens.tap(help, relay.name());
        Activity wifi = follow(help, 3000);
        waitFor(wifi, "Garden");
        ListView networks = wifi.findViewById(R.id.hotspotsList);
        // Position 0 is the Garden hotspot; the click opens the password dialog read back on the
        // next line.
        networks.performItemClick(networks.getChildAt(0), 0, 0);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.pwdEditText)).setText("secret-42");
        // Confirming sends the SSID and the password "secret-42", both checked on the relay at the
        // end.
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(wifi, 3000);
        // the popup says the network is set, and stays its time before the set-up goes on
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(wifi.getString(R.string.wifiConfigured)));
        // Runs the main looper through POPUP_DURATION_MS so the popup's timed step has run before
        // the next screen is followed.
        ShadowLooper.idleMainLooper(InfoManager.POPUP_DURATION_MS, TimeUnit.MILLISECONDS);
        hub = follow(wifi, 3000);
        // Pairing: next, the screen's button, then next twice, ending on the hub.
        Activity pairing = step(hub, R.string.next);
        press(pairing, R.id.button);
        hub = step(pairing, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("1000A1B2C3D41C"));
        // The controller's parentSN being the relay's serial shows the batch pairing reached it.
        assertEquals("1000A1B2C3D41C", ble.device("1500A1B2C3D401").parentSN);
        assertTrue(relay.inventory().contains("1500A1B2C3D401"));
        assertEquals("Garden", relay.wifi().getString("ssid"));
        assertEquals("secret-42", relay.wifi().getString("pwd"));
    }
}
