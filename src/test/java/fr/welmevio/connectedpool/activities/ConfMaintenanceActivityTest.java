/*
 * Opens the maintenance configuration screen for a pool controller known only to the app, lays the
 * screen out so its list has children, taps the first output row, and checks that the output
 * configuration screen follows.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

/** Maintenance configuration: a pool controller's output row opens that output's configuration. */
@RunWith(RobolectricTestRunner.class)
public class ConfMaintenanceActivityTest {

    @Test
    public void anOutputRowOpensItsConfiguration() throws Exception {
        // Registers the controller locally; the screen finds it by the serial number passed as
        // deviceSerialNumber.
        DeviceScreens.device(CtesWFBL.MTYPE_LRPC_EU, "2100A1B2C3D4A0", "Pool controller");
        Activity conf = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), ConfMaintenanceActivity.class)
                .putExtra("deviceSerialNumber", "2100A1B2C3D4A0")), 300);
        // Robolectric does not measure windows by itself, and without a layout the RecyclerView
        // would hold no row views to tap.
        DeviceScreens.layout(conf);

        RecyclerView list = conf.findViewById(R.id.recyclerView);
        // Child 0 is passed over, so child 1 is taken as the first output row; its container view
        // is the one that gets the click.
        View firstOutput = list.getChildAt(1).findViewById(R.id.container);
        firstOutput.performClick();
        Activity next = StartApp.follow(conf, 1000);

        assertEquals(InputOutputConfActivity.class, next.getClass());
        assertEquals("Output", ((InputOutputConfActivity) next).getConfType());
    }
}
