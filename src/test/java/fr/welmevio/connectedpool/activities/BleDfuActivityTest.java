package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.ble.BLDFU;
import fr.welmevio.connectedpool.data_model.DataManager;

/**
 * Firmware update over Bluetooth from a device's information screen: the water level regulator
 * nearby, on a firmware older than the one the app carries, is updated through the DFU library's
 * service and the device's Secure DFU side; the new version is saved and reported to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BleDfuActivityTest extends BleTest {

    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        seedModule(seed, "m-water-level").put("softwareVersion", "5.9.0");
    }

    @Test
    public void theWaterLevelRegulatorIsUpdatedFromItsInformationScreen() throws Exception {
        BleDevice regulator = ble.device("3A00A1B2C5D405");
        Activity info = updateRequired();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity dfu = reach(info, BleDfuActivity.class, 2000);
        BLDFU worker = ((BleDfuActivity) dfu).getmBlDfu();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        await(() -> StartApp.texts(progress.getWindow().getDecorView()).contains(dfu.getString(R.string.updateCompleted)), 10000);
        assertTrue(StartApp.texts(progress.getWindow().getDecorView()).contains(dfu.getString(R.string.updateCompleted)));
        assertEquals(100, progress.getProgress());
        // the device came back on the new firmware, which the app saved and reported to the cloud
        assertEquals("6.0.0", regulator.software());
        await(() -> "6.0.0".equals(cloudVersion("m-water-level")), 5000);
        assertEquals("6.0.0", cloudVersion("m-water-level"));
        assertEquals("6.0.0", DataManager.getInstance().getDevice("3A00A1B2C5D405").manufacturerData.getVSoftString());
        StartApp.follow(dfu, 300);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(dfu.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(dfu).getResultCode());
        // the update's worker thread ends with the screen
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void theUpdateOfARegulatorGoneOutOfRangeEndsInFailure() throws Exception {
        BleDevice regulator = ble.device("3A00A1B2C5D405");
        Activity info = updateRequired();
        // the phone is taken away before the update starts
        regulator.inRange = false;
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity dfu = reach(info, BleDfuActivity.class, 2000);

        // the DFU library tries to connect three times, each attempt failing after Android's 30 s
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && !dfu.isFinishing(); i++) {
            pass(1);
        }
        assertTrue(StartApp.texts(progress.getWindow().getDecorView()).contains(dfu.getString(R.string.updateFailed)));
        assertTrue(dfu.isFinishing());
        assertEquals(BleDfuActivity.RESULT_DFU_BLE_ERROR, Shadows.shadowOf(dfu).getResultCode());
        assertEquals("5.9.0", regulator.software());
        assertEquals("5.9.0", cloudVersion("m-water-level"));
    }

    /**
     * Settings, My equipment, the water level regulator's information screen, Software update:
     * the regulator, read over Bluetooth, needs the firmware the app carries.
     */
    private Activity updateRequired() throws Exception {
        Activity main = signIn();
        nearby("3A00A1B2C5D405", "C0:FF:EE:00:00:05");
        Activity equipment = DeviceScreens.myEquipment(main);
        DeviceScreens.tap(equipment, equipment.getString(R.string.myWaterLevelRegulator));
        Activity info = StartApp.follow(equipment, 1000);
        assertEquals(ControllerInformationActivity.class, info.getClass());

        DeviceScreens.tap(info, info.getString(R.string.softwareUpdate));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(info.getString(R.string.updateRequiredTitle)));
        return info;
    }

    private String cloudVersion(String id) {
        return module(cloud.api().snapshot(), id).get("softwareVersion").getAsString();
    }
}
