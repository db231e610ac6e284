/*
 * Checks the regulator's screen, its settings link and the coding of its Bluetooth frames. The
 * screen tests first seed DataManager through regulatorInPool, and their intent extras must name
 * the same pool, serial and output, since the screen looks the device up from them; a serial the
 * data doesn't hold makes the screen finish at once. The frame tests need no screen: the manager's
 * own write output is fed to its parse, and the answer's JSON is read by output index.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.ble.A2EVoltageRegulatorFrameManager;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.A2EVoltageRegulatorData;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The voltage regulator of the pool pump, as the pool tab opens it, and its settings as its Bluetooth frames carry them. */
@RunWith(RobolectricTestRunner.class)
public class A2EVoltageRegulatorActivityTest {

    /** A pool with a voltage regulator whose output runs the pump at 75 %, as the cloud gives it. */
    static Product regulatorInPool() throws Exception {
        // Built through the factory for this manufacturer type, so the product already has the
        // output read at index 0 below.
        Product regulator = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_A2E_VOLTAGE_REGULATOR);
        regulator.manufacturerData.setSN("FD00A1B2C3D403");
        regulator.outputs.get(0).setmId("o-a2e");
        // The stored output data the screens read; the settings test later finds this speed shown
        // as the "75 %" row.
        regulator.outputs.get(0).setIpxDataJSON(new JSONObject("{\"programming\":{\"pumpSpeed\":2250}}"));
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-a2e");
        pool.addDevice(regulator);
        // Registering the pool lets a screen opened with "p-a2e" find it, and the regulator
        // through it.
        DataManager.getInstance().addConnectedPoolToList(pool);
        return regulator;
    }

    @Test
    public void theSettingsItemOpensTheRegulatorsSettings() throws Exception {
        regulatorInPool();
        Activity screen = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), A2EVoltageRegulatorActivity.class)
                .putExtra("connectedPool", "p-a2e").putExtra("voltageRegulatorSerialNumber", "FD00A1B2C3D403").putExtra("outputIndex", 0)), 300);

        // The item is pressed through the activity's shadow, so no toolbar view has to be found.
        Shadows.shadowOf(screen).clickMenuItem(R.id.item_settings);

        // Robolectric only records the started intent; its target class and serial extra are what
        // is checked.
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(A2EVoltageRegulatorSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("FD00A1B2C3D403", next.getStringExtra("voltageRegulatorSerialNumber"));
    }

    @Test
    public void theRegulatorsPumpSettingsReadBackOnItsOutput() throws Exception {
        A2EVoltageRegulatorFrameManager frames = new A2EVoltageRegulatorFrameManager();
        A2EVoltageRegulatorData.Output settings = A2EVoltageRegulatorData.Output.Companion.decode(
                new JSONObject("{\"programming\":{\"pumpSpeed\":2250,\"startDuration\":5,\"optimumPumpSpeed\":2800,\"optimumDuration\":10,\"timeBetweenOptimums\":4}}"));

        // The frame written for output 0 is parsed back by the same manager, so encoding and
        // decoding are checked together; only the two speeds are compared afterwards.
        Bundle answer = frames.parse(frames.write(settings, 0));

        JSONObject programming = new JSONObject(answer.getString("parsedData")).getJSONArray("outputs").getJSONObject(0).getJSONObject("programming");
        assertEquals(2250, programming.getInt("pumpSpeed"));
        assertEquals(2800, programming.getInt("optimumPumpSpeed"));
    }

    @Test
    public void theDataOfTheRegulatorsSecondOutputReadsBackOnThatOutput() throws Exception {
        A2EVoltageRegulatorFrameManager frames = new A2EVoltageRegulatorFrameManager();

        Bundle answer = frames.parse(frames.frequencyWrite(50, 1));

        // Index 1 is read back, so the output index carried in the frame is checked, not only
        // output 0.
        JSONObject output = new JSONObject(answer.getString("parsedData")).getJSONArray("outputs").getJSONObject(1);
        assertEquals(50, output.getInt("frequency"));
    }

    @Test
    public void aScreenOpenedForARegulatorThePhoneDoesNotHoldCloses() {
        // create() only: Robolectric's setup() would still run onResume after finish()
        Activity screen = Robolectric.buildActivity(A2EVoltageRegulatorActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), A2EVoltageRegulatorActivity.class)
                        .putExtra("voltageRegulatorSerialNumber", "FD00FFFFFFFF03")).create().get();

        // No device holds this serial, so the activity finishes during create and isFinishing is
        // already true.
        assertTrue(screen.isFinishing());
    }
}
