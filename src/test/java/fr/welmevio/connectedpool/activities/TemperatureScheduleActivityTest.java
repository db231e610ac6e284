/*
 * Signs the demo user in, opens the temperature schedule editor over the pool program screen with
 * a preset passed as JSON, and taps the option button to add it. It then reads program 0 of the
 * first pool's controller from DataManager's device cache. It checks that exactly one schedule is
 * set, that the schedule carries the preset's name, and that the editor started
 * PoolProgramActivity next.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

/** One temperature schedule of the filtration program, created from a preset. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureScheduleActivityTest extends CloudTest {

    /**
     * Only the preset's name is asserted; its other fields go into the editor through the
     * selectedPreset extra unchecked.
     */
    private static final String PRESET = "{\"id\":\"ts-evening\",\"name\":\"Evening filtration\",\"days\":127,\"indexes\":[0,1],"
            + "\"thresholds\":[[{\"start\":1080,\"end\":1200}],[{\"start\":1080,\"end\":1320}]]}";

    @Test
    public void doneAddsTheScheduleToTheProgramAndReturnsToIt() throws Exception {
        Activity main = signIn();
        Activity editor = PoolProgramActivityTest.openFrom(main, new Intent(main, TemperatureScheduleActivity.class)
                .putExtra("programIndex", 0).putExtra("scheduleIndex", 0).putExtra("selectedPreset", PRESET));
        editor.findViewById(R.id.optionTextView).performClick();

        // The program is read from the local device cache right after the tap, so this checks what
        // the editor wrote there.
        PoolProgramming.PoolProgram program = DataManager.getInstance().getDeviceCache(
                DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController()).poolProgramming.mPrograms[0];
        assertEquals(1, program.getNumberOfSettedSchedules());
        assertEquals("Evening filtration", program.temperatureSchedules[0].name);
        assertEquals(PoolProgramActivity.class.getName(), Shadows.shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }
}
