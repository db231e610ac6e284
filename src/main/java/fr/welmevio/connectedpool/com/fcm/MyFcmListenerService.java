/*
 * Handles Firebase Cloud Messaging for the app. onNewToken hands new tokens to checkNewToken,
 * which drops the old server registration when the token changes and then registers the new one.
 * onMessageReceived parses a JSON "payload" entry. Module refreshes named by its "action" are
 * posted to the main thread, while a pool status refresh runs on the calling thread. If the
 * message has an "alert" entry, sendNotification turns it into a high-importance system
 * notification that opens the main screen.
 */
package fr.welmevio.connectedpool.com.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.welmevio.connectedpool.R;
import fr.welmevio.connectedpool.com.web.networking.NetworkingAuthentification;
import fr.welmevio.connectedpool.com.web.networking.NetworkingModule;
import fr.welmevio.connectedpool.com.web.networking.NetworkingPool;
import fr.welmevio.connectedpool.com.web.networking.NetworkingProgram;
import fr.welmevio.connectedpool.data_model.App;
import fr.welmevio.connectedpool.data_model.DataManager;
import fr.welmevio.connectedpool.data_model.Log;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;

import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Group key shared by every posted notification, so the system can bundle them.
     */
    private static String WATERAIR_NOTIFICATION = "waterair_notification";
    /**
     * Set in onCreate; onNewToken relies on the service having been created before it runs.
     */
    private Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        MyFcmListenerService.checkNewToken(token, mContext);
    }

    /**
     * Static so that code outside this service can also sync a token, given a Context.
     */
    public static void checkNewToken(String token, Context ctx) {

        String currentToken = NetworkingAuthentification.INSTANCE.getInternalRegistrationId();

        // Removes the old registration when the token is null, or when a stored id exists and
        // differs. For example, stored "abc" and new "xyz" removes the old one, while an empty
        // stored id skips removal because there is nothing to remove.
        if ((token == null) || (!currentToken.equals(token) && !currentToken.equals(""))) {
            // Need to remove the registration
            NetworkingAuthentification.INSTANCE.removeFCMToken();
        }

        // A null token ends here, after the removal above.
        if (null == token)
            return;

        NetworkingAuthentification.INSTANCE.registerFCMToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> receivedData = remoteMessage.getData();

        if (null == receivedData) {
            return;
        }
        // Logs the whole data map at error level.
        Log.e("data:", receivedData.toString());
        // Starts as an empty object, so a missing or unparseable "payload" makes every optString
        // below return "".
        JSONObject payload = new JSONObject();

        // Any parse failure is ignored and leaves the empty payload in place.
        try {
            String payloadText = receivedData.get("payload");
            if (null != payloadText) {
                payload = new JSONObject(payloadText);
            }
        } catch (Exception e) {
        }
        // Yields "" when there is no action key, which skips the main-thread block.
        final String action = payload.optString("action");

        if (!action.isEmpty()) {
            // Posts the device lookups and module requests to the main looper instead of running
            // them on the thread that delivers the message.
            Handler mainHandler = new Handler(this.getMainLooper());
            // An effectively final copy is needed so the anonymous Runnable can capture it.
            final JSONObject finalPayload = payload;
            // Post to the main thread
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reloads the programs of the module whose platform id is in "module". Unknown
                    // ids and empty ids are skipped.
                    if (action.equals("updatedModulePrograms")) {
                        String platformId = finalPayload.optString("module");
                        if (!platformId.isEmpty()) {
                            Product product = DataManager.getInstance().getDeviceWithPlatformId(platformId);
                            if (null != product) {
                                NetworkingProgram.INSTANCE.getModulePrograms(product, true);
                            }
                        }
                    } else if (action.equals("updatedModule")) {
                        // Reloads the module record itself for the same kind of platform id.
                        String platformId = finalPayload.optString("module");
                        if (!platformId.isEmpty()) {
                            Product product = DataManager.getInstance().getDeviceWithPlatformId(platformId);
                            if (null != product) {
                                NetworkingModule.INSTANCE.getModule(product, null, null, true);
                            }
                        }
                    }
                }
            });
        }

        // Runs on the calling thread, unlike the action handling above.
        String poolIdentifier = payload.optString("poolIdentifier");
        if (!poolIdentifier.isEmpty()) {
            ConnectedPool pool = DataManager.getInstance().getConnectedPool(poolIdentifier);
            if (null != pool) {
                NetworkingPool.INSTANCE.getConnectedPoolStatus(pool, null, null);
            }
        }

        // The notification uses the raw data map, not the parsed payload.
        String alert = receivedData.get("alert");
        if (null != alert) {
            MyFcmListenerService.sendNotification(receivedData);
        }
    }

    /**
     * Uses the application instance as its Context, so it can be called without a running service.
     */
    public static void sendNotification(Map<String, String> payload) {
        NotificationManager notificationManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Stops before any parsing when the user has turned off notifications for the app.
        if (!notificationManager.areNotificationsEnabled())
            return;

        JSONArray titleLocArgsArray = new JSONArray();
        JSONArray bodyLocArgsArray = new JSONArray();
        String message = "";
        String messageTitle = "";
        String alertText = "";
        String alertDescription = "";
        try {
            // Expects "alert" to be a JSON object with "title" and "body". If it is plain text the
            // parse throws, and the catch below uses that text as the message with the app name as
            // the title.
            JSONObject rootPayload = new JSONObject(payload.get("alert"));
            alertText = rootPayload.optString("title");
            alertDescription = rootPayload.optString("body");
            String titleLocKey = rootPayload.optString("title-loc-key");
            titleLocArgsArray = rootPayload.optJSONArray("title-loc-args");
            String locKey = rootPayload.optString("loc-key");
            bodyLocArgsArray = rootPayload.optJSONArray("loc-args");
            String launchImageName = rootPayload.optString("launch-image");
            messageTitle = alertText;
            message = alertDescription;
        } catch (Exception e) {
            // On an empty map, both strings stay "", and the message check below returns.
            if (!payload.isEmpty()) {
                message = payload.get("alert");
                messageTitle = App.getInstance().getString(R.string.app_name);
            }
        }

        // Nothing is shown without text. For example, {"title":"T"} with no "body" gives message
        // "", so the method returns here.
        if (message.isEmpty())
            return;

        // Falls back to the app name when the alert JSON has no title.
        if (messageTitle.isEmpty())
            messageTitle = App.getInstance().getResources().getString(R.string.app_name);
        String CHANNEL_ID = "app_notification_channel_id";
        if (null != notificationManager) {
            // Creates the channel on every call with the same id. Android keeps a single channel
            // per id, so repeated calls do not add duplicates.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    App.getInstance().getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(ContextCompat.getColor(App.getInstance(), R.color.primary));
            notificationManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getInstance(), CHANNEL_ID);


            mBuilder.setSmallIcon(R.drawable.push_notification_icon);
            mBuilder.setColor(ContextCompat.getColor(App.getInstance(), R.color.primary));
            mBuilder.setContentTitle(messageTitle);
            mBuilder.setContentText(message);

            // CLEAR_TOP brings an existing main screen to the front and removes activities above
            // it instead of stacking a new copy.
            Intent intent = App.getMainViewIntent(App.getInstance());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int flags;
            // Android 12 and later need an explicit mutability flag for a PendingIntent, so
            // FLAG_IMMUTABLE is added only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT;
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, updated to the latest intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(App.getInstance(), 0, intent, flags);
            mBuilder.setContentIntent(resultPendingIntent);

            // LED pattern: 1000 ms on, 5000 ms off.
            mBuilder.setLights(ContextCompat.getColor(App.getInstance(), R.color.primary), 1000, 5000);
            mBuilder.setTicker(message);
            // Removes the notification once the user taps it.
            mBuilder.setAutoCancel(true);

            mBuilder.setGroup(WATERAIR_NOTIFICATION);
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            // Notification ids are ints, so the timestamp is reduced modulo Integer.MAX_VALUE.
            Integer notificationID = (int) (new Date().getTime() % Integer.MAX_VALUE);
            // Requests the default sound, vibration and lights. On versions with channels, the
            // channel settings govern these instead.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);

            // Because the id changes with the current time in milliseconds, each alert gets its
            // own entry instead of replacing the previous one.
            notificationManager.notify(notificationID, mBuilder.build());
        }
    }
}
