package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.PoolProgramming;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * Manual commands of the pool controller when it is near (Product.getPrefferedRequester picks
 * Bluetooth): a pause of the filtration, a backwash, then back to its programs, each in the
 * device's state and, read back from it, on the app's program.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualCommandsOverBleTest extends BleTest {

    /** The controller offline to the cloud (on line, its commands would go through the cloud's relay). */
    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        seedModule(seed, "m-controller").put("isOnline", false);
    }

    @Test
    public void aPauseThenABackwashThenStoppingReachTheController() throws Exception {
        Activity main = signIn();
        Product product = nearby("1500A1B2C3D401", "C0:FF:EE:00:00:01");
        BleDevice controller = ble.device("1500A1B2C3D401");

        // as the pool program screen opens them for the filtration (program 0)
        main.startActivity(new Intent(main, ManualPauseActivity.class).putExtra("programIndex", 0));
        Activity pause = reach(main, ManualPauseActivity.class, 2000);
        ((NumberPicker) pause.findViewById(R.id.picker)).setValue(3);
        pause.findViewById(R.id.sendButton).performClick();
        await(() -> product.poolProgramming.mPrograms[0].pauseDays == 3, 5000);
        assertEquals(3, controller.outputState(0).getInt("pause"));
        assertEquals(3, product.poolProgramming.mPrograms[0].pauseDays);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        back(pause, main);

        main.startActivity(new Intent(main, BackwashActivity.class).putExtra("programIndex", 0));
        Activity backwash = reach(main, BackwashActivity.class, 2000);
        ((NumberPicker) backwash.findViewById(R.id.minutePicker)).setValue(2);
        ((NumberPicker) backwash.findViewById(R.id.secondPicker)).setValue(3);
        backwash.findViewById(R.id.sendButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> product.poolProgramming.mPrograms[0].state == PoolProgramming.PoolProgram.PoolProgramState.manual, 5000);
        assertTrue(controller.outputState(0).getBoolean("on"));
        assertEquals(150, controller.outputState(0).getInt("manualDuration"));
        assertEquals(0, controller.outputState(0).getInt("pause"));
        assertEquals(3, product.poolProgramming.mPrograms[0].remainingDuration);

        ((BackwashActivity) backwash).onClickStop(null);
        await(() -> controller.outputState(0).optInt("manualType") == 0, 5000);
        assertFalse(controller.outputState(0).getBoolean("on"));
        assertEquals(0, controller.outputState(0).getInt("manualType"));
    }
}
