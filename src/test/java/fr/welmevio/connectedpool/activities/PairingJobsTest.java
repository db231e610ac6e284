/*
 * Extends Wizard and adds a can level indicator, m-can with input i-can, to its seed. There are
 * three tests: an output renamed through the controller's setup, an input renamed through the
 * indicator's setup, and a treatment device paired by its typed serial. Each one walks the screens
 * with information(), step() and follow(), then checks what the BleDevice stored: its pool
 * programming, its input, or its IPX module list.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import blestub.BleDevice;
import camerastub.PlayServices;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Pairing and set-up jobs over the BLE device stand-in: output and input set-up, typed serial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class PairingJobsTest extends Wizard {

    /** A can level indicator in the pool, its first connector set up for the pH can. */
    @Override
    protected void changeSeed(JSONObject seed) throws Exception {
        // The base seed is built first, so the modules, users and pools arrays already exist
        // before they are appended to.
        super.changeSeed(seed);
        // One module with a single input at index 1, whose type is the integer value of
        // genericTor_NO.
        seed.getJSONArray("modules").put(new JSONObject().put("id", "m-can").put("manufacturerType", "63").put("ipxType", "0")
                .put("serialNumber", "6300A1B2C3D420").put("macAddress", "C0:FF:EE:00:00:20").put("softwareVersion", "6.0.0")
                .put("name", "Can indicator").put("isOnline", true).put("securityKey", 0).put("metadata", new JSONObject())
                .put("outputs", new JSONArray()).put("inputs", new JSONArray().put(new JSONObject().put("index", 1).put("id", "i-can")
                        .put("type", Input.SensorType.genericTor_NO.getIntValue()).put("name", "pH can"))));
        // The module is referenced both from the first user's module ids and from the first pool's
        // module objects.
        seed.getJSONArray("users").getJSONObject(0).getJSONArray("modules").put("m-can");
        seed.getJSONArray("pools").getJSONObject(0).getJSONArray("modules").put(new JSONObject().put("id", "m-can"));
    }

    /** Signs in, then Settings, My equipment, and the device's row: its information screen. */
    Activity information(java.util.function.Function<Activity, String> row) throws Exception {
        Activity main = signIn();
        Activity equipment = DeviceScreens.myEquipment(main);
        DeviceScreens.tap(equipment, row.apply(equipment));
        return follow(equipment, 1000);
    }

    /** Types the value into the open dialog's field and presses OK. */
    static void answer(String value) {
        // Assumes the latest dialog is an AlertDialog with an R.id.editText field; idling runs the
        // OK handler.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anOutputRenamedInTheControllersSetupIsWrittenToIt() throws Exception {
        BleDevice controller = ble.device("1500A1B2C3D401");
        // The controller's row label is myX formatted with the lrpc category's display name.
        Activity info = information(list -> list.getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
        // Waits until Setup is shown on the info screen before stepping into it.
        waitFor(info, info.getString(R.string.setup));
        Activity setup = step(info, R.string.setup);
        Activity output = step(setup, "Filtration");
        DeviceScreens.tap(output, output.getString(R.string.name));
        answer("Garden spot");
        // Saving writes to the device; the screen may take up to 30 s to finish.
        output.findViewById(R.id.optionTextView).performClick();
        await(output::isFinishing, 30000);

        assertTrue(output.isFinishing());
        // The new name must appear on the first program of the device's pool programming.
        assertEquals("Garden spot", controller.poolProgramming().getJSONArray("programs").getJSONObject(0).getString("name"));
    }

    @Test
    public void anInputRenamedInTheCanIndicatorsSetupIsWrittenToIt() throws Exception {
        BleDevice indicator = ble.device("6300A1B2C3D420");
        Activity info = information(list -> list.getString(R.string.myCanAnalyzer));
        Activity setup = step(info, R.string.setup);
        Activity input = step(setup, "pH can");
        DeviceScreens.tap(input, input.getString(R.string.name));
        answer("Chlorine can");
        input.findViewById(R.id.optionTextView).performClick();
        await(input::isFinishing, 30000);

        assertTrue(input.isFinishing());
        // Read from the device's first input slot, under the key "Name".
        assertEquals("Chlorine can", indicator.input(0).getString("Name"));
    }

    @Test
    @Config(shadows = PlayServices.class)
    public void aTreatmentDevicesTypedSerialNumberPairsItWithTheControllerAndAddsItToThePool() throws Exception {
        // IPX type 1: its serial number is made of its address
        ble.add(new JSONObject().put("serialNumber", "FD00010202C0FFEE0000210001").put("manufacturerType", "fd").put("ipxType", "1")
                .put("macAddress", "C0:FF:EE:00:00:21").put("softwareVersion", "2.0.0").put("name", "GEN_1234-567890-123"));
        BleDevice controller = ble.device("1500A1B2C3D401");
        Activity hub = hub();
        DeviceScreens.tap(hub, Product.ProductCategory.poolTechnoTreatementDevice.getDisplayName());
        Activity scan = follow(hub, 1000);
        // With PlayServices shadowed, the scan screen must not ask for Play services.
        assertFalse(asksForPlayServices(scan));
        scan.findViewById(R.id.manualButton).performClick();
        answer("1234-567890-123");
        Activity setup = scan;
        // Polls every 500 ms for a new screen for up to 60 s; if none appears, setup is still the
        // scan screen.
        long until = System.currentTimeMillis() + 60000;
        while (setup == scan && System.currentTimeMillis() < until) {
            setup = follow(scan, 500);
        }
        Activity next = step(setup, R.string.next);

        assertTrue(StartApp.texts(next).contains(next.getString(R.string.nextActionSetup)));
        // The full serial given to ble.add is checked, not the shorter part that was typed.
        assertTrue(added("FD00010202C0FFEE0000210001"));
        // The controller's first IPX module carries the device's full name.
        assertEquals("GEN_1234-567890-123", controller.ipxModules().getJSONObject(0).getString("name"));
    }
}
