/*
 * Covers the regulator's mode screen against the test cloud, and the decoding of an output's
 * defaults. The screen test signs in, registers a regulator with the cloud, gives its output data,
 * opens the screen in the seeded pool "p-demo" and taps wintering; it then reads the output's
 * pending data from the cloud's snapshot and the radio button on the screen. The second test needs
 * only the decoder.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The filtration mode of the pump's voltage regulator: a change goes to the cloud as pending data of its output. */
@RunWith(RobolectricTestRunner.class)
public class A2EVoltageRegulatorModeTest extends CloudTest {

    @Test
    public void tappingWinteringPutsTheOutputInLowMode() throws Exception {
        Activity main = signIn();
        // a regulator of the user's, as its set-up wizard adds it
        Product regulator = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
        regulator.manufacturerData.setSN("FD00A1B2C3D405");
        DataManager.getInstance().addProductToDevicesList(regulator);
        // Sends the module to the test cloud; the follow after it gives that exchange time, so the
        // snapshot later lists this serial.
        NetworkingModule.INSTANCE.addModuleToUser(regulator, null, null);
        StartApp.follow(main, 1500);
        // the output's data as the regulator reported it: the pump runs at 75 % in its usual mode
        DataManager.getInstance().getDevice("FD00A1B2C3D405").outputs.get(0).setIpxDataJSON(new JSONObject("{\"programming\":{\"pumpSpeed\":2250}}"));

        // as the pool tab opens it
        Activity screen = StartApp.follow(StartApp.open(new Intent(main, A2EVoltageRegulatorActivity.class)
                .putExtra("connectedPool", "p-demo").putExtra("voltageRegulatorSerialNumber", "FD00A1B2C3D405").putExtra("outputIndex", 0)), 300);
        DeviceScreens.tap(screen, screen.getString(R.string.wintering));
        // Gives the mode change time to reach the cloud as pending data before the snapshot is
        // read.
        StartApp.follow(screen, 1500);

        JsonObject pending = null;
        // The loop has no break, so if several modules carried this serial the last one's pending
        // data is kept.
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("modules")) {
            JsonObject module = e.getAsJsonObject();
            if ("FD00A1B2C3D405".equals(module.get("serialNumber").getAsString())) {
                pending = module.getAsJsonArray("outputs").get(0).getAsJsonObject().getAsJsonObject("pendingIpxData");
            }
        }
        // Wintering is sent as mode 2 in the first output's pendingIpxData.
        assertEquals(2, pending.get("mode").getAsInt());
        DeviceScreens.layout(screen);
        // Read after layout, the wintering button shows the mode the screen holds once the change
        // went through.
        assertTrue(((RadioButton) DeviceScreens.find(screen.getWindow().getDecorView(), screen.getString(R.string.wintering))).isChecked());
    }

    @Test
    public void nullDefaultsKeepTheDefaultSpeedAndDuration() throws Exception {
        A2EVoltageRegulatorData.Output output = A2EVoltageRegulatorData.Output.Companion.decode(
                new JSONObject("{\"programming\":{\"pumpSpeed\":2250},\"defaultPumpSpeed\":null,\"defaultOptimumDuration\":null}"));

        // Explicit JSON nulls fall back to defaults: 2100 for the pump speed and 10 for the
        // optimum duration.
        assertEquals(Integer.valueOf(2100), output.getDefaultPumpSpeed());
        assertEquals(Integer.valueOf(10), output.getDefaultOptimumDuration());
    }
}
