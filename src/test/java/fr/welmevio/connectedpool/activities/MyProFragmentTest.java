package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The "my pro" tab: the pool's professional, from the pool status. */
@RunWith(RobolectricTestRunner.class)
public class MyProFragmentTest extends CloudTest {

    @Test
    public void theTabShowsThePoolsProfessional() throws Exception {
        Activity main = signIn();   // the seeded pool's professional is Blue Water Pools

        BottomNavigationView nav = main.findViewById(R.id.bottomNavigationView);
        nav.setSelectedItemId(R.id.item_myPro);
        main = StartApp.follow(main, 1500);

        assertTrue(StartApp.texts(main).contains("Blue Water Pools"));
    }
}
