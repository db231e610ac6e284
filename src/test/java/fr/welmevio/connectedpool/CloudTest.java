package fr.welmevio.connectedpool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.test.core.app.ApplicationProvider;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import cloudstub.CloudStub;
import fr.welmevio.connectedpool.activities.MainActivity;
import fr.welmevio.connectedpool.activities.MyProFragment;
import fr.welmevio.connectedpool.activities.SplashActivity;
import fr.welmevio.connectedpool.custom_views.DeprecatedDialog;
import fr.welmevio.connectedpool.custom_views.ModuleUpdateDialog;
import fr.welmevio.connectedpool.custom_views.SessionExpiredDialog;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.fragments.AccountFragment;
import fr.welmevio.connectedpool.fragments.BluetoothNearbyDevicesFragment;
import fr.welmevio.connectedpool.fragments.MergedPoolFragment;
import fr.welmevio.connectedpool.fragments.PreconizationOcedisFragment;
import fr.welmevio.connectedpool.fragments.clientsfragment.ClientsFragment;
import fr.welmevio.connectedpool.fragments.dashboardfragment.DashboardFragment;
import fr.welmevio.connectedpool.fragments.indicatorsfragment.IndicatorsFragment;

/**
 * For the tests of a job that needs the cloud web API: the stand-in of stubs/cloud runs for each
 * test, and signIn() goes through the app's own screens (launcher, entry screen, sign-in form) as the
 * seeded user, so the user's pools and modules are loaded as after a real sign-in.
 *
 * Robolectric runs every test class in one JVM and gives each test a new application, but the app's
 * statics and the screens it opened stay: each test starts here as in a new process and ends its
 * screens as the system would.
 */
public abstract class CloudTest {

    protected CloudStub cloud;
    private final List<Activity> screens = new ArrayList<>();

    @Before
    public void startCloud() throws Exception {
        // The app's singletons: its data (read again from this test's own files), the main screen's
        // fragments, and the popups (one still showing from an earlier test keeps a new one from showing)
        for (Class<?> type : List.of(DataManager.class, DashboardFragment.class, IndicatorsFragment.class,
                MergedPoolFragment.class, AccountFragment.class, ClientsFragment.class, MyProFragment.class,
                BluetoothNearbyDevicesFragment.class, PreconizationOcedisFragment.class,
                SessionExpiredDialog.class, DeprecatedDialog.class, ModuleUpdateDialog.class)) {
            setStatic(type, "instance", null);
        }
        setStatic(MainActivity.class, "mainActivityInstance", null);
        // the screens of tests that don't end theirs: off the event bus, and out of AppCompat's list
        // of live screens, which a change of night mode recreates on a main looper that is no longer theirs
        setStatic(EventBus.class, "defaultInstance", null);
        ((Collection<?>) getStatic(AppCompatDelegate.class, "sActivityDelegates")).clear();
        ((Application) ApplicationProvider.getApplicationContext()).registerActivityLifecycleCallbacks(new Screens());
        FiniteAnimations.install();
        cloud = StartApp.startCloud();
        StartApp.createProviders();
    }

    @After
    public void stopCloud() throws Exception {
        try {
            // While the main looper is still this test's: the screens end (their compositions, sheets
            // and animations with them), and the requests still on their way are dropped
            for (int i = screens.size() - 1; i >= 0; i--) {
                ActivityController<?> controller = (ActivityController<?>) get(ShadowActivity.class, Shadows.shadowOf(screens.get(i)), "controller");
                if (controller != null) {
                    controller.close();
                }
            }
            App.getInstance().getRequestQueue().cancelAll(request -> true);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } finally {
            // The night mode chosen (display preferences) is the process's: a new one starts unspecified
            setStatic(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
            FiniteAnimations.uninstall();
            cloud.stop();
        }
    }

    /** Restarts the cloud stand-in from its seed as edited, e.g. with a notification card of a pool. */
    protected void restartCloud(Consumer<JsonObject> edit) throws Exception {
        JsonObject state = JsonParser.parseString(Files.readString(CloudStub.DEFAULT_SEED)).getAsJsonObject();
        edit.accept(state);
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, state.toString());
        cloud.stop();
        System.setProperty("cloud.seed", seed.toString());
        try {
            cloud = StartApp.startCloud();
        } finally {
            System.clearProperty("cloud.seed");
        }
    }

    /** The seeded pool of this id, in the cloud's state or its seed. */
    protected static JsonObject pool(JsonObject state, String id) {
        for (JsonElement pool : state.getAsJsonArray("pools")) {
            if (id.equals(pool.getAsJsonObject().get("id").getAsString())) {
                return pool.getAsJsonObject();
            }
        }
        throw new AssertionError("no pool " + id);
    }

    /** The seeded module of this id, in the cloud's state or its seed. */
    protected static JsonObject module(JsonObject state, String id) {
        for (JsonElement module : state.getAsJsonArray("modules")) {
            if (id.equals(module.getAsJsonObject().get("id").getAsString())) {
                return module.getAsJsonObject();
            }
        }
        throw new AssertionError("no module " + id);
    }

    /** Adds this module (its JSON) to the seed, in the demo user's pool "p-demo" and among his modules. */
    protected static void addToDemoPool(JsonObject seed, String module) {
        JsonObject added = JsonParser.parseString(module).getAsJsonObject();
        seed.getAsJsonArray("modules").add(added);
        JsonObject entry = new JsonObject();
        entry.add("id", added.get("id"));
        pool(seed, "p-demo").getAsJsonArray("modules").add(entry);
        for (JsonElement user : seed.getAsJsonArray("users")) {
            if ("u-demo".equals(user.getAsJsonObject().get("id").getAsString())) {
                user.getAsJsonObject().getAsJsonArray("modules").add(added.get("id"));
            }
        }
    }

    /** Signs in as the seeded user and returns the activity reached (the main screen). */
    protected Activity signIn() throws Exception {
        return signIn("demo@example.com", "demo-pool-1");
    }

    protected Activity signIn(String email, String password) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Activity activity = StartApp.follow(StartApp.open(new Intent(context, SplashActivity.class)), 1000);
        activity.findViewById(R.id.sign_in_button).performClick();
        activity = StartApp.follow(activity, 1000);
        ((TextView) activity.findViewById(R.id.email)).setText(email);
        ((TextView) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        return StartApp.pickPool(StartApp.follow(activity, 10000));
    }

    /** The screens this test opened and that are not destroyed yet. */
    private class Screens implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity); }
        @Override public void onActivityDestroyed(Activity activity) { screens.remove(activity); }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        return get(type, null, name);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
