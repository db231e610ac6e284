/*
 * Checks two dashboard flows: the pool photo, sent through the picker activity the app starts and
 * then deleted from the long-press menu, and the backwash reminder card, whose sheet records a
 * backwash. The assertions read cloud.api().snapshot() for what the app sent. They read the image
 * loader's memory cache or the latest dialog for what it showed. StartApp.follow runs the main
 * looper between steps so that replies and screen changes land before each check.
 */
package fr.welmevio.connectedpool.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import coil.Coil;
import coil.memory.MemoryCache;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import fr.welmevio.connectedpool.CloudTest;
import fr.welmevio.connectedpool.ComposeScreens;
import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;
import fr.welmevio.connectedpool.activities.PhotoPickerActivity;

/** The pool dashboard: the pool photo sent from the picker and deleted from the photo menu; the backwash reminder's sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class DashboardTest extends CloudTest {

    /**
     * Scans the snapshot's "pools" array in order for this id and returns null when none matches,
     * so a caller chaining get on it would then throw NullPointerException.
     */
    private JsonObject pool(String id) {
        for (JsonElement e : cloud.api().snapshot().getAsJsonArray("pools")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void thePoolPhotoIsSentThenDeleted() throws Exception {
        Activity main = signIn();
        ComposeScreens.tap("poolPhoto");
        ShadowActivity shell = Shadows.shadowOf(main);
        // Robolectric records the started intent instead of launching the picker, so the test
        // reads it here and builds the picker itself from that same intent.
        Intent picking = shell.getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picking.getComponent().getClassName());

        // the picker crops a photo of the pool and returns it
        File photo = new File(main.getCacheDir(), "pool.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 2×2 bitmap, four pixels, is enough to write a real PNG file the app can read and
            // send.
            Bitmap.createBitmap(new int[] {Color.BLUE, Color.CYAN, Color.BLUE, Color.CYAN}, 2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, picking).setup().get();
        // The picker finishes with the file as its result; receiveResult then hands that result
        // code and intent to the main activity as if the picker had closed.
        picker.setResult(Uri.fromFile(photo), null, 1);
        shell.receiveResult(picking, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        StartApp.follow(main, 3000);
        String path = pool("p-demo").get("customPhoto").getAsString();
        // The cloud stores a path under /pool-images/, not a full address; the shown address is
        // that path appended to the server's base URL.
        assertTrue(path, path.startsWith("/pool-images/"));
        // the dashboard shows it: the photo loaded from the cloud, at the address the app makes of its path
        String shown = cloud.baseUrl() + path;
        // Polls for up to five seconds of wall-clock time, giving the looper 100 ms each round,
        // because the image is loaded asynchronously.
        for (long until = System.currentTimeMillis() + 5000; !loaded(main, shown) && System.currentTimeMillis() < until; ) {
            StartApp.follow(main, 100);
        }
        assertTrue(loaded(main, shown));

        ComposeScreens.longPress("poolPhoto");
        ComposeScreens.tap(main.getString(R.string.delete_photo));
        StartApp.follow(main, 2000);
        // The field must still be present and hold JSON null; if it were removed, get would return
        // null and isJsonNull would throw.
        assertTrue(pool("p-demo").get("customPhoto").isJsonNull());
    }

    /** Whether the app's image loader holds the image of this address, as after it was shown. */
    private static boolean loaded(Activity activity, String url) {
        // Compares each memory-cache key's string with the address, relying on a loaded address
        // being cached under that same string.
        for (MemoryCache.Key key : Coil.imageLoader(activity).getMemoryCache().getKeys()) {
            if (key.getKey().equals(url)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theBackwashReminderSheetAddsTheBackwashDoneToTheHistory() throws Exception {
        // the pool holds a backwash reminder card
        restartCloud(seed -> pool(seed, "p-demo").getAsJsonObject("notifications").add("n-backwash", JsonParser.parseString(
                "{\"action\": \"backwashReminder\", \"date\": \"2026-12-15T10:00:00.000Z\"}")));
        Activity main = signIn();
        ComposeScreens.tap(main.getString(R.string.backwashReminder));
        StartApp.follow(main, 500);
        // Each tap is followed by looper time so that the sheet's next step, and its button, is on
        // screen before that button is sought.
        ComposeScreens.tap("Je comprends");
        StartApp.follow(main, 1000);
        ComposeScreens.tap("Envoyer");
        StartApp.follow(main, 2000);

        JsonElement history = cloud.api().snapshot().getAsJsonArray("backwashes");
        // The history is checked as raw JSON text for a backwashDone value rather than parsed
        // entry by entry.
        assertTrue(history.toString(), history.toString().contains("\"backwashDone\""));
        // The success message is in a dialog window, outside the activity's view tree, so it is
        // read from the latest dialog's decor view.
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.success)));
    }
}
