package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.Input;
import fr.welmevio.connectedpool.data_model.products.Product;

/** Pairing and set-up jobs over the BLE device stand-in: output and input set-up, typed serial, replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class PairingJobsTest extends Wizard {

    /** A can level indicator in the pool, its first connector set up for the pH can, and a water level regulator. */
    @Override
    void seed(JSONObject seed) throws Exception {
        seed.getJSONArray("modules").put(new JSONObject().put("id", "m-can").put("manufacturerType", "63").put("ipxType", "0")
                .put("serialNumber", "6300A1B2C3D420").put("macAddress", "C0:FF:EE:00:00:20").put("softwareVersion", "6.0.0")
                .put("name", "Can indicator").put("isOnline", true).put("securityKey", 0).put("metadata", new JSONObject())
                .put("outputs", new JSONArray()).put("inputs", new JSONArray().put(new JSONObject().put("index", 1).put("id", "i-can")
                        .put("type", Input.SensorType.genericTor_NO.getIntValue()).put("name", "pH can"))));
        // and a water level regulator, paired with the pool's relay, with its filling program
        seed.getJSONArray("modules").put(new JSONObject().put("id", "m-level").put("manufacturerType", "3a").put("ipxType", "0")
                .put("serialNumber", "3A00A1B2C3D423").put("macAddress", "C0:FF:EE:00:00:23").put("softwareVersion", "6.0.0")
                .put("name", "Water level").put("isOnline", true).put("securityKey", 0).put("parentSN", relay(seed))
                .put("metadata", new JSONObject()).put("inputs", new JSONArray())
                .put("outputs", new JSONArray().put(new JSONObject().put("index", 0).put("id", "o-level").put("name", "Filling valve")))
                .put("programs", new JSONArray().put(new JSONObject().put("id", "pg-level").put("index", 0).put("name", "Filling"))));
        for (String id : new String[] {"m-can", "m-level"}) {
            seed.getJSONArray("users").getJSONObject(0).getJSONArray("modules").put(id);
            seed.getJSONArray("pools").getJSONObject(0).getJSONArray("modules").put(new JSONObject().put("id", id));
        }
    }

    /** The serial number of the pool's relay, which runs a firmware that reports online. */
    private static String relay(JSONObject seed) throws Exception {
        JSONArray modules = seed.getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            if (DataManager.getInstance().createProductWithManufacturerType(Integer.parseInt(modules.getJSONObject(i).getString("manufacturerType"), 16)).isRelayProduct()) {
                return modules.getJSONObject(i).put("softwareVersion", "6.0.0").getString("serialNumber");
            }
        }
        return "";
    }

    /** Signs in, then Settings, My equipment, and the device's row: its information screen. */
    Activity information(java.util.function.Function<Activity, String> row) throws Exception {
        Activity main = signIn();
        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 500);
        DeviceScreens.tap(main, main.getString(R.string.myEquipment));
        Activity equipment = StartApp.follow(main, 1000);
        DeviceScreens.tap(equipment, row.apply(equipment));
        return follow(equipment, 1000);
    }

    /** Types the value into the open dialog's field and presses OK. */
    static void answer(String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anOutputRenamedInTheControllersSetupIsWrittenToIt() throws Exception {
        BleDevice controller = ble.device("1500A1B2C3D401");
        Activity info = information(list -> list.getString(R.string.myX, Product.ProductCategory.lrpc.getDisplayName()));
        waitFor(info, info.getString(R.string.setup));
        Activity setup = step(info, R.string.setup);
        Activity output = step(setup, "Filtration");
        DeviceScreens.tap(output, output.getString(R.string.name));
        answer("Garden spot");
        output.findViewById(R.id.optionTextView).performClick();
        await(output::isFinishing, 30000);

        assertTrue(output.isFinishing());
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
        assertEquals("Chlorine can", indicator.input(0).getString("Name"));
    }

    @Test
    public void aTreatmentDevicesTypedSerialNumberPairsItWithTheControllerAndAddsItToThePool() throws Exception {
        // IPX type 1: its serial number is made of its address
        ble.add(new JSONObject().put("serialNumber", "FD00010202C0FFEE0000210001").put("manufacturerType", "fd").put("ipxType", "1")
                .put("macAddress", "C0:FF:EE:00:00:21").put("softwareVersion", "2.0.0").put("name", "GEN_1234-567890-123"));
        BleDevice controller = ble.device("1500A1B2C3D401");
        Activity hub = hub();
        DeviceScreens.tap(hub, Product.ProductCategory.poolTechnoTreatementDevice.getDisplayName());
        Activity scan = follow(hub, 1000);
        scan.findViewById(R.id.manualButton).performClick();
        answer("1234-567890-123");
        Activity setup = scan;
        long until = System.currentTimeMillis() + 60000;
        while (setup == scan && System.currentTimeMillis() < until) {
            setup = follow(scan, 500);
        }
        Activity next = step(setup, R.string.next);

        assertTrue(StartApp.texts(next).contains(next.getString(R.string.nextActionSetup)));
        assertTrue(added("FD00010202C0FFEE0000210001"));
        assertEquals("GEN_1234-567890-123", controller.ipxModules().getJSONObject(0).getString("name"));
    }

    @Test
    public void aWaterLevelRegulatorReplacedFromItsInformationLeavesTheNewOneInItsPlace() throws Exception {
        BleDevice fresh = newDevice(58, "3A00A1B2C3D424", "C0:FF:EE:00:00:24");
        Activity info = information(list -> list.getString(R.string.myWaterLevelRegulator));
        DeviceScreens.tap(info, info.getString(R.string.replaceTheDevice));
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity help = follow(info, 1000);
        await(() -> { DeviceScreens.layout(help); return DeviceScreens.find(help.getWindow().getDecorView(), fresh.name()) != null; }, 5000);
        DeviceScreens.tap(help, fresh.name());
        // the old one unpaired from the relay, the new one tested with it
        Activity wizard = help;
        long until = System.currentTimeMillis() + 60000;
        while (wizard == help && System.currentTimeMillis() < until) {
            wizard = follow(help, 500);
        }
        step(wizard, R.string.next);
        Activity hub = step(wizard, R.string.next);
        hub = step(hub, R.string.next);

        // the new one in the old one's place, in the cloud and on the relay
        assertEquals("m-level", module("3A00A1B2C3D424").get("id").getAsString());
        assertNull(module("3A00A1B2C3D423"));
        assertEquals(relay(), fresh.parentSN);
        // the add-equipment screen done, back on the main screen
        assertTrue(hub instanceof MainActivity);
    }
}
