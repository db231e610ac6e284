package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The filtration program of the pool controller. */
@RunWith(RobolectricTestRunner.class)
public class PoolProgramActivityTest extends CloudTest {

    @Test
    public void choosingAutoSetsTheProgramMode() throws Exception {
        Activity main = signIn();
        Activity program = openFrom(main, new Intent(main, PoolProgramActivity.class).putExtra("programIndex", 0));
        program.findViewById(R.id.autoRadioButton).performClick();
        StartApp.follow(program, 500);

        PoolProgramming.PoolProgram cached = DataManager.getInstance().getDeviceCache(
                DataManager.getInstance().getConnectedPoolsList().get(0).getPoolController()).poolProgramming.mPrograms[0];
        assertEquals(PoolProgramming.PoolProgram.PoolProgramMode.auto, cached.mode);
    }

    /** Starts the screen as the app's screens do (their startActivity adds the pool and device) and returns it. */
    public static Activity openFrom(Activity from, Intent intent) throws InterruptedException {
        from.startActivity(intent);
        return StartApp.follow(from, 1000);
    }
}
