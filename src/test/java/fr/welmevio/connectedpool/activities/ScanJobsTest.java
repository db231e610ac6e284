/*
 * Tests the jobs that begin on the QR capture screen, with the back camera, code reader, preview
 * surface and Play services replaced by stub shadows. Each test grants the camera permission and
 * opens the scan screen, either through a hub tile or by starting BarcodeCaptureActivity with the
 * hub's extras. It then holds a code up to the stub camera and follows the app until the expected
 * activity is in front. Results are read from the cloud stub's snapshot (modules, user, pool),
 * from DataManager's devices, or from the wizard's device. scan and await poll against a
 * wall-clock deadline and advance the app with StartApp.follow on each round.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import blestub.BleDevice;
import camerastub.BackCamera;
import camerastub.CodeReader;
import camerastub.PlayServices;
import camerastub.PreviewSurface;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.MetaData;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The jobs that start by scanning a device's code: the code is held up to the camera of the QR screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", shadows = {BackCamera.class, CodeReader.class, PreviewSurface.class, PlayServices.class})
public class ScanJobsTest extends Wizard {

    /** The user has let the app use the camera (in the phone's settings). */
    private static void allowCamera() {
        // Granted on the application's shadow, so later CAMERA checks in this run find it held.
        Shadows.shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The code held up to the QR screen's camera; returns the screen reached once the app has read it. */
    private static Activity scan(Activity scanScreen, String code, Class<? extends Activity> until) throws Exception {
        // A code is only held up to a screen that isn't asking for Play services.
        assertFalse(asksForPlayServices(scanScreen));
        BackCamera.holdUp(code);
        Activity screen = scanScreen;
        // The 20 s deadline is wall-clock time. Each round advances the app by 200 ms, and the
        // loop stops at the first screen of type until. On a timeout the front screen is returned
        // as it is, so callers assert its class.
        long end = System.currentTimeMillis() + 20000;
        while (!until.isInstance(screen) && System.currentTimeMillis() < end) {
            screen = StartApp.follow(screen, 200);
        }
        return screen;
    }

    /** Runs the app's clock until the condition holds, at most waitMs, the camera filming meanwhile. */
    private static void await(java.util.function.BooleanSupplier condition, long waitMs, Activity screen) throws Exception {
        // Same polling as scan, in 100 ms rounds; a timeout returns silently and the caller's own
        // assertion fails.
        long end = System.currentTimeMillis() + waitMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The returned screen is dropped, so every round follows from the same scan screen.
            StartApp.follow(screen, 100);
        }
    }

    /** The QR screen of this category, opened as the add-equipment hub opens it. */
    private static Activity scanScreen(Activity hub, Product.ProductCategory category) throws Exception {
        allowCamera();
        // Started for HELP_QR_ACTIVITY with fromInstallation, the category and the current pool
        // controller's serial; follow then returns the screen in front after 1000 ms.
        hub.startActivityForResult(new Intent(hub, BarcodeCaptureActivity.class).putExtra("fromInstallation", true).putExtra("productCategory", category)
                .putExtra("deviceSerialNumber", App.getInstance().getCurrentConnectedPool().getPoolController().manufacturerData.getSN()), BarcodeCaptureActivity.HELP_QR_ACTIVITY);
        return StartApp.follow(hub, 1000);
    }

    // Returns the first module in the cloud snapshot whose metadata has this field with exactly
    // this value. Modules without metadata or without the field are skipped, and it returns null
    // when none matches.
    private JsonObject module(String field, String value) {
        for (JsonElement m : cloud.api().snapshot().getAsJsonArray("modules")) {
            JsonObject metadata = m.getAsJsonObject().getAsJsonObject("metadata");
            if (metadata != null && metadata.has(field) && value.equals(metadata.get(field).getAsString())) {
                return m.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void aWifiHeatPumpScannedFromTheHubIsAddedToTheUserAndThePoolThenSetUpOnWifi() throws Exception {
        allowCamera();
        Activity hub = hub();
        DeviceScreens.tap(hub, hub.getString(R.string.polytropicHeatPump));
        Activity scanScreen = StartApp.follow(hub, 1000);

        // A link code whose last segment is lower-case hp7-2026-00412; the module is then looked
        // up as upper-case HP7-2026-00412.
        Activity wifi = scan(scanScreen, "https://qr.device-vendor-portal.example/hp7-2026-00412", StepByStepPolytropicHeatPumpSetupActivity.class);

        assertEquals(StepByStepPolytropicHeatPumpSetupActivity.class, wifi.getClass());
        JsonObject heatPump = module("polytropicIdentifier", "HP7-2026-00412");
        assertNotNull(heatPump);
        JsonObject state = cloud.api().snapshot();
        // The heat pump's id is searched as a substring in the JSON text of the first user's
        // modules array, and likewise in the pool's below.
        assertTrue(state.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("modules").toString().contains(heatPump.get("id").getAsString()));
        assertTrue(pool(state, "p-demo").getAsJsonArray("modules").toString().contains(heatPump.get("id").getAsString()));
    }

    @Test
    public void aHeatPumpNotOnWifiIsAddedToTheUserAndThePoolThenShownInTheEquipmentList() throws Exception {
        allowCamera();
        Activity hub = hub();
        DeviceScreens.tap(hub, hub.getString(R.string.polytropicHeatPump));
        Activity scanScreen = StartApp.follow(hub, 1000);

        // The same kind of link with another identifier; this one is expected to end on the
        // equipment list rather than the Wi-Fi set-up.
        Activity list = scan(scanScreen, "https://qr.device-vendor-portal.example/hp7-2026-00977", ConnectedGardenEquipmentActivity.class);

        assertEquals(ConnectedGardenEquipmentActivity.class, list.getClass());
        JsonObject heatPump = module("polytropicIdentifier", "HP7-2026-00977");
        assertNotNull(heatPump);
        assertTrue(pool(cloud.api().snapshot(), "p-demo").getAsJsonArray("modules").toString().contains(heatPump.get("id").getAsString()));
        // The equipment list shows the heat pump under its "my polytropic heat pump" label.
        assertTrue(StartApp.texts(list).contains(list.getString(R.string.myPolytropicHeatPump)));
    }

    @Test
    public void aTwoWireControllersAddressCodeOpensItsWizardWhichAddsItToThePool() throws Exception {
        // No hub tile for this category: the scan screen is opened directly with the two-wire
        // controller category.
        Activity scanScreen = scanScreen(hub(), Product.ProductCategory.twoWirePowerMonitoringController);

        // The colons are dropped and the hex upper-cased, so a1:b2:c3:d4:e5:f6 is later found as
        // address A1B2C3D4E5F6.
        Activity wizard = scan(scanScreen, "a1:b2:c3:d4:e5:f6", StepByStepTwoWirePowerMonitoringSetupActivity.class);

        assertEquals(StepByStepTwoWirePowerMonitoringSetupActivity.class, wizard.getClass());
        // Choosing under14kW by its toString text stores it on the current pool and leads to
        // StartSetupActivity.
        Activity end = step(wizard, ConnectedPool.HeatPumpCategory.under14kW.toString());
        ConnectedPool pool = App.getInstance().getCurrentConnectedPool();
        assertEquals(ConnectedPool.HeatPumpCategory.under14kW, pool.getHeatPumpCategory());
        assertEquals(StartSetupActivity.class, end.getClass());
        // the address code makes its serial number: type, IPX type 6, then the address
        assertTrue(DataManager.getInstance().getDeviceWithAddress("A1B2C3D4E5F6").manufacturerData.getSN().endsWith("00060105A1B2C3D4E5F60001"));
    }

    @Test
    public void aCodeThatIsNoTwoWireAddressIsRefused() throws Exception {
        Activity scanScreen = scanScreen(hub(), Product.ProductCategory.twoWirePowerMonitoringController);

        // Only three octets, so not a full address; held up without scan because no screen change
        // is expected.
        BackCamera.holdUp("a1:b2:c3");
        String wrong = scanScreen.getString(R.string.theQRCodeScannedIsWrong);
        // The null check covers the first polls, before any dialog exists; waits up to 20 s for
        // the wrong-code text.
        await(() -> ShadowDialog.getLatestDialog() != null && StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(wrong), 20000, scanScreen);

        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(wrong));
        // The refusal leaves the scan screen in front.
        assertEquals(scanScreen, StartApp.frontScreen());
        // No device was made from the partial address A1B2C3.
        assertNull(DataManager.getInstance().getDeviceWithAddress("A1B2C3"));
    }

    /** A connected control panel's code, as JSON or as a link, leads to the controller wizard of the board it names. */
    private Activity controlPanel(String code, int type, String serialNumber, String mac) throws Exception {
        // The board is made in the BLE stub first, but put nearby only once the scan screen is
        // open, just before its code is held up.
        BleDevice board = newDevice(type, serialNumber, mac);
        allowCamera();
        Activity hub = hub();
        // The hub's tile is found by the distribution board category's display name.
        DeviceScreens.tap(hub, Product.ProductCategory.distributionBoard.getDisplayName());
        Activity scanScreen = StartApp.follow(hub, 1000);
        nearby(board.serial, board.mac);
        return scan(scanScreen, code, StepByStepControllerSetupActivity.class);
    }

    @Test
    public void aControlPanelsJsonCodeOpensTheControllerWizardForItsBoard() throws Exception {
        // JSON form: type 3, the board's serial and boardKind "18U", expected to end as
        // BoardKind.eighteenU.
        Activity wizard = controlPanel("{\"type\":3,\"serialNumber\":\"4900A1B2C3D43101\",\"boardKind\":\"18U\"}", CtesWFBL.MTYPE_LRPC_VS2_EU, "4900A1B2C3D43101", "C0:FF:EE:00:00:31");

        assertEquals(StepByStepControllerSetupActivity.class, wizard.getClass());
        // The wizard's device is the board product it was opened for.
        Product board = ((BaseActivity) wizard).device;
        assertEquals("4900A1B2C3D43101", board.manufacturerData.getSN());
        assertTrue(board.metadata.isDistributionBoard());
        assertEquals(MetaData.BoardKind.eighteenU, board.metadata.getBoardKind());
    }

    @Test
    public void aControlPanelsLinkCodeOpensTheControllerWizardForItsBoard() throws Exception {
        // Link form with the same fields as query parameters; here boardKind=12U is expected as
        // BoardKind.twelveUPC.
        Activity wizard = controlPanel("https://boards.example.org/qr?type=3&serialNumber=1700A1B2C3D43201&boardKind=12U", CtesWFBL.MTYPE_BLPC, "1700A1B2C3D43201", "C0:FF:EE:00:00:32");

        assertEquals(StepByStepControllerSetupActivity.class, wizard.getClass());
        Product board = ((BaseActivity) wizard).device;
        assertEquals("1700A1B2C3D43201", board.manufacturerData.getSN());
        assertEquals(MetaData.BoardKind.twelveUPC, board.metadata.getBoardKind());
    }
}
