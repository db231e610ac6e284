/*
 * Drives each product's set-up wizard end to end under Robolectric. Most tests create a device of
 * one model type with its own serial and address, pair it from the add-equipment hub under its
 * category's name, and then pick one label on each screen until the flow returns to the hub. Each
 * step call takes the current activity and a label and returns the activity the flow lands on, so
 * the last steps swap the wizard for the hub. The tests then check the hub's text, the device's
 * inputs and the stored module records. A TestName rule lets one test run with a pool that has no
 * relay.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import blestub.BleDevice;
import camerastub.PlayServices;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The set-up wizards, from the add-equipment hub to their last step, over the BLE device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class WizardsTest extends Wizard {

    /**
     * JUnit fills this rule with the running method's name before the test's set-up and body run,
     * so keepsRelay can read it at any point of the test.
     */
    @Rule
    public TestName test = new TestName();

    /** The pool has its relay, but for the test of a pool without one. */
    @Override
    boolean keepsRelay() {
        // The name is compared as an exact string, so renaming that test method without changing
        // this literal gives its pool a relay again.
        return !test.getMethodName().equals("anEnergyControllerInAPoolWithoutRelayIsSetUpWithItsMeter");
    }

    /**
     * The box's input 1 is given a reading before each calibrate step, so each calibration point
     * takes the value set just before it.
     */
    @Test
    public void aPoolBoxIsCalibratedAtPH7ThenPH10AndAddedToThePool() throws Exception {
        // Each test uses its own serial and address, so added() and module() read back only the
        // module that test set up.
        BleDevice box = newDevice(CtesWFBL.MTYPE_LRPB_LT_EU, "2100A1B2C3D410", "C0:FF:EE:00:00:10");
        Activity wizard = pair(hub(), Product.ProductCategory.lrpb.getDisplayName(), box);
        step(wizard, R.string.yes);
        step(wizard, R.string.connect);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        // The calibration pair is chosen by its displayed text, built from the same pH string the
        // screen shows, not by a single resource.
        step(wizard, wizard.getString(R.string.pH) + " 7.01 - " + wizard.getString(R.string.pH) + " 10.01");
        box.measure(1, 702);
        step(wizard, R.string.next);
        step(wizard, R.string.calibrate);
        step(wizard, R.string.next);
        box.measure(1, 1003);
        step(wizard, R.string.calibrate);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        // Here the flow leaves the wizard: the returned activity is the hub, and one more next in
        // it reaches the screen that offers the next set-up action.
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        // StartApp.texts gathers the hub's visible text, and the check compares it with the string
        // resource read from the same activity.
        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("2100A1B2C3D410"));
        // Input 1 is the input the calibration readings were fed on, and after set-up the device
        // reports it typed as a pH sensor.
        assertEquals(Input.SensorType.pHSensor.getIntValue(), box.input(1).getInt("Type"));
    }

    /**
     * The ignore step passes a screen without acting on it; choosing flowSwitch and confirming
     * with yes is followed by input 3 being typed flowswitch_NO.
     */
    @Test
    public void aPoolGuardWithItsFlowSwitchIsAddedToThePool() throws Exception {
        BleDevice guard = newDevice(CtesWFBL.MTYPE_LRPG_EU, "1900A1B2C3D411", "C0:FF:EE:00:00:11");
        Activity wizard = pair(hub(), Product.ProductCategory.lrpg.getDisplayName(), guard);
        step(wizard, R.string.yes);
        step(wizard, R.string.connect);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        step(wizard, R.string.ignore);
        step(wizard, R.string.next);
        step(wizard, R.string.flowSwitch);
        step(wizard, R.string.yes);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("1900A1B2C3D411"));
        assertEquals(Input.SensorType.flowswitch_NO.getIntValue(), guard.input(3).getInt("Type"));
    }

    /**
     * Unlike the other wizards, this one asks two yes questions with a next between them before it
     * connects.
     */
    @Test
    public void aPressureSensorReadsItsFiltersReferencePressuresAndIsAddedToThePool() throws Exception {
        BleDevice analyzer = newDevice(CtesWFBL.MTYPE_LRPR_EU, "1D00A1B2C3D412", "C0:FF:EE:00:00:12");
        Activity wizard = pair(hub(), Product.ProductCategory.lrpr.getDisplayName(), analyzer);
        step(wizard, R.string.yes);
        step(wizard, R.string.next);
        step(wizard, R.string.yes);
        step(wizard, R.string.connect);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        // static pressure 0.2 bar, maximal 1.6, nominal 0.9 (raw = (bar * 1000 + 500) / 1.5)
        analyzer.measure(0, 467);
        // 0.2 bar gives (0.2 × 1000 + 500) / 1.5 = 466.7, fed as 467 just before this first
        // calibration.
        step(wizard, R.string.calibrate);
        step(wizard, R.string.next);
        // 1.6 bar gives (1600 + 500) / 1.5 = 1400 exactly, the reading the last assertion reads
        // back as the maximal pressure.
        analyzer.measure(0, 1400);
        step(wizard, R.string.calibrate);
        // 0.9 bar gives 1400 / 1.5 = 933.3, fed as 933 after the second calibration and before the
        // next step.
        analyzer.measure(0, 933);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("1D00A1B2C3D412"));
        assertEquals(Input.SensorType.pressureSensor.getIntValue(), analyzer.input(0).getInt("Type"));
        // The 0.01 bar tolerance allows for rounding: 1400 × 1.5 = 2100, and (2100 − 500) / 1000 =
        // 1.6.
        assertEquals(1.6, analyzer.input(0).getJSONObject("PoolPressureAlertsVariables").getDouble("maximalPressure"), 0.01);
    }

    @Test
    public void aCanLevelIndicatorLearnsItsPHCanContactThenIsAddedToThePool() throws Exception {
        BleDevice indicator = newDevice(CtesWFBL.MTYPE_LRCAN_EU, "6300A1B2C3D413", "C0:FF:EE:00:00:13");
        Activity wizard = pair(hub(), Product.ProductCategory.lrcan.getDisplayName(), indicator);
        step(wizard, R.string.yes);
        step(wizard, R.string.connect);
        step(wizard, R.string.pHCan);
        // the rod's contact is open outside the can, closed inside
        indicator.measure(0, 0);
        // The first reading, 0, is set with the rod outside the can, before the first
        // sensorReading step takes it.
        step(wizard, R.string.sensorReading);
        indicator.measure(0, 1);
        // The second reading, 1, is set with the rod inside, before the second sensorReading step,
        // so the two positions are read in this order.
        step(wizard, R.string.sensorReading);
        step(wizard, R.string.none);
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("6300A1B2C3D413"));
        // After the readings of 0 outside and 1 inside, input 0 is stored as genericTor_NC.
        assertEquals(Input.SensorType.genericTor_NC.getIntValue(), indicator.input(0).getInt("Type"));
    }

    /**
     * No connect or calibration screens here: two next steps lead back to the hub.
     */
    @Test
    public void aWaterLevelRegulatorPassesItsLoRaTestAndGetsAFillingWindowSizedForThePool() throws Exception {
        BleDevice regulator = newDevice(CtesWFBL.MTYPE_LRNIV_EU, "3A00A1B2C3D414", "C0:FF:EE:00:00:14");
        Activity wizard = pair(hub(), Product.ProductCategory.lrniv.getDisplayName(), regulator);
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("3A00A1B2C3D414"));
        // The regulator is paired under the pool's relay, the one keepsRelay keeps for this test.
        assertEquals(relay(), regulator.parentSN);
        // the 8 m x 4 m pool: 80 minutes
        JsonObject window = module("3A00A1B2C3D414").getAsJsonArray("programs").get(0).getAsJsonObject().getAsJsonArray("windows").get(0).getAsJsonObject();
        assertEquals(80, window.get("end").getAsInt());
    }

    @Test
    public void anEnergyControllerFindsItsThreePhaseMeterOnItsBusThenIsAddedToThePool() throws Exception {
        BleDevice controller = newDevice(CtesWFBL.MTYPE_LRMS_RS485DIN_EU, "6700A1B2C3D415", "C0:FF:EE:00:00:15");
        Activity wizard = pair(hub(), Product.ProductCategory.poolPower.getDisplayName(), controller);
        step(wizard, R.string.connect);
        // a meter of the sensor presets
        step(wizard, "Three-phase energy meter");
        // With a relay, one next after the meter choice reaches the hub; in the test without a
        // relay the meter choice itself returns to the hub.
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("6700A1B2C3D415"));
        assertEquals(Input.SensorType.energyMeter.getIntValue(), controller.input(0).getInt("Type"));
        // The three-phase meter choice leaves subType 7 on input 0, the same value the test
        // without a relay checks.
        assertEquals(7, controller.input(0).getInt("SubType"));
    }

    /**
     * keepsRelay returns false for this method's name only, so this pool has no relay.
     */
    @Test
    public void anEnergyControllerInAPoolWithoutRelayIsSetUpWithItsMeter() throws Exception {
        BleDevice controller = newDevice(CtesWFBL.MTYPE_LRMS_RS485DIN_EU, "6700A1B2C3D41D", "C0:FF:EE:00:00:1D");
        Activity hub = hub();
        // no relay to add: on to the module choice
        step(hub, R.string.no);
        // Pairing starts from the same hub activity, after the no answer.
        Activity wizard = pair(hub, Product.ProductCategory.poolPower.getDisplayName(), controller);
        step(wizard, R.string.connect);
        // no LoRa test without a relay: the meter found, the set-up goes on
        hub = step(wizard, "Three-phase energy meter");
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("6700A1B2C3D41D"));
        assertEquals(Input.SensorType.energyMeter.getIntValue(), controller.input(0).getInt("Type"));
        assertEquals(7, controller.input(0).getInt("SubType"));
    }

    /**
     * No pairing from the hub: the wizard is opened directly by an intent carrying a garden, and
     * the test checks only that it opens on its first screen.
     */
    @Test
    public void anEnergyControllerOfAGardenWithoutRelayOpensItsSetUp() throws Exception {
        Activity main = signIn();
        ConnectedGarden garden = new ConnectedGarden();
        // This identifier is what the intent's connectedGarden extra names, so the two values must
        // match.
        garden.setRemoteIdentifier("g-garden");
        DataManager.getInstance().addConnectedGardenToList(garden);
        // the garden's LR-Power module, as its set-up's help screen marks it
        DeviceScreens.device(CtesWFBL.MTYPE_LRMS_RS485DIN_EU, "6700A1B2C3D41E", "Energy controller").metadata.setLRPower(true);
        // as the garden's equipment set-up opens it: the garden, and no pool
        Activity wizard = StartApp.follow(StartApp.open(new Intent(main, StepByStepEnergyControllerSetupActivity.class)
                .putExtra("connectedGarden", "g-garden").putExtra("deviceSerialNumber", "6700A1B2C3D41E").putExtra("fromInstallation", true)), 500);

        // After the 500 ms wait the activity has not started to close, with a garden and no pool
        // in its extras.
        assertFalse(wizard.isFinishing());
        // The screen shown is the one asking to keep the phone close to the module.
        assertTrue(StartApp.texts(wizard).contains(wizard.getString(R.string.keepPhoneCloseToModule)));
    }

    /**
     * No connect step: after yes, the two pump choices come in output order, pH first, then
     * chlorine.
     */
    @Test
    public void anElectronicBoardGetsAPHPumpOnOutput1AndAChlorinePumpOnOutput2() throws Exception {
        BleDevice board = newDevice(CtesWFBL.MTYPE_LRMS_RS485_US, "4D00A1B2C3D416", "C0:FF:EE:00:00:16");
        Activity wizard = pair(hub(), Product.ProductCategory.emecBoard.getDisplayName(), board);
        step(wizard, R.string.yes);
        step(wizard, R.string.pH);
        step(wizard, R.string.chlorine);
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("4D00A1B2C3D416"));
        assertEquals(relay(), board.parentSN);
        JSONArray sensors = board.input(0).getJSONArray("Sensors");
        assertEquals(Input.SensorType.pHSensor.getIntValue(), sensors.getJSONObject(0).getInt("Type"));
        // Channels count from zero: output 1 is channel 0 and output 2 is channel 1, in the order
        // the pumps were chosen.
        assertEquals(0, sensors.getJSONObject(0).getInt("Channel"));
        assertEquals(1, sensors.getJSONObject(1).getInt("Channel"));
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void aPoolEdgeModuleCalibratesItsPHProbeAt7ThenIsAddedWithItsFourBusSensors() throws Exception {
        BleDevice edge = newDevice(CtesWFBL.MTYPE_LRMS_RS485_EU, "4C00A1B2C3D418", "C0:FF:EE:00:00:18");
        // a category set up from its QR code, here entered by hand
        Activity hub = hub();
        // This category opens a scan screen rather than the pairing list, so the test taps it and
        // follows each screen itself instead of calling pair.
        DeviceScreens.tap(hub, Product.ProductCategory.poolEdge.getDisplayName());
        Activity scan = StartApp.follow(hub, 1000);
        // With PlayServices shadowed for this test only, the scan screen opens without asking for
        // Play services.
        assertFalse(asksForPlayServices(scan));
        scan.findViewById(R.id.manualButton).performClick();
        Activity help = StartApp.follow(scan, 1000);
        // The device list fills in after the help screen opens, so the layout is redone and
        // searched until the device's name appears, for up to 5 s; tapping earlier could find
        // nothing.
        await(() -> { DeviceScreens.layout(help); return DeviceScreens.find(help.getWindow().getDecorView(), edge.name()) != null; }, 5000);
        DeviceScreens.tap(help, edge.name());
        Activity wizard = follow(help, 3000);
        step(wizard, R.string.yes);
        // This probe is calibrated at one point only, pH 7.00, chosen by its displayed text.
        step(wizard, wizard.getString(R.string.pH) + " 7.00");
        step(wizard, R.string.next);
        // This screen's button is pressed by its id, not by a label.
        press(wizard, R.id.button);
        step(wizard, R.string.ignore);
        step(wizard, R.string.ignore);
        // This wizard ends on the main activity rather than the hub, as the next assertion checks.
        Activity main = step(wizard, R.string.begin);

        assertTrue(main instanceof MainActivity);
        assertTrue(added("4C00A1B2C3D418"));
        // Of the stored inputs, the second one, at index 1, is the pH probe, checked by its name
        // and subType.
        JsonObject ph = module("4C00A1B2C3D418").getAsJsonArray("inputs").get(1).getAsJsonObject();
        assertEquals("PRCT2121D_PH", ph.get("name").getAsString());
        assertEquals(4, ph.get("subType").getAsInt());
    }

    @Test
    public void aPoolExtenderGetsALightingProgramOnAux1OnlyThenIsLoRaPairedAndAddedToThePool() throws Exception {
        BleDevice extender = newDevice(CtesWFBL.MTYPE_LR_POOL_EXTENDER, "5700A1B2C3D419", "C0:FF:EE:00:00:19");
        Activity wizard = pair(hub(), Product.ProductCategory.lrpoolextender.getDisplayName(), extender);
        step(wizard, R.string.yes);
        step(wizard, R.string.connect);
        // The four choices fill the auxiliaries in order: lighting for the first, none for the
        // three others.
        step(wizard, R.string.lighting);
        step(wizard, R.string.none);
        step(wizard, R.string.none);
        step(wizard, R.string.none);
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("5700A1B2C3D419"));
        assertEquals(relay(), extender.parentSN);
        JsonArray programs = module("5700A1B2C3D419").getAsJsonArray("programs");
        // Only the first two programs are checked: the one of the lighting choice and the one of
        // the first none.
        assertEquals(2, programs.get(0).getAsJsonObject().getAsJsonObject("programCharacteristics").get("poolAuxiliaryType").getAsInt());
        assertEquals(0, programs.get(1).getAsJsonObject().getAsJsonObject("programCharacteristics").get("poolAuxiliaryType").getAsInt());
    }

    @Test
    public void aVariableSpeedPoolBoxSkipsItsCalibrationThenIsLoRaPairedAndAddedToThePool() throws Exception {
        BleDevice box = newDevice(CtesWFBL.MTYPE_LRPB_VS_EU, "2A00A1B2C3D41A", "C0:FF:EE:00:00:1A");
        Activity wizard = pair(hub(), Product.ProductCategory.lrpb.getDisplayName(), box);
        step(wizard, R.string.yes);
        step(wizard, R.string.connect);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        // Ignore passes the calibration screen, so unlike the other pool box this one is fed no
        // reading.
        step(wizard, R.string.ignore);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        assertTrue(StartApp.texts(hub).contains(hub.getString(R.string.nextActionSetup)));
        assertTrue(added("2A00A1B2C3D41A"));
        assertEquals(relay(), box.parentSN);
    }
}
