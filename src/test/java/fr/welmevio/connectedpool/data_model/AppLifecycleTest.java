package fr.welmevio.connectedpool.data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import fr.welmevio.connectedpool.BleTest;

/** The app leaves the front (the user goes home) and comes back: its Bluetooth scan stops, then starts again. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest extends BleTest {

    @Test
    public void theScanStopsInTheBackgroundAndStartsAgainOnReturn() throws Exception {
        Activity main = signIn();
        assertNotNull(nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01"));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification.Builder(main, "alerts").setContentTitle("Pool alert").build());

        // home: the main screen stops; the app is in the background once its last screen has
        ActivityController<?> screen = controller(main);
        screen.pause().stop();
        pass(1);
        assertFalse(App.getInstance().isInForeground);
        await(() -> scans().isEmpty(), 2000);   // the scan stops on the scanner's own thread
        assertTrue(scans().toString(), scans().isEmpty());
        pass(2);
        assertTrue(scans().isEmpty());
        assertEquals(1, Shadows.shadowOf(notifications).size());

        // back to the app: it scans again, sees the controller, and its notifications are cleared
        screen.restart().resume();
        assertTrue(App.getInstance().isInForeground);
        await(() -> scans().size() == 1, 2000);
        assertEquals(1, scans().size());
        assertNotNull(nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01"));
        assertEquals(0, Shadows.shadowOf(notifications).size());
    }

    /** The scans the phone runs. */
    private static java.util.Set<?> scans() {
        return Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    private static ActivityController<?> controller(Activity activity) throws Exception {
        Field field = ShadowActivity.class.getDeclaredField("controller");
        field.setAccessible(true);
        return (ActivityController<?>) field.get(Shadows.shadowOf(activity));
    }
}
