package fr.welmevio.connectedpool;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleStub;
import fr.welmevio.connectedpool.com.ble.BLE_Scanner;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * For the tests of a job that talks to a device over Bluetooth LE: besides the cloud stand-in
 * (CloudTest), the devices of stubs/ble advertise around the phone and answer the app for each test.
 */
public abstract class BleTest extends CloudTest {

    protected BleStub ble;

    @Before
    public void startBle() throws Exception {
        // An earlier test's link and devices stay in the app's singletons: as after Bluetooth was
        // switched off and on (BLE_Scanner's state receiver), nothing is nearby or reached by it.
        Field link = BleManager.class.getDeclaredField("instance");
        link.setAccessible(true);
        link.set(null, null);
        DataManager.getInstance().getNearbyBluetoothDevicesList().clear();
        synchronized (DataManager.getInstance().getDevicesList()) {
            for (Product device : DataManager.getInstance().getDevicesList()) {
                device.communicationData.setByBluetooth(false);
            }
        }
        ble = BleStub.start();
        // The app starts its scan when it comes to the foreground (App.AppLifecycleListener, run by
        // the process lifecycle); started here the same way, for the runs where that hook is not joined.
        BLE_Scanner.getInstance().startBLEScanDevices();
    }

    @After
    public void stopBle() {
        ble.stop();
    }

    /** Runs the main looper until the condition holds, at most waitMs. */
    protected static void await(BooleanSupplier condition, long waitMs) throws InterruptedException {
        long until = System.currentTimeMillis() + waitMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The device with this serial number, once the app has seen it nearby. */
    protected static Product nearby(String serialNumber, String bleAddress) throws InterruptedException {
        await(() -> find(serialNumber, bleAddress) != null, 5000);
        return find(serialNumber, bleAddress);
    }

    private static Product find(String serialNumber, String bleAddress) {
        for (Product device : DataManager.getInstance().getNearbyBluetoothDevicesList()) {
            if (device.manufacturerData.getSN().equals(serialNumber) || device.manufacturerData.getBleAddress().equalsIgnoreCase(bleAddress)) {
                return device;
            }
        }
        return null;
    }

    /** Back from a screen: it finishes, and pauses (BaseActivity.onPause ends its Bluetooth link). */
    protected static void back(Activity screen) throws InterruptedException {
        screen.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        StartApp.follow(screen, 200);
    }

    /** Follows the screens the activity starts until one of this class shows, at most waitMs. */
    protected static Activity reach(Activity from, Class<? extends Activity> screen, long waitMs) throws InterruptedException {
        long until = System.currentTimeMillis() + waitMs;
        Activity activity = from;
        while (!screen.isInstance(activity) && System.currentTimeMillis() < until) {
            activity = StartApp.follow(activity, 200);
        }
        return activity;
    }
}
