/*
 * Receives Firebase Cloud Messaging pushes and turns those with a data payload into a system
 * notification. onMessageReceived passes the data map and any notification body to handleNow,
 * which picks the title, type, story id and link out of the map and calls sendNotification. That
 * method checks the "receive_push" preference, wraps the fields in a PushMessage and posts a
 * notification whose tap starts ObserverManager through a service PendingIntent. Messages that
 * carry only a notification payload are just logged here.
 */
package dalrelia.manga.reader.network;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import dalrelia.manga.reader.MyApplication;
import dalrelia.manga.reader.ObserverManager;
import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.PushMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final String PUSH_ACTION_OPEN_LINK = "web";
    public static final String PUSH_ACTION_OPEN_DETAIL = "suggestion";
    public static final String PUSH_ACTION_OPEN_DETAIL_UPDATE = "update";
    public static final String PUSH_ACTION_OPEN_APP_NEW_MANGA = "new";
    public static final String PUSH_ACTION_UPDATE_APP = "update_app";
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getData());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleNow(remoteMessage.getData(),
                    remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {

    }

    private void handleNow(Map<String, String> data, String body) {
        Log.d(TAG, "Short lived task is done.");

        String title = "";
        String stringId = "";
        String action = "";
        String linkOut = "";


        Iterator iter = data.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();

            Log.d(TAG, "Message Notification Item: " + entry.toString());

            // Each field is accepted under its plain key or its "gcm.notification." form; if both
            // appear, whichever the map iterates later wins.
            if (entry.getKey().equals("title") || entry.getKey().equals("gcm.notification.title")) {
                title = entry.getValue().toString();
            } else if (entry.getKey().equals("type") || entry.getKey().equals("gcm.notification.type")) {
                action = entry.getValue().toString();
            } else if (entry.getKey().equals("story_id") || entry.getKey().equals("gcm.notification.story_id")) {
                stringId = entry.getValue().toString();
            } else if (entry.getKey().equals("link_out") || entry.getKey().equals("gcm.notification.link_out")) {
                linkOut = entry.getValue().toString();
            }

        }

        // A missing or empty story id becomes 0 so parsing succeeds; a non-numeric id still makes
        // parseInt throw NumberFormatException here.
        if (TextUtils.isEmpty(stringId)) {
            stringId = "0";
            Log.e(TAG, "Push with STORY ID is EMPTY");
        }
        int storyId = Integer.parseInt(stringId);

        sendNotification(title, body, storyId, action, linkOut);

    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param title       FCM message title received.
     * @param messageBody FCM message body received.
     * @param storyId     id of the story the message refers to.
     * @param action      type of the push.
     * @param linkOut     link carried by the push.
     */
    private void sendNotification(String title, String messageBody, int storyId, String action, String linkOut) {

        Log.i(TAG, "Action:" + action);
        if (action.equals(PUSH_ACTION_OPEN_DETAIL) && action.equals(PUSH_ACTION_OPEN_LINK)) {

            Log.e(TAG, "Do not handle action:" + action);

        } else {

            // The "receive_push" preference defaults to true, so pushes show until it is set to
            // false.
            boolean enbable = MyApplication.getInstance()
                    .getSharedPreferences()
                    .getBoolean("receive_push", true);

            if (!enbable) {
                Log.e(TAG, "Set up push not received");
                return;
            }

            // Fields absent from the data map arrive as empty strings from handleNow; the body may
            // be null when the message had no notification part.
            PushMessage notification = new PushMessage(title, messageBody,action,linkOut,storyId);

            Intent intent = new Intent(this, ObserverManager.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The whole push travels to ObserverManager as an Intent extra, so PushMessage has to
            // stay Parcelable or Serializable.
            intent.putExtra("notification",notification);
            // getService starts ObserverManager as a service on tap; FLAG_ONE_SHOT lets this
            // PendingIntent fire only once.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Auto-cancel removes the notification when tapped, and the default notification sound
            // plays when it is posted.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_push)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A fixed id of 0 makes each new push replace any notification from this service still
            // on screen instead of adding another.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
