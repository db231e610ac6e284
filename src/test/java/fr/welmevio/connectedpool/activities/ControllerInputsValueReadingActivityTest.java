/*
 * Walks the controller maintenance path to the inputs reading screen with a stubbed sensor, starts
 * the probe feeding, waits until every input is fed, lets the feeding delay pass, then reads two
 * inputs. read taps one input's row and waits for the big value text to change. buttons gathers a
 * view tree's buttons depth-first, and read picks its row from them by input index.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import blestub.BleDevice;
import fr.welmevio.connectedpool.BleTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Inputs value reading (controller maintenance): every probe is fed, then the inputs picked are read from the device. */
@RunWith(RobolectricTestRunner.class)
public class ControllerInputsValueReadingActivityTest extends BleTest {

    @Test
    public void theProbesAreFedThenTheTemperatureAndTheRedoxAreRead() throws Exception {
        Activity main = signIn();
        nearby("1900A1B2C3D402", "C0:FF:EE:00:00:02");
        BleDevice sensor = ble.device("1900A1B2C3D402");
        // Readings are fed before the screens open, so the values read back are known: input 0
        // gives 2650 and input 2 gives 718.
        sensor.measure(0, 2650);
        sensor.measure(2, 718);
        Activity maintenance = StartApp.follow(StartApp.open(new Intent(main, ControllerMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "1900A1B2C3D402")), 300);
        DeviceScreens.tap(maintenance, maintenance.getString(R.string.sensorsReading));
        Activity reading = reach(maintenance, ControllerInputsValueReadingActivity.class, 2000);

        DeviceScreens.tap(reading, reading.getString(R.string.startPrefeed));
        // Feeding has reached the device once the stub has been fed on each of its inputs; the set
        // compared next shows five of them, 0 to 4.
        await(() -> sensor.fed.size() == sensor.inputCount(), 5000);
        assertEquals(Set.of(0, 1, 2, 3, 4), sensor.fed);
        DeviceScreens.layout(reading);
        assertTrue(StartApp.texts(reading).contains(reading.getString(R.string.stopPrefeed)));
        // the probes are fed for the delay the device gives, then can be read
        pass(31);

        // 26.500 is 2650 divided by 100, while input 2's 718 is shown unscaled as 718.000.
        assertEquals("26.500", read(reading, 0));
        assertEquals("718.000", read(reading, 2));
    }

    /** Taps the row of this input and returns the value shown, without its unit. */
    private static String read(Activity reading, int input) throws InterruptedException {
        DeviceScreens.layout(reading);
        List<Button> rows = new ArrayList<>();
        buttons(reading.findViewById(R.id.recyclerView), rows);
        // the first button starts or stops the feeding
        rows.get(1 + input).performClick();
        TextView value = reading.findViewById(R.id.bigValueTextView);
        // The text before the tap is kept so the wait ends only on a new, non-empty value, not on
        // one left from the previous row.
        String before = value.getText().toString();
        await(() -> !value.getText().toString().equals(before) && !value.getText().toString().isEmpty(), 5000);
        // Keeps digits, signs and separators and turns a decimal comma into a point, so "26,500
        // °C" becomes "26.500" whatever the locale.
        return value.getText().toString().replaceAll("[^0-9.,-]", "").replace(',', '.');
    }

    /**
     * Depth-first in child order, so the buttons come in list order; a Button is added without
     * looking inside it.
     */
    private static void buttons(View view, List<Button> found) {
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
