/*
 * Checks under Robolectric, with a plain Application instead of the app's own, that strings looked
 * up through the app's R resolve to the expected values.
 */
package fr.welmevio.connectedpool;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The build's chain: the app's R, the resource package aapt2 wrote and the build's settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuildChainTest {

    @Test
    public void appResourcesResolveThroughR() {
        Context context = ApplicationProvider.getApplicationContext();
        assertEquals("Connected Pool", context.getString(R.string.app_name));
        // The production URL must match the cloud.url system property, or localhost:8443 when that
        // property is unset.
        assertEquals(System.getProperty("cloud.url", "localhost:8443"), context.getString(R.string.urlProd));
    }
}
