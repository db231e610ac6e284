/*
 * Drives the pH calibration wizard of a stubbed BLE sensor or floating analyser through
 * Robolectric, on the unchanged seed, then checks what the device received and what the cloud
 * recorded. Each test feeds a reading into the stub with measure before tapping the step that
 * takes it, so a reading must come before its Calibrate tap. calibrationStep carries a new
 * analyser from the hub through pairing to its pH calibration step. input finds the cloud's record
 * for one input type of a module, and fails the test when there is none.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import blestub.BleDevice;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/** A pH probe's calibration reported to the cloud, on the shipped seed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class CalibrationReportTest extends Wizard {

    /** The shipped seed, as it is. */
    @Override
    protected void changeSeed(JSONObject seed) {
    }

    @Test
    public void aPoolSensorsPHCalibrationFromItsInformationIsReported() throws Exception {
        // The seeded sensor's stub; the readings below are set on the device through this handle.
        BleDevice sensor = ble.device("1900A1B2C3D402");
        Activity main = signIn();
        nearby("1900A1B2C3D402", "C0:FF:EE:00:00:02");
        Activity equipment = DeviceScreens.myEquipment(main);
        DeviceScreens.tap(equipment, equipment.getString(R.string.myOAssist));
        Activity info = follow(equipment, 1000);
        Activity wizard = step(info, R.string.calibrate);
        step(wizard, R.string.pHProbe);
        step(wizard, R.string.connect);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        step(wizard, wizard.getString(R.string.pH) + " 7.01 - " + wizard.getString(R.string.pH) + " 10.01");
        // Readings are in hundredths of pH, as the faulty-probe test reads 902 as pH 9.02; 702
        // lies beside the first solution.
        sensor.measure(1, 702);
        step(wizard, R.string.next);
        step(wizard, R.string.calibrate);
        step(wizard, R.string.next);
        sensor.measure(1, 1003);
        step(wizard, R.string.calibrate);

        assertTrue(StartApp.texts(wizard).contains(wizard.getString(R.string.putThePhProbeBackIntoItsHolder)));
        // 1000 is not the 1003 fed just before, so this checks the figure the wizard sends, not an
        // echo of the reading.
        assertEquals(1000, sensor.calibration().getInt("value"));
        // On the cloud side, the module's pH input must carry a calibration timestamp once the
        // wizard has ended.
        assertTrue(input("1900A1B2C3D402", Input.SensorType.pHSensor).has("lastCalibratedAt"));
    }

    @Test
    public void aFloatingAnalysersPHCalibrationAtItsInstallationIsReported() throws Exception {
        // A new analyser, unknown to the seed, paired from the hub inside calibrationStep.
        BleDevice analyser = newDevice(148, "9400A1B2C3D41B", "C0:FF:EE:00:00:1B");
        Activity wizard = calibrationStep(analyser);
        // pH 7.02 is fed for the pH 7.00 solution, two hundredths off, unlike the offset of 202 in
        // the next test.
        analyser.measure(1, 702);
        step(wizard, R.string.calibrate);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("9400A1B2C3D41B"));
        assertEquals(1, analyser.calibration().getInt("inputIndex"));
        // The device receives the solution's 700, not the 702 that was read.
        assertEquals(700, analyser.calibration().getInt("value"));
        // its pH input, the one the hub reports
        JsonObject ph = input("9400A1B2C3D41B", Input.SensorType.pHSensor);
        assertTrue(ph.has("lastCalibratedAt"));
        // The stub's input 1 must also be typed pH on the device, matching the cloud input found
        // above.
        assertEquals(Input.SensorType.pHSensor.getIntValue(), analyser.input(1).getInt("Type"));
    }

    @Test
    public void aFloatingAnalysersProbeFarFromItsPH7SolutionIsReportedFaulty() throws Exception {
        BleDevice analyser = newDevice(148, "9400A1B2C3D41B", "C0:FF:EE:00:00:1B");
        Activity wizard = calibrationStep(analyser);
        // pH 9.02 in the pH 7.00 solution: an offset of -202
        analyser.measure(1, 902);
        step(wizard, R.string.calibrate);
        // The faulty-probe warning is a dialog, not a screen, so its text is read from the latest
        // dialog's window.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(StartApp.texts(popup.getWindow().getDecorView()).contains(wizard.getString(R.string.calibrationErrorFaultyProbeDescription)));
        // Closes the warning through its positive button (android.R.id.button1); the report is
        // checked only after the following screen has been passed.
        popup.findViewById(android.R.id.button1).performClick();
        step(follow(wizard, 1000), R.string.next);

        // A faulty probe leaves its own timestamp on the cloud input, distinct from
        // lastCalibratedAt.
        assertTrue(input("9400A1B2C3D41B", Input.SensorType.pHSensor).has("faultyProbeReportedAt"));
    }

    /** The floating analyser's installation, from the hub to its pH probe's calibration step. */
    private Activity calibrationStep(BleDevice analyser) throws Exception {
        // Pairs the analyser from the hub under the lrmas category's display name; the four taps
        // after it reach the step where the caller feeds a reading and taps Calibrate.
        Activity wizard = pair(hub(), Product.ProductCategory.lrmas.getDisplayName(), analyser);
        step(wizard, R.string.connect);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        return wizard;
    }

    /** The cloud's input of this type of the module of this serial number. */
    private JsonObject input(String serialNumber, Input.SensorType type) {
        // Walks the module's inputs in order and returns the first one whose type matches; entries
        // without a type are skipped, so they never throw here.
        for (JsonElement e : module(serialNumber).getAsJsonArray("inputs")) {
            if (e.getAsJsonObject().has("type") && e.getAsJsonObject().get("type").getAsInt() == type.getIntValue()) {
                return e.getAsJsonObject();
            }
        }
        // With no match, the whole module goes into the failure message.
        throw new AssertionError("no input of type " + type + " in " + module(serialNumber));
    }
}
