package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.App;

/** Switching the current pool. */
@RunWith(RobolectricTestRunner.class)
public class AvailableDeviceGroupsActivityTest extends CloudTest {

    @Test
    public void tappingTheUsersOtherPoolMakesItTheCurrentPool() throws Exception {
        Activity main = signIn();
        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 1000);

        // the settings tab's "switch pool" row lists the user's two pools
        DeviceScreens.tap(main, main.getString(R.string.switchPool));
        Activity groups = StartApp.follow(main, 1500);
        assertEquals(AvailableDeviceGroupsActivity.class, groups.getClass());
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

        assertEquals("p-spa", App.getInstance().getCurrentConnectedPool().getRemoteIdentifier());
        assertEquals("Spa", App.getInstance().getCurrentConnectedPool().getName());
        assertTrue(groups.isFinishing());
    }
}
