/*
 * Each test signs in and opens the garden main activity. It swaps one tab fragment in with
 * setFragment and checks that the fragment reached the resumed state.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.fragments.BaseFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenDashboardFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenLightingDevicesFragment;
import fr.welmevio.connectedpool.fragments.ConnectedGardenWateringDevicesFragment;

/** The garden shell's tabs (garden home, watering, lighting), as the shell shows them, after a sign-in. */
@RunWith(RobolectricTestRunner.class)
public class GardenShellTest extends CloudTest {

    /**
     * Signs in before opening the shell. Following for up to 500 ms lets the fragment change run.
     * The same fragment instance is returned so that its lifecycle state can be checked by the
     * caller.
     */
    private BaseFragment show(BaseFragment tab) throws Exception {
        signIn();
        GardenMainActivity garden = (GardenMainActivity) StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), GardenMainActivity.class));
        garden.setFragment(tab);
        StartApp.follow(garden, 500);
        return tab;
    }

    @Test
    public void gardenHomeTab() throws Exception {
        assertTrue(show(ConnectedGardenDashboardFragment.getInstance()).isResumed());
    }

    @Test
    public void wateringTab() throws Exception {
        assertTrue(show(ConnectedGardenWateringDevicesFragment.getInstance()).isResumed());
    }

    @Test
    public void lightingTab() throws Exception {
        assertTrue(show(ConnectedGardenLightingDevicesFragment.getInstance()).isResumed());
    }
}
