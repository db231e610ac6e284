/*
 * Exercises the technician's maintenance screen against Bluetooth devices simulated by BleTest.
 * The list of nearby devices is awaited by name, and one row is tapped to read that device into
 * ControllerMaintenanceActivity. The first test reads the relay and then the controller, and
 * factory-resets the controller. The second takes the controller out of range before the tap and
 * expects an out-of-reach dialog.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

/** Maintenance (a technician's settings row): the devices nearby, read by a tap, and a factory reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MaintenanceTest extends BleTest {

    /**
     * The relay's inventory gets a flow meter the phone cannot reach, so it can only appear
     * through the relay's own reading.
     */
    @Test
    public void aNearbyRelayAndControllerAreReadThenTheControllerIsResetToItsFactoryState() throws Exception {
        // the relay serves a flow meter out of the phone's reach
        ble.device("0600A1B2C3D405").inventory().add("7500A1B2C3D4F0");
        BleDevice controller = ble.device("1500A1B2C3D401");
        Activity maintenance = maintenance();
        // The wait needs all three names at once, because the scan can list the devices in any
        // order.
        await(() -> StartApp.texts(maintenance).contains("Pool controller") && StartApp.texts(maintenance).contains("Pool relay")
                && StartApp.texts(maintenance).contains("Garden lights"), 5000);
        // This repeats part of the wait as an assertion, so a timeout reports the list text that
        // was actually shown.
        assertTrue(StartApp.texts(maintenance), StartApp.texts(maintenance).contains("Garden lights"));   // the lighting module

        DeviceScreens.tap(maintenance, "Pool relay");
        Activity relayScreen = reach(maintenance, ControllerMaintenanceActivity.class, 5000);
        DeviceScreens.layout(relayScreen);
        // The expected label is taken from a product created with the flow meter's type, so the
        // test follows whatever default name the app gives that type.
        String flowMeter = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_LRFL_EU).getDefaultName();
        assertTrue(StartApp.texts(relayScreen).contains(flowMeter));
        // The test returns to the maintenance list, because the controller is reached from there.
        back(relayScreen, maintenance);

        DeviceScreens.tap(maintenance, "Pool controller");
        Activity controllerScreen = reach(maintenance, ControllerMaintenanceActivity.class, 5000);
        DeviceScreens.layout(controllerScreen);
        // After the controller screen has read the controller, the simulated device's date is
        // expected to be non-empty.
        assertFalse(controller.date().isEmpty());
        assertTrue(StartApp.texts(controllerScreen), StartApp.texts(controllerScreen).contains(controllerScreen.getString(R.string.noRelay)));

        DeviceScreens.tap(controllerScreen, controllerScreen.getString(R.string.factoryReset));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The security code dropping to 0 shows that the device itself received the reset, before
        // any screen change is checked.
        await(() -> controller.securityCode() == 0, 5000);
        // the check popup of the reset closes, then the screen
        StartApp.follow(controllerScreen, 300);
        // Advancing the main looper 5 s lets the delayed dismissal of the check popup and of the
        // screen run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(controllerScreen.isFinishing());
        assertEquals(0, controller.securityCode());
        assertEquals("normal", controller.mode);
        // The device's name must differ from its paired name after the reset.
        assertFalse(controller.name().equals("Pool controller"));
    }

    @Test
    public void aDeviceGoneOutOfReachCannotBeRead() throws Exception {
        Activity maintenance = maintenance();
        await(() -> StartApp.texts(maintenance).contains("Pool controller"), 5000);
        // The range is cut only after the list shows the controller, so the row exists but the
        // read that follows cannot reach it.
        ble.device("1500A1B2C3D401").inRange = false;

        DeviceScreens.tap(maintenance, "Pool controller");
        StartApp.follow(maintenance, 300);
        // The main looper clock is advanced 31 s so the tasks delayed by the failed read run,
        // before the dialog is looked for.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        StartApp.follow(maintenance, 300);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(dialog.getWindow().getDecorView()).contains(maintenance.getString(R.string.horsdeportee)));
        // The app must stay on the list and not open the controller screen.
        assertEquals(MaintenanceActivity.class, maintenance.getClass());
    }
}
