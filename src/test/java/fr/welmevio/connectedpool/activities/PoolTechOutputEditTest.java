/*
 * Seeds the cloud with a treatment device relayed by the controller and opens its salt chlorinator
 * output from the pool tab. It edits the setpoint through a text dialog and the mode through a
 * list dialog. It then reads the module back from the cloud's snapshot to check that both edits
 * sit together in the output's pending data. Finally it checks that the screen shows the new mode
 * while waiting for the device to synchronize.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The pool's treatment device behind the controller: its salt chlorinator output's mode and setpoint, edited from the pool tab. */
@RunWith(RobolectricTestRunner.class)
public class PoolTechOutputEditTest extends CloudTest {

    @Test
    public void theChlorinatorsModeAndSetpointGoToTheDevice() throws Exception {
        // a treatment device on the controller's bus, its chlorinator at 60 %
        restartCloud(seed -> addToDemoPool(seed, "{\"id\":\"m-pooltech\",\"manufacturerType\":\"FD\",\"ipxType\":\"1\","
                    + "\"serialNumber\":\"FD00A1B2C3D410\",\"macAddress\":\"C0:FF:EE:00:00:10\",\"softwareVersion\":\"6.0.0\",\"name\":\"Treatment\","
                    + "\"isOnline\":true,\"metadata\":{},\"ipxRelay\":\"m-controller\",\"ipxData\":{\"configurationCode\":\"11111111\"},\"inputs\":[],"
                    + "\"outputs\":[{\"index\":0,\"id\":\"o-salt\",\"name\":\"Salt\",\"ipxData\":{\"type\":4,\"electrolyzerMode\":1,\"percentageSetpoint\":60}}]}"));
        // Signing in after restartCloud makes the app load the seeded device.
        Activity main = signIn();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        StartApp.follow(main, 1000);
        // The chlorinator's row is there only once the filtering tab has been shown by the follow
        // above.
        DeviceScreens.tap(main, main.getString(R.string.saltChlorinator));
        // The tap starts a new screen; follow returns it, and the next check confirms it is the
        // treatment output screen.
        Activity screen = StartApp.follow(main, 1000);
        assertEquals(PoolTechOutputActivity.class, screen.getClass());

        // the setpoint: 45 %, then the mode: off
        DeviceScreens.tap(screen, screen.getString(R.string.setpoint));
        AlertDialog setpoint = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) setpoint.findViewById(R.id.editText)).setText("45");
        // Confirms the typed 45; the follow and layout let the screen redraw before its texts are
        // read.
        setpoint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.follow(screen, 1000);
        DeviceScreens.layout(screen);
        assertTrue(StartApp.texts(screen), StartApp.texts(screen).contains("45 %"));
        DeviceScreens.tap(screen, screen.getString(R.string.mode));
        ListView modes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The list is not laid out, so a row view is built from the adapter to pass to the click.
        modes.performItemClick(modes.getAdapter().getView(0, null, modes), 0, 0);   // OFF
        StartApp.follow(screen, 1000);

        // Stays null if m-pooltech is missing from the snapshot, which makes the assertions below
        // throw.
        JsonObject pending = null;
        for (JsonElement m : cloud.api().snapshot().getAsJsonArray("modules")) {
            if ("m-pooltech".equals(m.getAsJsonObject().get("id").getAsString())) {
                pending = m.getAsJsonObject().getAsJsonArray("outputs").get(0).getAsJsonObject().getAsJsonObject("pendingIpxData");
            }
        }
        // Both edits are present, so the mode change did not drop the setpoint set just before it.
        assertEquals(0, pending.get("electrolyzerMode").getAsInt());
        assertEquals(45, pending.get("percentageSetpoint").getAsInt());
        DeviceScreens.layout(screen);
        String shown = StartApp.texts(screen);
        // The device has not applied the pending data yet, so the screen marks the output as
        // waiting for synchronization.
        assertTrue(shown, shown.contains("OFF") && shown.contains(screen.getString(R.string.waitingForSynchronization)));
    }
}
