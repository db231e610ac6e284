/*
 * Signs in as the seeded user, opens the settings tab and its switch-pool row, then taps the pool
 * not marked current and checks that App takes it as the current pool. The 2000dp-tall screen
 * leaves the list room to lay out both pools.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.App;

/** Switching the current pool from the settings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AvailableDeviceGroupsActivityTest extends CloudTest {

    @Test
    public void tappingTheOtherPoolsRowMakesItTheCurrentPool() throws Exception {
        Activity main = signIn();
        main.findViewById(R.id.item_settings).performClick();
        StartApp.follow(main, 500);
        DeviceScreens.tap(main, main.getString(R.string.switchPool));
        Activity groups = StartApp.follow(main, 1500);
        assertEquals(AvailableDeviceGroupsActivity.class, groups.getClass());

        // the seeded user's two pools; the one that isn't current shows no check mark
        DeviceScreens.layout(groups);
        RecyclerView list = groups.findViewById(R.id.recyclerView);
        View other = null;
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View indicator = list.getChildAt(i).findViewById(R.id.rightIndicatorImageView);
            // Children without the indicator are not pool rows and are not counted.
            if (indicator == null) continue;
            rows++;
            // A hidden indicator marks a pool that isn't current; if several rows had one, the
            // last one would be kept.
            if (indicator.getVisibility() != View.VISIBLE) other = list.getChildAt(i).findViewById(R.id.titleTextView);
        }
        assertEquals(2, rows);
        // a tap lands on the row's title: the row around it takes it
        while (!other.hasOnClickListeners()) other = (View) other.getParent();
        // A zero height would mean the row was never laid out, so the click would not stand for a
        // real tap.
        assertTrue(other.getHeight() > 0);
        other.performClick();
        StartApp.follow(groups, 1500);

        // The seeded user's other pool is "p-spa", named "Spa".
        assertEquals("p-spa", App.getInstance().getCurrentConnectedPool().getRemoteIdentifier());
        assertEquals("Spa", App.getInstance().getCurrentConnectedPool().getName());
        // The screen closes itself once a pool is chosen.
        assertTrue(groups.isFinishing());
    }
}
