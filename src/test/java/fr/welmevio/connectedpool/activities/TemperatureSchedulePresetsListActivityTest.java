package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.fragments.MergedPoolFragmentTest;

/** Adding a temperature schedule: the presets come from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureSchedulePresetsListActivityTest extends CloudTest {

    @Test
    public void theCloudsPresetIsListedAndOpensTheScheduleEditor() throws Exception {
        Activity main = signIn();
        Activity list = StartApp.follow(PoolProgramActivityTest.openFrom(main, new Intent(main, TemperatureSchedulePresetsListActivity.class)
                .putExtra("programIndex", 0).putExtra("scheduleIndex", 0)), 1500);
        assertTrue(StartApp.texts(list).contains("Evening filtration"));

        // clickRow only taps the row; follow is what reaches the editor the tap starts.
        Activity editor = StartApp.follow(MergedPoolFragmentTest.clickRow(list, "Evening filtration"), 1000);
        assertEquals(TemperatureScheduleActivity.class, editor.getClass());
        assertTrue(StartApp.texts(editor).contains("Evening filtration"));
    }
}
