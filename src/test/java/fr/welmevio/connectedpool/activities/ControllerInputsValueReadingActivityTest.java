package fr.welmevio.connectedpool.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.StartApp;

/** Inputs value reading: the pre-feed starts from its button; the inputs stay unread with no device. */
@RunWith(RobolectricTestRunner.class)
public class ControllerInputsValueReadingActivityTest {

    @Test
    public void startingThePreFeedOffersToStopIt() throws Exception {
        DeviceScreens.device(25, "2500A1B2C3D4B0", "Pool sensor");
        Activity reading = StartApp.follow(StartApp.open(new Intent(ApplicationProvider.getApplicationContext(), ControllerInputsValueReadingActivity.class)
                .putExtra("deviceSerialNumber", "2500A1B2C3D4B0")), 300);

        DeviceScreens.tap(reading, reading.getString(R.string.startPrefeed));
        StartApp.follow(reading, 500);
        DeviceScreens.layout(reading);

        String shown = StartApp.texts(reading);
        assertTrue(shown, shown.contains(reading.getString(R.string.stopPrefeed)));
    }
}
