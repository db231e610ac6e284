/*
 * Opens the add-equipment screen, the pairing help and QR code screens, and the step-by-step
 * set-up wizards under Robolectric, using devices made locally in DataManager. For each screen it
 * checks what is shown first, what a tap on an answer changes, and which activity is started next.
 * device() creates a product with a fresh serial number and adds it to the test's single pool,
 * which is made on first use. wizard() opens a screen with the extras its callers pass, including
 * that pool's identifier. Views are found by their visible text, and shown() and tap() drain the
 * main looper so each read sees the screen after its last step.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import camerastub.PlayServices;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Add equipment and the step-by-step set-up wizards, as far as they go without a device nearby. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class SetupWizardsTest {

    /**
     * Application context, used both to build the intents and to resolve the expected strings.
     */
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * JUnit makes a new instance for each test, so this is null at the start of every test until
     * device() creates it.
     */
    private ConnectedPool pool;
    /**
     * Static, so the counter keeps rising across the tests of this class in one run. Serial
     * numbers stay distinct even when DataManager keeps products from an earlier test.
     */
    private static int serial;

    /** A module of the user's pool, found by its serial number as the app's screens find it. */
    private Product device(int type, int ipxType) {
        // ipxType is 0 for modules that are not IPX.
        Product device = DataManager.getInstance().createProductWithManufacturerType(type, ipxType);
        // The serial number reads "SN", then the type, "-", the IPX type, "-" and the counter. The
        // first call with ipxType 0 gives SN<type>-0-1.
        device.manufacturerData.setSN("SN" + type + "-" + ipxType + "-" + (++serial));
        // Registered in the devices list, which the screens search by the serial number in their
        // intent.
        DataManager.getInstance().addProductToDevicesList(device);
        // Only the first device of a test creates the pool, with identifier "p-test". Every later
        // device joins that same pool.
        if (pool == null) {
            pool = new ConnectedPool();
            pool.setRemoteIdentifier("p-test");
            pool.setName("Test pool");
            DataManager.getInstance().addConnectedPoolToList(pool);
        }
        pool.addDevice(device);
        return device;
    }

    /** The intent its callers (help screen, QR code screen) start the wizard with. */
    private Activity wizard(Class<? extends Activity> type, Product device, boolean fromInstallation) {
        Intent intent = new Intent(context, type)
                .putExtra("fromInstallation", fromInstallation)
                .putExtra("deviceSerialNumber", device.manufacturerData.getSN());
        // connectedPool is left out when no device() call has made a pool yet.
        if (pool != null) intent.putExtra("connectedPool", pool.getRemoteIdentifier());
        return open(intent);
    }

    private static Activity open(Intent intent) {
        Activity activity = StartApp.open(intent);
        // Drains the looper so work posted while the activity starts has run before the test reads
        // or taps.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String shown(Activity activity) {
        // Draining first makes the texts reflect the effects of the last click.
        ShadowLooper.idleMainLooper();
        return StartApp.texts(activity);
    }

    /** Clicks the shown view with this text (an answer row or the step's button). */
    private static void tap(Activity activity, String text) {
        // Same lookup as find(): the first visible TextView whose text equals this string. The
        // failure message lists the current screen's texts.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + shown(activity));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        // Clicks the label or, by the loop above, its nearest ancestor with a click listener.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first, and a view that is not VISIBLE hides its whole subtree from the search.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String text(int id, Object... args) {
        // Formats the resource with args, so expected texts match the ones the screens build with
        // the same arguments.
        return context.getString(id, args);
    }

    @Test
    public void addingARelayOpensItsPairingHelp() {
        Activity setup = open(new Intent(context, StartSetupActivity.class).putExtra("fromInstallation", true));
        // The first question is about adding a relay, with "LR-MB" filled into the string.
        assertTrue(shown(setup).contains(text(R.string.addRelayX, "LR-MB")));

        tap(setup, text(R.string.yes));

        // Robolectric records started activities, and this returns the one the "yes" tap started.
        Intent help = Shadows.shadowOf(setup).getNextStartedActivity();
        assertEquals(HelpBlActivity.class.getName(), help.getComponent().getClassName());
        // The relay types must reach the help screen in this order under the app's types extra.
        assertEquals(Arrays.asList(CtesWFBL.MTYPE_LRBSTCOMPACT_EU, CtesWFBL.MTYPE_LRMB_10_EU, CtesWFBL.MTYPE_LRMB_30_EU), help.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
    }

    @Test
    public void pairingHelpExplainsTheRelaysSetup() {
        // Passed the same extras the set-up screen sends, so the help screen opens as it does
        // after that tap.
        Activity help = open(new Intent(context, HelpBlActivity.class).putExtra("fromInstallation", true)
                .putIntegerArrayListExtra("fr.welmevio.connectedpool.types", new java.util.ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRBSTCOMPACT_EU, CtesWFBL.MTYPE_LRMB_10_EU, CtesWFBL.MTYPE_LRMB_30_EU))));
        String screen = shown(help);
        assertTrue(screen.contains(text(R.string.startUp)));
        assertTrue(screen.contains(text(R.string.relayGuide1)));
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void qrCodeScreenOffersTheManualPairingOfItsCategory() {
        Activity scan = open(new Intent(context, BarcodeCaptureActivity.class).putExtra("fromInstallation", true)
                .putExtra("productCategory", Product.ProductCategory.poolEdge));
        assertTrue(shown(scan).contains(text(R.string.placeAQRCodeInTheViewfinder)));
        // With the PlayServices shadow installed, the scan screen must not ask for the services.
        assertFalse(Wizard.asksForPlayServices(scan));

        scan.findViewById(R.id.manualButton).performClick();

        Intent help = Shadows.shadowOf(scan).getNextStartedActivity();
        assertEquals(HelpBlActivity.class.getName(), help.getComponent().getClassName());
        // The manual button passes on the types of the category the scan screen was opened for.
        assertEquals(Product.ProductCategory.poolEdge.getTypes(), help.getIntegerArrayListExtra("fr.welmevio.connectedpool.types"));
        // The scan screen closes itself after handing over to the help screen.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void lightingWizardAsksForTheEquipmentThenTheModulesProximity() {
        Activity wizard = wizard(StepByStepLightingControllerSetupActivity.class, device(CtesWFBL.MTYPE_LROL_EU, 0), true);
        assertTrue(shown(wizard).contains(text(R.string.didYouConnectAllTheEquipmentToYourOPilot)));
        // Answering yes about the equipment moves the wizard to the step that asks to keep the
        // phone near the module.
        tap(wizard, text(R.string.yes));
        assertTrue(shown(wizard).contains(text(R.string.keepYourDeviceCloseToTheOPilot)));
    }

    @Test
    public void twoWireWizardKeepsTheHeatPumpCategoryAndGoesBackToAddingEquipment() {
        Activity wizard = wizard(StepByStepTwoWirePowerMonitoringSetupActivity.class, device(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_2WIRE_LOWI), true);
        assertTrue(shown(wizard).contains(text(R.string.heatPump)));

        // The answer row is found by the enum constant's toString() text.
        tap(wizard, ConnectedPool.HeatPumpCategory.under14kW.toString());

        // The choice is written onto the pool object this test created and registered.
        assertEquals(ConnectedPool.HeatPumpCategory.under14kW, pool.getHeatPumpCategory());
        assertEquals(StartSetupActivity.class.getName(), Shadows.shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emecBoardWizardAsksToPlugTheSensorFirst() {
        Product board = device(CtesWFBL.MTYPE_LRMS_RS485_US, 0);
        // The EMEC board flag is set before the wizard opens, because the wizard reads the product
        // when it starts.
        board.metadata.setEmecBoard(true);
        Activity wizard = wizard(StepByStepEmecBoardSetupActivity.class, board, true);
        assertTrue(shown(wizard).contains(text(R.string.didYouConnectTheSensorToYourModule)));
        // Answering no keeps the user on a message to plug the equipment in first.
        tap(wizard, text(R.string.no));
        assertTrue(shown(wizard).contains(text(R.string.plugYourEquipmentBeforeResumingSetup)));
    }

    @Test
    public void poolEdgeWizardAsksToPlugTheSensorFirst() {
        Product edge = device(CtesWFBL.MTYPE_LRMS_RS485_EU, 0);
        // Same flow as the EMEC board case, with the pool edge flag instead.
        edge.metadata.setPoolEdge(true);
        Activity wizard = wizard(StepByStepPRCT2121SetupActivity.class, edge, true);
        assertTrue(shown(wizard).contains(text(R.string.didYouConnectTheSensorToYourModule)));
        tap(wizard, text(R.string.no));
        assertTrue(shown(wizard).contains(text(R.string.plugYourEquipmentBeforeResumingSetup)));
    }

    @Test
    public void genericWizardWaitsForTheModuleOverBluetooth() {
        Activity wizard = wizard(StepByStepGenericSetupActivity.class, device(CtesWFBL.MTYPE_LRIS_EU, 0), true);
        assertTrue(shown(wizard).contains(text(R.string.keepPhoneCloseToModule)));
        // The step's button stays disabled while the module is awaited.
        assertFalse(wizard.findViewById(R.id.button).isEnabled());
    }

    @Test
    public void backIntoOperationGoesOnToTheAnalyzersCalibration() {
        Product analyzer = device(CtesWFBL.MTYPE_LRPG_EU, 0);
        // Marked wintered, the state this wizard brings a module back from.
        analyzer.generalData.setWintered(true);
        Activity wizard = wizard(StepByStepBackIntoOperationActivity.class, analyzer, false);
        assertTrue(shown(wizard).contains(text(R.string.putBackIntoOperation)));

        tap(wizard, text(R.string.yes));

        Intent calibration = Shadows.shadowOf(wizard).getNextStartedActivity();
        assertEquals(StepByStepPoolGuardSetupActivity.class.getName(), calibration.getComponent().getClassName());
        // The calibration wizard is told it runs as part of going back into operation.
        assertTrue(calibration.getBooleanExtra("backIntoOperation", false));
    }

    @Test
    public void controllerSetupOpensTheOutputsEditor() {
        Activity setup = wizard(ControllerSetupActivity.class, device(CtesWFBL.MTYPE_LRPC_EU, 0), false);

        // Taps the row labelled "Filtering", a literal rather than a string resource.
        tap(setup, "Filtering");

        Intent editor = Shadows.shadowOf(setup).getNextStartedActivity();
        assertEquals(OutputSetupActivity.class.getName(), editor.getComponent().getClassName());
        // The default -1 tells a missing extra apart from the first program, index 0.
        assertEquals(0, editor.getIntExtra("programIndex", -1));
    }

    @Test
    public void anOutputIsRenamedOnItsSetupScreen() {
        // Made through device() so the controller sits in the test's pool.
        Product controller = device(CtesWFBL.MTYPE_LRPC_EU, 0);
        // as the controller's set-up screen opens it for its first output
        Activity output = open(new Intent(context, OutputSetupActivity.class)
                .putExtra("deviceSerialNumber", controller.manufacturerData.getSN()).putExtra("programIndex", 0));

        // Opens the name dialog, which answer() then fills in and confirms.
        tap(output, text(R.string.name));
        answer("Main pump");

        assertTrue(shown(output).contains("Main pump"));
    }

    @Test
    public void anInputIsRenamedOnItsSetupScreen() {
        Product analyzer = device(CtesWFBL.MTYPE_LRPG_EU, 0);
        // inputIndex 1 selects the analyzer's second input.
        Activity input = open(new Intent(context, InputSetupActivity.class)
                .putExtra("deviceSerialNumber", analyzer.manufacturerData.getSN()).putExtra("inputIndex", 1));

        tap(input, text(R.string.name));
        answer("Skimmer probe");

        // The screen must show the new name once the dialog is confirmed.
        assertTrue(shown(input).contains("Skimmer probe"));
    }

    /** Types the value into the open dialog's field and presses OK. */
    private static void answer(String value) {
        // Reads the field of the latest dialog, so it must run right after the tap that opened the
        // dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void heatPumpWizardLooksForTheHeatPump() {
        Product heatPump = device(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP);
        // The gateway's Bluetooth name is what the title formats in, giving "HP-01" in the
        // expected text.
        heatPump.ipxData.setGatewayBluetoothName("HP-01");
        Activity wizard = wizard(StepByStepPolytropicHeatPumpSetupActivity.class, heatPump, true);
        String screen = shown(wizard);
        assertTrue(screen.contains(text(R.string.titleConnectHeatPump, "HP-01")));
        assertTrue(screen.contains(text(R.string.tryingToFindHeatPump)));
    }

    @Test
    public void heatPumpWifiSetupCanBeLeftForTheMainScreen() {
        Activity wizard = wizard(PolytropicHeatPumpWifiSetupActivity.class, device(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP), true);
        assertTrue(shown(wizard).contains(text(R.string.SelectWiFi)));
        // "Ignore" is a literal label. Leaving starts the main screen and finishes this one.
        tap(wizard, "Ignore");
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void switchToLoRaAsksToConfirmAnIrreversibleOperation() {
        Activity wizard = wizard(StepByStepSwitchLoRaWANToLoRaActivity.class, device(CtesWFBL.MTYPE_LRIP_WAN, 0), false);
        assertTrue(shown(wizard).contains(text(R.string.switchLoRaWANToLoRaDescription)));
        // Moving past the description brings up the confirmation for an irreversible operation.
        tap(wizard, text(R.string.next));
        assertTrue(shown(wizard).contains(text(R.string.thisOperationIsIrreversibleAreYouSureYouWantToStartTheOperation)));
    }

    @Test
    public void cleaningThresholdCalibrationGoesOnToTheRegulatorsProximity() {
        Product analyzer = device(CtesWFBL.MTYPE_LRPR_EU, 0);
        // Built by hand because this wizard also needs inputIndex. pool is set here because
        // device() ran just before.
        Activity wizard = open(new Intent(context, StepByStepCleaningThresholdCalibrationActivity.class)
                .putExtra("inputIndex", 0).putExtra("fromInstallation", false)
                .putExtra("deviceSerialNumber", analyzer.manufacturerData.getSN()).putExtra("connectedPool", pool.getRemoteIdentifier()));
        assertTrue(shown(wizard).contains(text(R.string.weAreGoingToDetermineTheCleaningThresholdOfYourFilter)));
        tap(wizard, text(R.string.next));
        // After the first step, the wizard asks to keep the phone near the plug-in module.
        assertTrue(shown(wizard).contains(text(R.string.keepSmartphoneOrTabletCloseToPlugInEcoR)));
    }
}
