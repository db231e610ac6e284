package fr.welmevio.connectedpool.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * For the tests of a set-up wizard: the user's pool has its shape, its relay and its controller and
 * no other equipment yet, and the cloud serves the sensor presets the app carries; a new device of the wizard's type is around the phone in its install mode, and the user adds
 * it from Settings, My equipment, Add an equipment (the add-equipment hub), then the device's row.
 */
abstract class Wizard extends BleTest {

    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        JSONArray modules = seed.getJSONArray("modules");
        JSONObject pool = seed.getJSONArray("pools").getJSONObject(0);
        JSONArray inPool = new JSONArray();
        boolean relay = false;
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            Product product = DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(module.getString("manufacturerType"), 16));
            relay |= product.isRelayProduct();
            if ((product.isRelayProduct() && keepsRelay()) || (keepsController() && product.isPoolProgrammingProduct() && !product.isPoolSensorProduct())) {
                inPool.put(new JSONObject().put("id", module.getString("id")));
            }
        }
        // the pool's relay, also near the phone, when the seed gives none
        if (!relay && keepsRelay()) {
            modules.put(new JSONObject().put("id", "m-gateway").put("manufacturerType", "10").put("ipxType", "0")
                    .put("serialNumber", "1000A1B2C3D403").put("macAddress", "C0:FF:EE:00:00:03").put("softwareVersion", "6.0.0")
                    .put("name", "Pool relay").put("isOnline", true).put("securityKey", 0).put("metadata", new JSONObject())
                    .put("outputs", new JSONArray()).put("inputs", new JSONArray()));
            inPool.put(new JSONObject().put("id", "m-gateway"));
            seed.getJSONArray("users").getJSONObject(0).getJSONArray("modules").put("m-gateway");
        }
        pool.put("modules", inPool);
        // its shape, as the device screens that size the pool read it
        if (!pool.has("shape")) {
            pool.put("shape", "rectangular").put("floorShape", "flat").put("length", 8).put("width", 4).put("depth", 1.5);
        }
        // the sensor presets the app carries, for the probes the cloud's list lacks
        JSONArray presets = seed.getJSONObject("presets").getJSONArray("sensorsConfiguration");
        JSONArray carried = new JSONObject(Files.readString(Paths.get("src/main/res/raw/sensors_configuration_presets.json"), StandardCharsets.UTF_8)).getJSONArray("values");
        for (int i = 0; i < carried.length(); i++) {
            boolean known = false;
            for (int j = 0; j < presets.length(); j++) {
                known |= presets.getJSONObject(j).optInt("probeId") == carried.getJSONObject(i).getInt("probeId");
            }
            if (!known) {
                presets.put(carried.getJSONObject(i));
            }
        }
    }

    /** The pool keeps its controller (else only its relay). */
    boolean keepsController() {
        return true;
    }

    /** The pool has its relay. */
    boolean keepsRelay() {
        return true;
    }

    /** A device of this type near the phone, out of its box. */
    BleDevice newDevice(int type, String serialNumber, String mac) throws Exception {
        return ble.add(new JSONObject().put("serialNumber", serialNumber).put("manufacturerType", Integer.toHexString(type))
                .put("macAddress", mac).put("softwareVersion", "6.0.0"));
    }

    /** Signs in, then Settings, My equipment, Add an equipment: the add-equipment hub, at its module choice. */
    Activity hub() throws Exception {
        Activity main = signIn();
        Activity equipment = DeviceScreens.myEquipment(main);
        DeviceScreens.tap(equipment, equipment.getString(R.string.addAnEquipment));
        return StartApp.follow(equipment, 1000);
    }

    /** From the hub: the category, then the device's row once it is seen; returns the wizard opened. */
    Activity pair(Activity hub, String category, BleDevice device) throws Exception {
        DeviceScreens.tap(hub, category);
        Activity help = StartApp.follow(hub, 1000);
        await(() -> { DeviceScreens.layout(help); return DeviceScreens.find(help.getWindow().getDecorView(), device.name()) != null; }, 5000);
        DeviceScreens.tap(help, device.name());
        return follow(help, 3000);
    }

    /**
     * Follows the screens started, as StartApp.follow; StartApp pauses each screen another one covers
     * (as Android does: a finished screen no longer answers the device's events).
     */
    static Activity follow(Activity activity, long waitMs) throws InterruptedException {
        long quietUntil = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < quietUntil) {
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Activity opened = StartApp.open(next);
                if (opened == null) {
                    return activity;
                }
                activity = opened;
                quietUntil = System.currentTimeMillis() + 1500;
            } else {
                Thread.sleep(20);
            }
        }
        return activity;
    }

    /** Waits, the clock running, until the screen shows this text on an enabled view. */
    static void waitFor(Activity screen, String text) throws InterruptedException {
        long until = System.currentTimeMillis() + Long.getLong("wizard.wait", 90000);
        View view = shown(screen, text);
        while (view == null || !view.isEnabled()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("no \"" + text + "\" on " + screen.getClass().getSimpleName() + ":\n" + StartApp.texts(screen));
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            view = shown(screen, text);
        }
    }

    /**
     * Waits until the screen shows this text (an answer row or the step's button), taps it, then
     * waits until the screen changes or opens another; returns the screen shown then.
     */
    static Activity step(Activity screen, String text) throws InterruptedException {
        waitFor(screen, text);
        return settle(screen, () -> DeviceScreens.tap(screen, text));
    }

    /** As step, for a button whose text the screen's title also shows. */
    static Activity press(Activity screen, int button) throws InterruptedException {
        View view = screen.findViewById(button);
        long until = System.currentTimeMillis() + Long.getLong("wizard.wait", 90000);
        while (!(view.isShown() && view.isEnabled()) && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return settle(screen, view::performClick);
    }

    private static Activity settle(Activity screen, Runnable tap) throws InterruptedException {
        String before = StartApp.texts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap.run();
        // the step's work (a reading, a request) is done once the screen changes or asks something
        long until = System.currentTimeMillis() + Long.getLong("wizard.wait", 90000);
        while (System.currentTimeMillis() < until) {
            Activity next = follow(screen, 200);
            DeviceScreens.layout(screen);
            Dialog asked = ShadowDialog.getLatestDialog();
            if (next != screen || screen.isFinishing() || !StartApp.texts(screen).equals(before)
                    || (asked != dialog && asked.isShowing() && asks(asked))) {
                return next;
            }
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        return screen;
    }

    /** A dialog over this screen says the app won't run without Google Play services (camerastub.PlayServices answers it there). */
    static boolean asksForPlayServices(Activity screen) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> ((ContextWrapper) d.getContext()).getBaseContext() == screen
                && StartApp.texts(d.getWindow().getDecorView()).contains("Google Play services"));
    }

    /** A dialog that waits for an answer (one with an OK button), not a passing message. */
    private static boolean asks(Dialog dialog) {
        return dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
    }

    static Activity step(Activity screen, int text) throws InterruptedException {
        return step(screen, screen.getString(text));
    }

    private static View shown(Activity screen, String text) {
        DeviceScreens.layout(screen);
        return DeviceScreens.find(screen.getWindow().getDecorView(), text);
    }

    /** The cloud stand-in holds the module of this serial number, in the user's modules and in the pool. */
    boolean added(String serialNumber) {
        JsonObject db = cloud.api().snapshot();
        JsonObject module = module(serialNumber);
        if (module == null) {
            return false;
        }
        JsonElement id = module.get("id");
        boolean user = false;
        for (JsonElement e : db.getAsJsonArray("users")) {
            user |= e.getAsJsonObject().get("id").getAsString().equals("u-demo") && e.getAsJsonObject().getAsJsonArray("modules").contains(id);
        }
        boolean pool = false;
        for (JsonElement e : db.getAsJsonArray("pools").get(0).getAsJsonObject().getAsJsonArray("modules")) {
            pool |= e.getAsJsonObject().get("id").equals(id);
        }
        return user && pool;
    }

    /** The serial number of the pool's relay. */
    String relay() {
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("modules")) {
            JsonObject module = e.getAsJsonObject();
            if (DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(module.get("manufacturerType").getAsString(), 16)).isRelayProduct()) {
                return module.get("serialNumber").getAsString();
            }
        }
        return null;
    }

    /** The module of the cloud stand-in with this serial number, or null. */
    JsonObject module(String serialNumber) {
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("modules")) {
            if (serialNumber.equals(e.getAsJsonObject().get("serialNumber").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
