package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cloudstub.CloudStub;
import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The filtration program of the pool controller: edited, kept by the cloud and sent to the controller. */
@RunWith(RobolectricTestRunner.class)
public class PoolProgramActivityTest extends CloudTest {

    @Test
    public void choosingAutoAndSendingPutsTheControllerInAuto() throws Exception {
        Activity main = signIn();
        Activity program = openFrom(main, new Intent(main, PoolProgramActivity.class).putExtra("programIndex", 0));
        program.findViewById(R.id.autoRadioButton).performClick();
        StartApp.follow(program, 500);

        PoolProgramming.PoolProgram cached = DataManager.getInstance().getDeviceCache(
                DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController()).poolProgramming.mPrograms[0];
        assertEquals(PoolProgramming.PoolProgram.PoolProgramMode.auto, cached.mode);
        // the cloud holds the edited program at once, the controller once it is sent
        assertEquals(2, module(cloud, "m-controller").getAsJsonArray("programs").get(0).getAsJsonObject()
                .getAsJsonObject("programCharacteristics").get("mode").getAsInt());
        sendToTheController(program);
        JsonObject sent = cloud.api().snapshot().getAsJsonObject("deviceRelay").getAsJsonObject("m-controller")
                .getAsJsonArray("programs").get(0).getAsJsonObject();
        assertEquals(2, sent.getAsJsonObject("programCharacteristics").get("mode").getAsInt());
        String tab = filteringTab(main, program);
        assertTrue(tab, tab.contains("Filtration\n  " + program.getString(R.string.auto).toUpperCase()));
    }

    @Test
    public void aLoneDecimalPointLeavesTheLowChlorineThresholdAsItWas() throws Exception {
        Activity main = signIn();
        ChlorineRateThresholdsActivity thresholds = (ChlorineRateThresholdsActivity) openFrom(main, new Intent(main, ChlorineRateThresholdsActivity.class));
        double before = thresholds.lowThreshold();

        DeviceScreens.tap(thresholds, thresholds.getString(R.string.lowThreshold));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(".");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.follow(thresholds, 500);

        assertEquals(before, thresholds.lowThreshold(), 0.0);
        assertTrue(StartApp.texts(thresholds).contains(before + " " + thresholds.getString(R.string.ppm)));
    }

    @Test
    public void aLightingProgramWithoutSpotlightTypeOpens() throws Exception {
        restartCloud(seed -> module(seed, "m-controller").getAsJsonArray("programs").get(1).getAsJsonObject()
                .add("metadata", new JsonObject()));
        Activity main = signIn();
        Activity program = openFrom(main, new Intent(main, PoolProgramActivity.class).putExtra("programIndex", 1));

        assertEquals(PoolProgramActivity.class, program.getClass());
        assertFalse(program.isFinishing());
    }

    @Test
    public void aPhProgramWithoutSetPointOpens() throws Exception {
        restartCloud(seed -> module(seed, "m-controller").getAsJsonArray("programs").get(3).getAsJsonObject()
                .getAsJsonObject("metadata").remove("pHSetpoint"));
        Activity main = signIn();
        Activity program = openFrom(main, new Intent(main, PoolProgramActivity.class).putExtra("programIndex", 3));

        assertEquals(PoolProgramActivity.class, program.getClass());
        assertFalse(program.isFinishing());
    }

    @Test
    public void aProgrammingSentFromThePhoneIsReportedAtTheNextFetch() throws Exception {
        // programs without metadata, which the app compares by reference
        restartCloud(seed -> module(seed, "m-controller").getAsJsonArray("programs").forEach(p -> p.getAsJsonObject().remove("metadata")));
        signIn();
        Product controller = DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController();
        // a phone that has never synced the controller's programs takes the cloud's
        Product cache = DataManager.getInstance().getDeviceCache(controller);
        cache.generalData.setProgrammingUpdatedAt("");
        cache.generalData.setProgrammingSentAt("");
        fetchPrograms(controller);
        // then the same programs are saved and sent to the controller from the phone, after the cloud last heard of them
        cache = DataManager.getInstance().getDeviceCache(controller);
        cache.generalData.setProgrammingUpdatedAt("2026-12-02T08:00:00.000Z");
        cache.generalData.setProgrammingSentAt("2026-12-02T08:00:05.000Z");
        String cloudSentAt = module(cloud, "m-controller").get("programmingSentAt").getAsString();

        fetchPrograms(controller);

        // the cloud learns that the controller has its programs
        await(() -> !cloudSentAt.equals(module(cloud, "m-controller").get("programmingSentAt").getAsString()), 3000);
        assertFalse(cloudSentAt.equals(module(cloud, "m-controller").get("programmingSentAt").getAsString()));
    }

    @Test
    public void fetchingTheProgramsOfAModuleNotKeptOnThePhoneEnds() throws Exception {
        signIn();
        // the controller as read from another phone: its serial number is not among the phone's modules
        Product other = DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController().clone();
        other.manufacturerData.setSN("1500A1B2C3D499");

        // the fetch ends: its latch is counted down
        fetchPrograms(other);
    }

    /** Fetches the module's programs from the cloud as a sync does, and checks that the fetch ends. */
    private static void fetchPrograms(Product module) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        NetworkingProgram.INSTANCE.getModulePrograms(module, done);
        await(() -> done.getCount() == 0, 3000);
        assertEquals(0, done.getCount());
    }

    /** Runs the main looper, where the app's requests answer, until the condition holds, at most waitMs. */
    private static void await(BooleanSupplier condition, long waitMs) throws InterruptedException {
        long until = System.currentTimeMillis() + waitMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Starts the screen as the app's screens do (their startActivity adds the pool and device) and returns it. */
    public static Activity openFrom(Activity from, Intent intent) throws InterruptedException {
        from.startActivity(intent);
        return StartApp.follow(from, 1000);
    }

    /** Taps Send and lets the controller answer: the command first, then the status it reads ten seconds later. */
    static void sendToTheController(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.sendButton).performClick();
        StartApp.follow(screen, 1000);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        StartApp.follow(screen, 1000);
    }

    /** Leaves the screen for the main one and returns the texts of its filtering tab. */
    static String filteringTab(Activity main, Activity screen) throws InterruptedException {
        screen.finish();
        StartApp.follow(screen, 500);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.item_filtering);
        StartApp.follow(main, 1000);
        DeviceScreens.layout(main);
        return StartApp.texts(main);
    }

    /** A module as the cloud stand-in holds it. */
    static JsonObject module(CloudStub cloud, String id) {
        for (JsonElement m : cloud.api().snapshot().getAsJsonArray("modules")) {
            if (id.equals(m.getAsJsonObject().get("id").getAsString())) return m.getAsJsonObject();
        }
        return null;
    }

    /** The status of one output, as the device (the cloud stand-in's relay) holds it. */
    static JsonObject outputStatus(CloudStub cloud, String module, int index) {
        JsonObject status = module(cloud, module).getAsJsonObject("status");
        JsonArray outputs = status.has("ag") ? status.getAsJsonObject("ag").getAsJsonArray("outputs") : status.getAsJsonArray(status.has("pool") ? "pool" : "relay");
        for (JsonElement o : outputs) {
            if (o.getAsJsonObject().get("index").getAsInt() == index) return o.getAsJsonObject();
        }
        return null;
    }
}
