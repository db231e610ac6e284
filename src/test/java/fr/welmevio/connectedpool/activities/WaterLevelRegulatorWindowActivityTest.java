/*
 * Builds a pool holding a new water level regulator directly in DataManager and opens the window
 * editor on it. It sets 08:00 to 12:00 and taps the option button. It then reads the first
 * start/end pair of program 0 from the device cache and expects the end cut to 11:00 and the
 * screen finishing. regulatorScreen is also used by WaterLevelRegulatorProgramActivityTest.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.custom_views.CustomTimePicker;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** A filling slot of the water level regulator: at most three hours. */
@RunWith(RobolectricTestRunner.class)
public class WaterLevelRegulatorWindowActivityTest {

    /** A pool holding a water level regulator, as the regulator's program screen has it. */
    static Intent regulatorScreen(Class<?> screen) {
        // The product is made from its manufacturer type and given its serial number by hand. The
        // intent then finds it by that serial and the pool by its remote identifier.
        Product regulator = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_LRNIV_EU);
        regulator.manufacturerData.setSN("3A00A1B2C3D458");
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-water");
        pool.addDevice(regulator);
        DataManager.getInstance().addConnectedPoolToList(pool);
        return new Intent(ApplicationProvider.getApplicationContext(), screen)
                .putExtra("connectedPool", "p-water").putExtra("deviceSerialNumber", "3A00A1B2C3D458").putExtra("programIndex", 0);
    }

    @Test
    public void aFourHourSlotIsCutToThreeHoursAndStored() throws Exception {
        Activity window = StartApp.open(regulatorScreen(WaterLevelRegulatorWindowActivity.class));
        ((CustomTimePicker) window.findViewById(R.id.startTimePicker)).setCurrentHour(8);
        ((CustomTimePicker) window.findViewById(R.id.endTimePicker)).setCurrentHour(12);
        window.findViewById(R.id.optionTextView).performClick();

        Product regulator = DataManager.getInstance().getDevice("3A00A1B2C3D458");
        // getTime writes its two results into the first cell of each array.
        int[] from = new int[1], to = new int[1];
        DataManager.getInstance().getDeviceCache(regulator).agriculturalData.mPrograms[0].mStartEnds[0].getTime(from, to);
        assertEquals(8 * 60, from[0]);
        // 11 * 60 = 660, the 08:00 start plus the three-hour cap, not the 12:00 chosen.
        assertEquals(11 * 60, to[0]);
        assertTrue(window.isFinishing());
    }
}
