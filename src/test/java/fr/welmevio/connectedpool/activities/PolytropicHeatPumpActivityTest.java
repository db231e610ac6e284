/*
 * Builds a heat pump inside a pool in the data manager and opens its screen as the pool tab would,
 * with the pool's remote identifier and a program index. It checks that tapping the heating choice
 * stores the heating mode in the output's pending settings. No cloud is reachable, so the send
 * fails, yet the pending value is still kept.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;
import fr.welmevio.connectedpool.data_model.products.Product;

/** The heat pump of the pool, as the pool tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class PolytropicHeatPumpActivityTest {

    @Test
    public void choosingHeatingPutsTheModeInThePendingSettings() throws Exception {
        Product heatPump = DataManager.getInstance().createProductWithManufacturerType(CtesWFBL.MTYPE_IPX, CtesWFBL.MIPXTYPE_POLYTROPIC_HEATPUMP);
        heatPump.manufacturerData.setSN("FD00A1B2C3D407");
        heatPump.outputs.get(0).setmId("o-heat");
        // Only a setpoint is given, so no mode is set before the tap.
        heatPump.outputs.get(0).setIpxDataJSON(new JSONObject("{\"temperatureSetpoint\":27}"));   // as the cloud gives the heat pump's output
        ConnectedPool pool = new ConnectedPool();
        pool.setRemoteIdentifier("p-heat");
        // The screen finds the heat pump through its pool, looked up by the connectedPool extra
        // p-heat.
        pool.addDevice(heatPump);
        DataManager.getInstance().addConnectedPoolToList(pool);
        Activity screen = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), PolytropicHeatPumpActivity.class)
                .putExtra("connectedPool", "p-heat").putExtra("programIndex", 0)), 300);

        // The labels are checked first, so the click below is known to hit the heating button and
        // not the cooling one.
        assertEquals(screen.getString(R.string.heating), ((TextView) screen.findViewById(R.id.polytropicRadioButton3)).getText().toString());
        assertEquals(screen.getString(R.string.cooling), ((TextView) screen.findViewById(R.id.polytropicRadioButton4)).getText().toString());
        screen.findViewById(R.id.polytropicRadioButton3).performClick();
        StartApp.follow(screen, 500);   // no cloud here: the app reports its error

        // Compared with the enum's numeric value, since the pending JSON stores the mode as an
        // integer.
        assertEquals(PolytropicMode.HEATING.getValue(), heatPump.outputs.get(0).getPendingIpxDataJson().getInt("mode"));
    }
}
