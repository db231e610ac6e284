/*
 * Opens maintenance for a nearby controller, goes to the output test screen, checks the four
 * picker entries, then runs test() twice. test() sets the picker, starts the test and waits for
 * the BleDevice's testedOutput to match. It then advances the clock past the 3 s test and checks
 * that the output is back to 0, the mode is "normal" and a success dialog is shown.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Output test (controller maintenance): the output picked is switched on on the device for the test, then off. */
@RunWith(RobolectricTestRunner.class)
public class OutputTestMaintenanceActivityTest extends BleTest {

    @Test
    public void thePumpThenTheSecondAuxiliaryAreSwitchedOnForTheTestThenOff() throws Exception {
        Activity main = signIn();
        // Makes the controller reachable over BLE at this address before its maintenance screen
        // opens.
        nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01");
        Activity maintenance = StartApp.follow(StartApp.open(new Intent(main, ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "1500A1B2C3D401")), 300);
        DeviceScreens.tap(maintenance, maintenance.getString(R.string.testOutputTitle));
        Activity screen = reach(maintenance, OutputTestMaintenanceActivity.class, 2000);
        NumberPicker picker = screen.findViewById(R.id.relayPicker);
        // Picker positions 0 to 3 are off, pump, auxiliary 1 and auxiliary 2, in that order.
        assertArrayEquals(new String[]{screen.getString(R.string.Arret), screen.getString(R.string.pump),
                screen.getString(R.string.auxiliary) + " 1", screen.getString(R.string.auxiliary) + " 2"}, picker.getDisplayedValues());
        BleDevice controller = ble.device("1500A1B2C3D401");

        // The picker position differs from the device output number: pump at position 1 is output
        // 2, and auxiliary 2 at position 3 is output 6.
        test(screen, picker, 1, controller, 2);
        test(screen, picker, 3, controller, 6);
    }

    /** Tests the output at this picker position; the device switches on this output until the test ends. */
    private void test(Activity screen, NumberPicker picker, int position, BleDevice controller, int output) throws Exception {
        picker.setValue(position);
        screen.findViewById(R.id.buttonTestMaintenance).performClick();
        // Polls up to 5 s for the device to report the output as switched on.
        await(() -> controller.testedOutput == output, 5000);
        assertEquals(output, controller.testedOutput);

        // the test lasts 3 s, then the output is switched off
        StartApp.follow(screen, 200);
        // Moves the main looper clock by the 3 s test length so the switch-off runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        await(() -> controller.testedOutput == 0, 5000);
        StartApp.follow(screen, 300);

        assertEquals(0, controller.testedOutput);
        assertEquals("normal", controller.mode);
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(screen.getString(R.string.testSucceeded)));
        // Lets the success dialog's delayed steps finish, so the next test() call starts from a
        // quiet screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
