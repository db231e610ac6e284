/*
 * Each test restarts the cloud with a seed that adds one card, "n1", to pool p-demo. It then signs
 * in, opens the notifications list for that pool and checks the shown text or the cloud state.
 * restartCloud takes a function that edits the seed; pool() picks the pool out of a seed or a
 * snapshot.
 */
package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** The notifications list shows the cards of the pool that the cloud holds; a tapped alert card is removed from the pool. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends CloudTest {

    @Test
    public void aLowBatteryCardOfThePoolIsListed() throws Exception {
        // the same cloud state, with a "battery low" card of the pool's sensor
        restartCloud(seed -> pool(seed, "p-demo").add("notifications", JsonParser.parseString(
                "{\"n1\": {\"action\": \"batteryLow\", \"moduleIdentifier\": \"m-sensor\", \"date\": \"2026-12-01T08:00:00.000Z\"}}")));
        Activity main = signIn();

        // The extra must name the seeded pool id, or the list would not hold the added card.
        Activity list = StartApp.open(new Intent(main, NotificationsActivity.class).putExtra("connectedPool", "p-demo"));
        StartApp.follow(list, 300);

        // The message is the full screen text, which shows what was listed when the card is
        // missing.
        assertTrue(StartApp.texts(list), StartApp.texts(list).contains(list.getString(R.string.theBatteriesAreAlmostEmpty)));
    }

    @Test
    public void aTappedAlertCardIsRemovedFromThePool() throws Exception {
        restartCloud(seed -> pool(seed, "p-demo").add("notifications", JsonParser.parseString(
                "{\"n1\": {\"action\": \"filterCloggedAlert\", \"moduleIdentifier\": \"m-sensor\", \"date\": \"2026-12-01T08:00:00.000Z\"}}")));
        Activity main = signIn();

        Activity list = StartApp.open(new Intent(main, NotificationsActivity.class).putExtra("connectedPool", "p-demo"));
        StartApp.follow(list, 300);
        // The card is found by its localized title, so the test follows the app's own resources.
        String alert = list.getString(R.string.filterCloggedAlert);
        DeviceScreens.tap(list, alert);
        // Gives 2000 ms for the removal to reach the cloud and for the list to refresh.
        StartApp.follow(list, 2000);

        // Checks a fresh snapshot: the n1 key must be gone from the pool's notifications object.
        assertFalse(pool(cloud.api().snapshot(), "p-demo").toString(), pool(cloud.api().snapshot(), "p-demo").getAsJsonObject("notifications").has("n1"));
        assertFalse(StartApp.texts(list), StartApp.texts(list).contains(alert));
    }
}
