package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;

/** Switching the current pool. */
@RunWith(RobolectricTestRunner.class)
public class AvailableDeviceGroupsActivityTest extends CloudTest {

    @Test
    public void tappingAnotherPoolMakesItTheCurrentPool() throws Exception {
        Activity main = signIn();
        ConnectedPool second = new ConnectedPool();
        second.setName("Back pool");
        NetworkingPool.INSTANCE.addConnectedPoolToUser(second, null, null);
        StartApp.follow(main, 1500);
        NetworkingPool.INSTANCE.getConnectedPools(null, null);
        StartApp.follow(main, 1500);

        // as the settings tab's "switch pool" row opens it
        Activity groups = StartApp.follow(StartApp.open(new Intent(main, AvailableDeviceGroupsActivity.class)), 1500);
        DeviceScreens.layout(groups);
        RecyclerView list = groups.findViewById(R.id.recyclerView);
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View indicator = list.getChildAt(i).findViewById(R.id.rightIndicatorImageView);
            if (indicator == null) continue;
            rows++;
            // the row of the pool that isn't the current one
            if (indicator.getVisibility() != View.VISIBLE) list.getChildAt(i).findViewById(R.id.container).performClick();
        }
        assertEquals(2, rows);
        StartApp.follow(groups, 1500);

        assertEquals(second.getRemoteIdentifier(), App.getInstance().getCurrentConnectedPool().getRemoteIdentifier());
        assertTrue(groups.isFinishing());
    }
}
