/*
 * Opens the electrolyzer alarms screen with two alarm labels passed as a JSON array string in the
 * alarms extra, and checks that both appear among its texts.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.StartApp;

/** The alarms of an electrolyzer, as the treatment output screens pass them. */
@RunWith(RobolectricTestRunner.class)
public class ElectrolyzerAlarmsActivityTest {

    @Test
    public void theAlarmsPassedAreListed() throws Exception {
        Activity alarms = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), ElectrolyzerAlarmsActivity.class)
                .putExtra("alarms", "[\"Low salt\",\"No water flow\"]")), 300);

        String shown = StartApp.texts(alarms);
        // The shown texts serve as the failure message, so a missing alarm can be seen beside what
        // was listed.
        assertTrue(shown, shown.contains("Low salt") && shown.contains("No water flow"));
    }
}
