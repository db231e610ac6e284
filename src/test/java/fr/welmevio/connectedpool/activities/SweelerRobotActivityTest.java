package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import blestub.RobotDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.ble.BleSweelerRobotManager;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * The pool robot nearby: the cycle chosen on its screen is sent to it over Bluetooth (its own
 * requester), its running time read back, and the cloud told. The seed has no robot; this test's
 * copy gives the demo pool one.
 */
@RunWith(RobolectricTestRunner.class)
public class SweelerRobotActivityTest extends BleTest {

    /** The serial number the app gives a robot with this MAC address (BLE_Scanner). */
    private static final String ROBOT = "FD00020100C0FFEE0000070001";

    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        seed.getJSONArray("modules").put(new JSONObject().put("id", "m-robot").put("manufacturerType", "FD").put("ipxType", "2")
                .put("serialNumber", ROBOT).put("macAddress", "C0:FF:EE:00:00:07").put("softwareVersion", "2.0.0")
                .put("name", "Pool robot").put("isOnline", true).put("metadata", new JSONObject())
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("id", "o-robot").put("name", "Robot")))
                .put("inputs", new JSONArray()));
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals("u-demo")) {
                users.getJSONObject(i).getJSONArray("modules").put("m-robot");
            }
        }
        seed.getJSONArray("pools").getJSONObject(0).getJSONArray("modules").put(new JSONObject().put("id", "m-robot"));
    }

    @Test
    public void theShortThenTheLongCycleAreSentToTheRobot() throws Exception {
        Activity main = signIn();
        Product robot = nearby(ROBOT, "C0:FF:EE:00:00:07");
        RobotDevice device = (RobotDevice) ble.device(ROBOT);
        device.lifetimeRunTime = 37;
        // as the pool tab opens it for its robot
        main.startActivity(App.getControllerViewIntent(main, robot).putExtra("deviceSerialNumber", ROBOT));
        Activity screen = reach(main, SweelerRobotActivity.class, 2000);

        send(screen, R.id.shortCycleRadioButton, 60);
        assertEquals(60, device.settings().getInt("duration"));
        assertEquals(37, robot.ipxData.getIpxDataJson().getInt("lifetimeRunTime"));

        String sent = sentAt();
        send(screen, R.id.longCycleRadioButton, 120);
        assertEquals(120, device.settings().getInt("duration"));
        await(() -> !sentAt().equals(sent), 5000);
        assertNotEquals(sent, sentAt());
    }

    @Test
    public void aConnectionAskedForNoRobotBeforeAnyIsReachedEndsQuietly() throws Exception {
        // as the app starts: the robots' link has reached no robot yet
        setStatic(BleSweelerRobotManager.class, "instance", null);

        BleSweelerRobotManager.getInstance().connect(null);
        ShadowLooper.idleMainLooper();

        assertFalse(BleSweelerRobotManager.getInstance().isConnected());
    }

    /** Picks the cycle and sends it; the robot has it once its check popup shows. */
    private void send(Activity screen, int cycle, int duration) throws InterruptedException {
        screen.findViewById(cycle).performClick();
        // the choice is saved in the cloud first
        await(() -> cloudDuration() == duration, 5000);
        screen.findViewById(R.id.sendButton).performClick();
        await(() -> {
            passASecond();
            return ((RobotDevice) ble.device(ROBOT)).settings().optInt("duration") == duration && popupShown();
        }, 10000);
    }

    private static boolean popupShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** The robot's link waits half a second between its steps. */
    private static void passASecond() {
        try {
            pass(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int cloudDuration() {
        JsonElement ipxData = robotModule().getAsJsonArray("outputs").get(0).getAsJsonObject().get("ipxData");
        return ipxData == null || !ipxData.isJsonObject() ? -1 : ipxData.getAsJsonObject().get("duration").getAsInt();
    }

    private JsonObject robotModule() {
        return module(cloud.api().snapshot(), "m-robot");
    }

    private String sentAt() {
        for (JsonElement m : cloud.api().snapshot().getAsJsonArray("modules")) {
            if (m.getAsJsonObject().get("id").getAsString().equals("m-robot")) {
                return String.valueOf(m.getAsJsonObject().get("sentAt"));
            }
        }
        return "";
    }
}
