package fr.welmevio.connectedpool;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleStub;
import cloudstub.CloudStub;
import fr.welmevio.connectedpool.activities.MaintenanceActivity;
import fr.welmevio.connectedpool.com.ble.BleManager;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * For the tests of a job that talks to a device over Bluetooth LE: besides the cloud stand-in
 * (CloudTest), the devices of stubs/ble advertise around the phone and answer the app for each test.
 */
public abstract class BleTest extends CloudTest {

    protected BleStub ble;

    /**
     * The cloud stand-in (CloudTest's, on the seed as this test changes it), then the Bluetooth LE
     * devices of that seed and of stubs/ble/nearby.json.
     */
    @Before
    @Override
    public void startCloud() throws Exception {
        JSONObject seed = new JSONObject(Files.readString(CloudStub.DEFAULT_SEED, StandardCharsets.UTF_8));
        changeSeed(seed);
        Path changed = Files.createTempFile("seed", ".json");
        Files.writeString(changed, seed.toString());
        System.setProperty("cloud.seed", changed.toString());
        try {
            super.startCloud();
        } finally {
            System.clearProperty("cloud.seed");
        }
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
        ble = BleStub.start(changed, BleStub.NEARBY);
    }

    /** What this test changes in its copy of the seed; nothing by default. */
    protected void changeSeed(JSONObject seed) throws Exception {
    }

    /** The seed's module of this id, to change before the cloud starts. */
    protected static JSONObject seedModule(JSONObject seed, String id) throws Exception {
        JSONArray modules = seed.getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            if (modules.getJSONObject(i).getString("id").equals(id)) {
                return modules.getJSONObject(i);
            }
        }
        throw new AssertionError("no module " + id);
    }

    @After
    public void stopBle() {
        ble.stop();
    }

    /** The maintenance screen of the settings tab, for the seed's professional, who holds the maintenance right. */
    protected Activity maintenance() throws Exception {
        Activity main = signIn("pro@example.com", "pro-pool-1");
        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 500);
        tapText(main, main.getString(R.string.maintenance));
        return reach(main, MaintenanceActivity.class, 2000);
    }

    /** Runs the main looper until the condition holds, at most waitMs. */
    protected static void await(BooleanSupplier condition, long waitMs) throws InterruptedException {
        long until = System.currentTimeMillis() + waitMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            AppServices.run();
            Thread.sleep(20);
        }
    }

    /**
     * Lets this time pass on the app's clock second by second, the devices advertising meanwhile
     * as they do in real time (one long jump would leave them unseen for longer than the app keeps
     * a device nearby).
     */
    protected static void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            AppServices.run();
            Thread.sleep(40);
            ShadowLooper.idleMainLooper();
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

    /** The screens opened by reach, to drive their lifecycle as Android does. */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new WeakHashMap<>();

    /**
     * Follows the screens the activity starts until one of this class shows, at most waitMs; as on
     * Android, the screen left for the next one is paused.
     */
    protected static Activity reach(Activity from, Class<? extends Activity> screen, long waitMs) throws Exception {
        long until = System.currentTimeMillis() + waitMs;
        Activity activity = from;
        while (!screen.isInstance(activity) && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
                screens.put(opened.get(), opened);
                pause(activity);
                activity = opened.get();
            } else {
                Thread.sleep(20);
            }
        }
        return activity;
    }

    /** Back from a screen to the one it was opened from: it finishes and pauses, the other resumes. */
    protected static void back(Activity screen, Activity to) throws InterruptedException {
        screen.onBackPressed();
        pause(screen);
        ActivityController<? extends Activity> controller = screens.get(to);
        if (controller != null) {
            controller.resume();
        } else {
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        }
        StartApp.follow(to, 200);
    }

    private static void pause(Activity activity) {
        ActivityController<? extends Activity> controller = screens.get(activity);
        if (controller != null) {
            controller.pause();
        } else {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
    }

    /** Taps the nearest view, from the one showing this text up, that listens to taps. */
    protected static void tapText(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
