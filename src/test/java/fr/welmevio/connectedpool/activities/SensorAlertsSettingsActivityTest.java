package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The alert settings of the pool sensor's pressure input, kept by the cloud. */
@RunWith(RobolectricTestRunner.class)
public class SensorAlertsSettingsActivityTest extends CloudTest {

    @Test
    public void turningOnPushAlertsKeepsThemInTheModuleSent() throws Exception {
        Activity settings = open(signIn());
        Product sensor = DataManager.getInstance().getDeviceWithPlatformId("m-sensor");
        DeviceScreens.layout(settings);
        View row = DeviceScreens.find(settings.getWindow().getDecorView(), settings.getString(R.string.notifications));
        while (row.findViewById(R.id.itemSwitch) == null) row = (View) row.getParent();
        ((Switch) row.findViewById(R.id.itemSwitch)).performClick();
        settings.findViewById(R.id.optionTextView).performClick();
        StartApp.follow(settings, 1500);

        // the edited settings are those of the module sent to the cloud (the device cache), and the cloud's input has them
        assertTrue(DataManager.getInstance().getDeviceCache(sensor).inputsData.mInputs[3].getPushNotificationAlert());
        JsonObject pressure = PoolProgramActivityTest.module(cloud, "m-sensor").getAsJsonArray("inputs").get(3).getAsJsonObject();
        assertEquals("i-pressure", pressure.get("id").getAsString());
        assertTrue(pressure.get("pushAlert").getAsBoolean());
    }

    /**
     * The pressure input's alerts as the user set them earlier: the three pressure alerts on with
     * their margins, the suction valve alert off (or, without suctionOff, never set).
     */
    private Activity openWithAlerts(boolean suctionOff) throws Exception {
        restartCloud(seed -> module(seed, "m-sensor").getAsJsonArray("inputs").get(3).getAsJsonObject().add("poolPressureAlertsVariables", JsonParser.parseString(
                "{ \"nominalPressure\": 1.813, \"staticPressure\": 1.313, \"filterCloggedMargin\": 0.5, \"activeFilterCloggedAlert\": true,"
                + " \"filterPreCloggedMargin\": 0.3, \"activeFilterPreCloggedAlert\": true, \"thresholdPercentageWaterLevelLow\": 0.5, \"activeWaterLevelLowAlert\": true"
                + (suctionOff ? ", \"activeSuctionValveClosedAlert\": false }" : " }"))));
        return open(signIn());
    }

    /** Opens the screen as the pressure history screen's settings item does (fourth input). */
    private static Activity open(Activity main) {
        Product sensor = DataManager.getInstance().getDeviceWithPlatformId("m-sensor");
        Intent intent = new Intent(main, SensorAlertsSettingsActivity.class)
                .putExtra("connectedPool", "p-demo")
                .putExtra("deviceSerialNumber", sensor.manufacturerData.getSN())
                .putExtra("inputIndex", 3).putExtra("sensorIndex", 0);
        return StartApp.open(intent);
    }

    private static JSONObject alerts() {
        return DataManager.getInstance().getDeviceCache(DataManager.getInstance().getDeviceWithPlatformId("m-sensor")).inputsData.mInputs[3].getPoolPressureAlertsVariablesJson();
    }

    /** The row of this title (the item view holding its switch and its value). */
    private static View row(Activity settings, int title) {
        View row = DeviceScreens.find(settings.getWindow().getDecorView(), settings.getString(title));
        while (row.findViewById(R.id.itemValueView) == null) row = (View) row.getParent();
        return row;
    }

    /** Scrolls the list by these many steps of 20 px each, down or up, on a phone that shows about two rows. */
    private static void scroll(Activity settings, int... steps) {
        View root = settings.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 400);
        RecyclerView list = settings.findViewById(R.id.recyclerAlertView);
        for (int step : steps) {
            for (int i = 0; i < Math.abs(step); i++) list.scrollBy(0, step > 0 ? 20 : -20);
        }
    }

    /** Down to the end of the list and back, then partway. */
    private static final int[] ABOUT = {60, -60, 30, -10, 40, -60, 25, -25, 50, -50};

    /** The user leaves the screen and comes back: its rows are bound again. */
    private static void leaveAndComeBack(Activity settings) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
    }

    @Test
    public void scrollingKeepsEachAlertsSwitchOnItsOwnFlag() throws Exception {
        Activity settings = openWithAlerts(true);
        scroll(settings, ABOUT);
        leaveAndComeBack(settings);
        scroll(settings, ABOUT);
        DeviceScreens.layout(settings);

        // the rows rebound on recycled views rewrite no flag
        assertTrue(alerts().getBoolean("activeFilterCloggedAlert"));
        assertTrue(alerts().getBoolean("activeFilterPreCloggedAlert"));
        assertTrue(alerts().getBoolean("activeWaterLevelLowAlert"));
        assertFalse(alerts().getBoolean("activeSuctionValveClosedAlert"));
        // and the clogged filter's switch turns off its own alert
        ((Switch) row(settings, R.string.filterCloggedMargin).findViewById(R.id.itemSwitch)).performClick();
        assertFalse(alerts().getBoolean("activeFilterCloggedAlert"));
        assertFalse(alerts().getBoolean("activeSuctionValveClosedAlert"));
    }

    @Test
    public void aSuctionValveAlertNeverSetShowsOffOnARecycledRow() throws Exception {
        Activity settings = openWithAlerts(false);
        scroll(settings, ABOUT);
        leaveAndComeBack(settings);
        // down to the suction valve's row
        scroll(settings, 25);

        assertFalse(((Switch) row(settings, R.string.activeSuctionValveClosedAlert).findViewById(R.id.itemSwitch)).isChecked());
    }

    @Test
    public void clearingAThresholdKeepsTheOneSet() throws Exception {
        Activity settings = openWithAlerts(true);
        DeviceScreens.layout(settings);
        row(settings, R.string.filterCloggedMargin).findViewById(R.id.itemValueView).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.optionTextView).performClick();
        StartApp.follow(settings, 1500);

        assertEquals(0.5, alerts().getDouble("filterCloggedMargin"), 1e-9);
        JsonObject pressure = PoolProgramActivityTest.module(cloud, "m-sensor").getAsJsonArray("inputs").get(3).getAsJsonObject();
        assertEquals(0.5, pressure.getAsJsonObject("poolPressureAlertsVariables").get("filterCloggedMargin").getAsDouble(), 1e-9);
    }
}
