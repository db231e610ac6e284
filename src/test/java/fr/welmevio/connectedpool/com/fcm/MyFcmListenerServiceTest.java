/*
 * Hands a data message with an alert entry to the FCM listener service, then reads the posted
 * notifications through Robolectric's shadow of the notification manager and checks that exactly
 * one carries the alert's title and body.
 */
package fr.welmevio.connectedpool.com.fcm;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.List;

/** A push message with an "alert" entry becomes a system notification. */
@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

    @Test
    public void aPushAlertShowsASystemNotification() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);

        // The alert value is itself a JSON string, whose title and body become the notification's
        // title and text.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("alert", "{\"title\":\"Pool alert\",\"body\":\"The pH is too high\"}").build());

        NotificationManager manager = (NotificationManager) ApplicationProvider.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = Shadows.shadowOf(manager).getAllNotifications();
        // Exactly one: a second notification posted for the same message fails the test.
        assertEquals(1, shown.size());
        assertEquals("Pool alert", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The pH is too high", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
