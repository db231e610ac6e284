package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import cloudstub.CloudStub;
import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The notifications list shows the cards of the pool that the cloud holds. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends CloudTest {

    /** The screens of a test are never destroyed, so they would stay on the app's event bus and answer the next test's events. */
    @org.junit.After
    public void forgetScreens() throws Exception {
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    public void aLowBatteryCardOfThePoolIsListed() throws Exception {
        // the same cloud state, with a "battery low" card of the pool's sensor
        Path seed = Files.createTempFile("seed", ".json");
        Files.writeString(seed, Files.readString(CloudStub.DEFAULT_SEED).replace("\"notifications\": {}",
                "\"notifications\": {\"n1\": {\"action\": \"batteryLow\", \"moduleIdentifier\": \"m-sensor\", \"date\": \"2026-12-01T08:00:00.000Z\"}}"));
        cloud.stop();
        System.setProperty("cloud.seed", seed.toString());
        try {
            cloud = StartApp.startCloud();
        } finally {
            System.clearProperty("cloud.seed");
        }
        Activity main = signIn();

        Activity list = StartApp.open(new Intent(main, NotificationsActivity.class).putExtra("connectedPool", "p-demo"));
        StartApp.follow(list, 300);

        assertTrue(StartApp.texts(list), StartApp.texts(list).contains(list.getString(R.string.theBatteriesAreAlmostEmpty)));
    }
}
