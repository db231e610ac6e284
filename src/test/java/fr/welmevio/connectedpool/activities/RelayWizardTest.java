package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import blestub.BleDevice;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The relay's set-up and the batch pairing of the pool's controllers, in a pool that has no relay yet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RelayWizardTest extends Wizard {

    @Override
    boolean keepsRelay() {
        return false;
    }

    @Test
    public void aNewRelaySkipsItsWiFiThenPairsThePoolControllerAndIsAddedToThePool() throws Exception {
        BleDevice relay = newDevice(16, "1000A1B2C3D41C", "C0:FF:EE:00:00:1C");
        Activity hub = hub();
        DeviceScreens.tap(hub, hub.getString(R.string.yes));
        Activity help = StartApp.follow(hub, 1000);
        await(() -> { DeviceScreens.layout(help); return DeviceScreens.find(help.getWindow().getDecorView(), relay.name()) != null; }, 5000);
        DeviceScreens.tap(help, relay.name());
        Activity wifi = follow(help, 3000);
        hub = step(wifi, R.string.ignore);
        Activity pairing = step(hub, R.string.next);
        press(pairing, R.id.button);
        hub = step(pairing, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("1000A1B2C3D41C"));
        assertEquals("1000A1B2C3D41C", ble.device("1500A1B2C3D401").parentSN);
        assertTrue(relay.inventory().contains("1500A1B2C3D401"));
    }
}
