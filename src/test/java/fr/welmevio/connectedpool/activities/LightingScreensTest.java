/*
 * Opens each lighting screen without a cloud. A product of the needed manufacturer type is
 * created, given a serial number and registered in DataManager. The screen is then started with
 * that serial number and program index 0, and followed briefly. Most tests check that the screen
 * stays open or shows expected texts. One walks from a relay line's Program button to its slot
 * screen. Another runs the window screen under a locale whose week starts on Saturday and restores
 * the default locale afterwards.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.models.RelayLine;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Lighting: the lighting tab, a lighting line's program, window and manual commands, colour change, the relay line screens. */
@RunWith(RobolectricTestRunner.class)
public class LightingScreensTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /**
     * Returns the registered product so a test can adjust its data, such as a line's mode, before
     * opening a screen. Each test passes its own serial number.
     */
    private static Product device(int type, String sn) {
        Product p = DataManager.getInstance().createProductWithManufacturerType(type);
        p.manufacturerData.setSN(sn);
        DataManager.getInstance().addProductToDevicesList(p);
        return p;
    }

    /**
     * Every screen here gets the serial number and programIndex 0. The window screen also needs a
     * windowIndex extra, which its tests add.
     */
    private Intent screen(Class<?> type, String sn) {
        return new Intent(context, type).putExtra("deviceSerialNumber", sn).putExtra("programIndex", 0);
    }

    @Test
    public void lightingProgramShowsTheLineModes() throws Exception {
        device(CtesWFBL.MTYPE_LROL_EU, "4700A1B2C3D471");
        Activity a = StartApp.follow(StartApp.open(screen(LightingProgramActivity.class, "4700A1B2C3D471")), 300);
        // Checking isFinishing catches a screen that closes itself on opening.
        assertFalse(a.isFinishing());
        String texts = StartApp.texts(a);
        // The texts are passed as the assert message, so a failure shows what the screen did
        // display.
        assertTrue(texts, texts.contains("ON") && texts.contains("OFF") && texts.contains("AUTO"));
    }

    @Test
    public void lightingWindowShowsStartAndEnd() throws Exception {
        device(CtesWFBL.MTYPE_LROL_EU, "4700A1B2C3D472");
        Activity a = StartApp.follow(StartApp.open(screen(LightingProgramWindowActivity.class, "4700A1B2C3D472").putExtra("windowIndex", 0)), 300);
        assertTrue(StartApp.texts(a).contains("Time slot 1"));
    }

    @Test
    public void lightingManualCommandsShowTheForcedOnChoice() throws Exception {
        device(CtesWFBL.MTYPE_LROL_EU, "4700A1B2C3D473");
        Activity a = StartApp.follow(StartApp.open(screen(LightingManualCommandsActivity.class, "4700A1B2C3D473")), 300);
        assertTrue(StartApp.texts(a).contains("Forced on"));
    }

    @Test
    public void colourChangeOpensForAPoolController() throws Exception {
        // The colour change screen is opened for a pool controller type rather than the lighting
        // module.
        device(CtesWFBL.MTYPE_LRPC_VS_EU, "3000A1B2C3D448");
        Activity a = StartApp.follow(StartApp.open(screen(ColorChangeActivity.class, "3000A1B2C3D448")), 300);
        assertFalse(a.isFinishing());
    }

    @Test
    public void programOnARelayLineLeadsToItsSlot() throws Exception {
        // the first line runs on its program (auto), as the device reports it: its Program button is on
        device(CtesWFBL.MTYPE_LROL_EU, "4700A1B2C3D474").lightingData.mLines[0].setMode(RelayLine.LightingMode.auto);
        Activity light = StartApp.open(screen(LightActivity.class, "4700A1B2C3D474"));
        // Laid out so the ListView has child rows to read the Program button from.
        DeviceScreens.layout(light);
        ListView lines = light.findViewById(R.id.section1);
        View program = lines.getChildAt(0).findViewById(R.id.programButton);
        assertTrue(program.isEnabled());
        program.performClick();
        Activity wire = StartApp.follow(light, 500);
        assertEquals(WireActivity.class, wire.getClass());
        ListView slots = wire.findViewById(R.id.slotListView);
        // The row view passed to the click is built from the adapter for position 0, instead of
        // taken from the list's children.
        slots.performItemClick(slots.getAdapter().getView(0, null, slots), 0, 0);
        Activity slot = StartApp.follow(wire, 500);
        assertEquals(SlotActivity.class, slot.getClass());
        assertTrue(StartApp.texts(slot).contains("Schedule"));
    }

    @Test
    public void aNewWindowIsCheckedOnEveryDayOfASaturdayFirstWeek() throws Exception {
        // The default locale is saved first because Locale.setDefault changes it for the whole
        // JVM. The finally block puts it back so later tests keep their own locale.
        Locale before = Locale.getDefault();
        // in Egypt the week starts on Saturday
        Locale.setDefault(Locale.forLanguageTag("en-EG"));
        try {
            device(CtesWFBL.MTYPE_LROL_EU, "4700A1B2C3D475");
            Activity a = StartApp.follow(StartApp.open(screen(LightingProgramWindowActivity.class, "4700A1B2C3D475").putExtra("windowIndex", 0)), 300);
            DeviceScreens.layout(a);
            // a new window is on every day
            for (String day : Arrays.asList("Saturday", "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday")) {
                // Finds each day's text in Saturday-first order and climbs to its container
                // ancestor. It then checks that the alert image in that row is visible, for all
                // seven days.
                View row = DeviceScreens.find(a.getWindow().getDecorView(), day);
                assertNotNull(day, row);
                while (row.getId() != R.id.container) {
                    row = (View) row.getParent();
                }
                assertEquals(day, View.VISIBLE, row.findViewById(R.id.alertImageView).getVisibility());
            }
        } finally {
            Locale.setDefault(before);
        }
    }
}
