package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.models.CtesWFBL;

/** The demo device screen (from the pairing help's demo list): Back closes it and drops the demo pool. */
@RunWith(RobolectricTestRunner.class)
public class DemoFragmentActivityTest extends CloudTest {

    @Test
    public void backClosesTheDemoScreen() throws Exception {
        Activity demo = openDemo(signIn());

        demo.onBackPressed();

        assertTrue(demo.isFinishing());
        for (ConnectedPool pool : DataManager.getInstance().getConnectedPoolsList()) {
            assertFalse(pool.isDemo());
        }
    }

    @Test
    public void backWithNoPoolOfHisOwnClosesTheDemoScreen() throws Exception {
        // the seed's customer, without his pool (the professional sees his customers' pools)
        restartCloud(seed -> seed.getAsJsonArray("pools").remove(pool(seed, "p-client")));
        Activity main = signIn("client@example.com", "client-pool-1");
        assertTrue(DataManager.getInstance().getConnectedPoolsList().isEmpty());
        Activity demo = openDemo(main);

        // the demo pool was the only one: Back leaves the user with none
        demo.onBackPressed();

        assertTrue(demo.isFinishing());
        assertTrue(DataManager.getInstance().getConnectedPoolsList().isEmpty());
    }

    private static Activity openDemo(Activity main) throws Exception {
        // the pairing help of a pool controller; its demo list is shown in garden-based builds only
        Activity help = StartApp.open(new Intent(main, HelpBlActivity.class)
                .putIntegerArrayListExtra("fr.welmevio.connectedpool.types", new ArrayList<>(Arrays.asList(CtesWFBL.MTYPE_LRPC_EU))));
        ListView demos = help.findViewById(R.id.demoListView);
        demos.performItemClick(null, 0, 0);
        Activity demo = StartApp.follow(help, 1000);
        assertEquals(DemoFragmentActivity.class, demo.getClass());
        return demo;
    }
}
