/*
 * Seeds the stubbed cloud with a heat pump module whose ipxData names a Bluetooth gateway. It
 * registers a matching provisioning gateway on the Bluetooth stub and a fake Wi-Fi scan. It then
 * walks from the equipment list to the heat pump's information screen and its network settings.
 * The Wi-Fi set-up screen is polled against a wall-clock deadline, because reaching it may take
 * several followed screens. The test picks the secured network and checks the password rule in its
 * dialog. It expects a success message and then a return to the controller information screen.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import blestub.ProvisioningGateway;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The heat pump's Wi-Fi set-up: from its information screen, over its gateway's Bluetooth, onto the garden's network. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class HeatPumpWifiSetupTest extends BleTest {

    /** The user's pool has a heat pump whose gateway the cloud names and says to set up over Bluetooth. */
    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        // The ipxData block carries connectivity type 1 and the gateway's Bluetooth name
        // PROV_A1B2C3. The stub gateway added in the test uses the same name.
        seed.getJSONArray("modules").put(new JSONObject().put("id", "m-heatpump").put("manufacturerType", "fd").put("ipxType", "7")
                .put("serialNumber", "FD00070103A1B2C3D4E5F60001").put("softwareVersion", "1.0.0").put("name", "Heat pump")
                .put("isOnline", true).put("metadata", new JSONObject()).put("outputs", new JSONArray()).put("inputs", new JSONArray())
                .put("ipxData", new JSONObject().put("connectivityType", 1).put("gatewayBluetoothName", "PROV_A1B2C3")));
        // The module id is also appended to the first user's and the first pool's module lists,
        // linking the new module to that account and pool.
        seed.getJSONArray("users").getJSONObject(0).getJSONArray("modules").put("m-heatpump");
        seed.getJSONArray("pools").getJSONObject(0).getJSONArray("modules").put(new JSONObject().put("id", "m-heatpump"));
    }

    /**
     * Builds a scan entry whose BSSID ends in 10 - level / 10, using integer division. A level of
     * -55 gives 10 - (-5) = 15, and -82 gives 10 - (-8) = 18, so the two networks get distinct
     * BSSIDs.
     */
    private static ScanResult network(String ssid, String capabilities, int level) {
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.BSSID = "02:00:00:00:00:" + (10 - level / 10);
        network.capabilities = capabilities;
        network.level = level;
        network.frequency = 2437;
        return network;
    }

    @Test
    public void theHeatPumpIsFoundOverBluetoothAndJoinsTheChosenNetwork() throws Exception {
        // The gateway is registered under the name the seeded module gives in
        // gatewayBluetoothName.
        ble.add(new ProvisioningGateway(ble, "PROV_A1B2C3", "C0:FF:EE:00:00:20"));
        WifiManager wifi = (WifiManager) ApplicationProvider.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Garden is secured with WPA2-PSK at -55, and Street is open at -82.
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(network("Garden", "[WPA2-PSK-CCMP][ESS]", -55), network("Street", "[ESS]", -82)));

        Activity main = signIn();
        Activity equipment = DeviceScreens.myEquipment(main);
        DeviceScreens.tap(equipment, equipment.getString(R.string.myPolytropicHeatPump));
        Activity info = StartApp.follow(equipment, 1000);
        Activity screen = Wizard.step(info, R.string.networkSettings);
        // Polls for up to 20 s of real time, idling the main looper 500 ms per round and following
        // to the latest started screen. It stops once the Wi-Fi set-up activity is reached. The
        // deadline ends the loop instead of hanging if that screen never appears.
        long until = System.currentTimeMillis() + 20000;
        while (!(screen instanceof PolytropicHeatPumpWifiSetupActivity) && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            screen = Wizard.follow(screen, 100);
        }
        // Waits until the Street row is shown, so the list has been filled from the scan results
        // set above.
        Wizard.waitFor(screen, "Street");
        ListView networks = screen.findViewById(R.id.hotspotsList);
        // The Garden row's position is taken from its view. The click passes that view, position
        // and id as a real tap on the list would.
        int garden = networks.getPositionForView(DeviceScreens.find(networks, "Garden"));
        networks.performItemClick(networks.getChildAt(garden), garden, garden);
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        // a WPA2 passphrase is 8 characters or more
        ((EditText) password.findViewById(R.id.pwdEditText)).setText("pool");
        // A 4-character password must keep the confirm button disabled.
        assertFalse(password.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) password.findViewById(R.id.pwdEditText)).setText("pool-side-2026");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The result is read from the newest dialog's decor view.
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Successfully connected to the wifi !"));
        // Two more seconds of looper time pass before following the Wi-Fi screen must land back on
        // the controller information screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(ControllerInformationActivity.class, Wizard.follow(screen, 500).getClass());
    }
}
