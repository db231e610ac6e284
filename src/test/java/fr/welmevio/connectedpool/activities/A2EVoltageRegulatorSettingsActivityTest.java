/*
 * Opens the regulator's settings on the pool seeded by
 * A2EVoltageRegulatorActivityTest.regulatorInPool, with the same pool and serial extras, and
 * checks that the pump speed row, shown as "75 %" from the stored speed, starts the picker.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.fragments.MergedPoolFragmentTest;

/** The voltage regulator's settings: the pump speed shown opens its picker. */
@RunWith(RobolectricTestRunner.class)
public class A2EVoltageRegulatorSettingsActivityTest {

    @Test
    public void thePumpSpeedIsShownAndOpensThePicker() throws Exception {
        A2EVoltageRegulatorActivityTest.regulatorInPool();
        Activity settings = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), A2EVoltageRegulatorSettingsActivity.class)
                .putExtra("connectedPool", "p-a2e").putExtra("voltageRegulatorSerialNumber", "FD00A1B2C3D403")), 300);

        // The row is found by the text it shows; follow then gives the activity the tap started.
        Activity picker = StartApp.follow(MergedPoolFragmentTest.clickRow(settings, "75 %"), 1000);
        assertEquals(PickerActivity.class, picker.getClass());
    }
}
