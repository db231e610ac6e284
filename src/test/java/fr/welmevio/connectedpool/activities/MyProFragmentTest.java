package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.data_model.App;

/** The "my pro" tab: the pool's professional, from the pool status. */
@RunWith(RobolectricTestRunner.class)
public class MyProFragmentTest extends CloudTest {

    @Test
    public void theTabShowsThePoolsProfessional() throws Exception {
        Activity main = signIn();
        JSONObject pro = new JSONObject().put("company", "Blue Water Pools").put("firstName", "Pat")
                .put("lastName", "Pro").put("phoneNumber", "+33 1 00 00 00 01").put("email", "pat@example.com");
        NetworkingPool.INSTANCE.updateConnectedPool(App.getInstance().getCurrentConnectedPool(),
                new JSONObject().put("professional", pro), null, null);
        StartApp.follow(main, 1500);

        BottomNavigationView nav = main.findViewById(R.id.bottomNavigationView);
        nav.setSelectedItemId(R.id.item_myPro);
        main = StartApp.follow(main, 1500);

        assertTrue(StartApp.texts(main).contains("Blue Water Pools"));
    }
}
