/*
 * Drives the garden and irrigation screens under Robolectric with no cloud sign-in. Each
 * controller test registers a local irrigation controller in DataManager and opens its screen
 * through App.getControllerViewIntent. It then clicks a row or station and follows to the activity
 * that was started. The inter-output delay test edits the device cache after the screen is up and
 * depends on a program switch to redraw it. The last test checks only the garden model's clone.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Garden and watering screens, opened as their callers open them (garden mode is off in this build). */
@RunWith(RobolectricTestRunner.class)
public class GardenScreensTest {

    /**
     * The same serial number is set on the created product and passed in the deviceSerialNumber
     * extra, so the opened screen is tied to the product registered in module().
     */
    private static final String SN = "E600A1B2C3D430";
    private final Context context = ApplicationProvider.getApplicationContext();

    /** The irrigation controller's screen, as App.getControllerViewIntent opens it for type 230. */
    private ModuleActivity module() {
        // The product is created, given its serial number and added to the device list before the
        // intent is built, so a lookup by serial number from the screen can find it.
        Product p = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_LRIP_EU);
        p.manufacturerData.setSN(SN);
        DataManager.getInstance().addProductToDevicesList(p);
        Intent intent = App.getControllerViewIntent(context, p).putExtra("deviceSerialNumber", SN);
        return (ModuleActivity) StartApp.open(intent);
    }

    /**
     * Opens a fresh controller screen and triggers the irrigation list click at the given
     * position. It returns whatever StartApp.follow reports within 500 ms. For this controller,
     * the tests below use 0 for manual, 1 for programs and 2 for on/off.
     */
    private Activity row(int position) throws Exception {
        ModuleActivity module = module();
        module.handleIrrigationSectionListClick(position);
        return StartApp.follow(module, 500);
    }

    @Test
    public void onboardingStartsWithGardenCreation() throws Exception {
        Activity a = StartApp.follow(StartApp.open(new Intent(context, ConnectedGardenOnboardingActivity.class)), 300);
        assertTrue(StartApp.texts(a).contains("Garden creation."));
    }

    @Test
    public void equipmentListOpens() throws Exception {
        Activity a = StartApp.follow(StartApp.open(new Intent(context, ConnectedGardenEquipmentActivity.class)), 300);
        assertTrue(StartApp.texts(a).contains(a.getString(R.string.myEquipment)));
    }

    @Test
    public void irrigationControllerShowsItsRows() throws Exception {
        Activity a = StartApp.follow(module(), 300);
        assertTrue(StartApp.texts(a).contains("Manual command"));
    }

    @Test
    public void programRowOpensTheIrrigationPrograms() throws Exception {
        Activity a = row(1);
        assertEquals(ProgramActivity.class, a.getClass());
        assertTrue(StartApp.texts(a).contains("Program A"));
    }

    @Test
    public void programsShowTheSelectedProgramsInterOutputsDelay() throws Exception {
        Activity a = row(1);
        // 3725 s is written to program 1 only after the screen is open and still showing the other
        // program. The display therefore keeps 00h 00min 00s until program 1 is selected.
        DataManager.getInstance().getDeviceCache(DataManager.getInstance().getDevice(SN)).irrigationData.mPrograms[1].setTimeInterStation(3725);
        assertTrue(StartApp.texts(a).contains(a.getString(R.string.interOutputsDelay)));
        assertTrue(StartApp.texts(a).contains("00h 00min 00s"));

        // Selecting the radio tagged "1" switches to program 1. 3725 s = 3600 (1 h) + 120 (2 min)
        // + 5 s, hence 01h 02min 05s. The assert message prints every text on failure.
        a.findViewById(R.id.radioGroup).findViewWithTag("1").performClick();
        StartApp.follow(a, 300);
        assertTrue(StartApp.texts(a), StartApp.texts(a).contains("01h 02min 05s"));
    }

    @Test
    public void manualRowOpensTheManualCommands() throws Exception {
        assertEquals(ManualActivity.class, row(0).getClass());
    }

    @Test
    public void stationsOpenTheValves() throws Exception {
        ModuleActivity module = module();
        // onClickStation is called directly with a null view instead of tapping a button. The
        // started activity is then followed like a row click.
        module.onClickStation(null);
        Activity a = StartApp.follow(module, 500);
        assertEquals(ValvesActivity.class, a.getClass());
        assertTrue(StartApp.texts(a).contains("Station 1"));
    }

    @Test
    public void onOffRowOpensOnOff() throws Exception {
        // this controller is programmed by on/off (programmation type 1): its third row is on/off
        assertEquals(OnOffActivity.class, row(2).getClass());
    }

    @Test
    public void aClonedGardenKeepsItsPoolsAndModules() {
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-garden");
        // The pool and the controller are registered in DataManager before the garden refers to
        // them by remote identifier and serial number.
        DataManager.getInstance().addConnectedPoolToList(pool);
        DeviceScreens.device(CtesWFBL.MTYPE_LRIP_EU, SN, "Irrigation");
        ConnectedGarden garden = new ConnectedGarden();
        garden.getConnectedPoolRemoteIdentifiers().add("p-garden");
        garden.getProductsSerialNumbers().add(SN);

        // The clone must carry both identifier lists over with the same single entries as the
        // original.
        ConnectedGarden copy = garden.clone();

        assertEquals(Collections.singletonList("p-garden"), copy.getConnectedPoolRemoteIdentifiers());
        assertEquals(Collections.singletonList(SN), copy.getProductsSerialNumbers());
    }
}
