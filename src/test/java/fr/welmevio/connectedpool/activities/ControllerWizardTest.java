/*
 * Runs the pool controller set-up wizard from the hub with a new stubbed controller, answers the
 * pH container volume dialog with 20, and checks that the controller was added and that the volume
 * is stored on the pool in the cloud. Because keepsController returns false, the pool starts
 * without a controller.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import blestub.BleDevice;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The pool controller's set-up wizard, in a pool that has its relay and no controller yet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ControllerWizardTest extends Wizard {

    /**
     * Returning false is what leaves the pool without a controller for this class's test.
     */
    @Override
    boolean keepsController() {
        return false;
    }

    @Test
    public void aPoolControllerIsReadThenItsPHContainerVolumeIsKeptWithThePool() throws Exception {
        BleDevice controller = newDevice(CtesWFBL.MTYPE_LRPC_EU, "1500A1B2C3D41700", "C0:FF:EE:00:00:17");
        Activity wizard = pair(hub(), Product.ProductCategory.lrpc.getDisplayName(), controller);
        step(wizard, R.string.yes);
        step(wizard, R.string.connect);
        step(wizard, R.string.next);
        // The volume is asked for in a dialog, so the test fills it in and confirms it directly
        // rather than through step.
        AlertDialog volume = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) volume.findViewById(R.id.editText)).setText("20");
        volume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The longer 3000 ms wait leaves time for the screens that follow the confirmed volume.
        Activity hub = follow(wizard, 3000);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("1500A1B2C3D41700"));
        // The seed's first pool is read from the cloud snapshot; the typed 20 comes back as a
        // double and is compared within 0.01.
        assertEquals(20, cloud.api().snapshot().getAsJsonArray("pools").get(0).getAsJsonObject().get("pHCanVolume").getAsDouble(), 0.01);
    }
}
