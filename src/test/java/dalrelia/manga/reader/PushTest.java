/*
 * Feeds MyFirebaseMessagingService a push message as an Intent and checks, through Robolectric's
 * notification manager shadow, that the receive_push preference decides whether a notification
 * appears. With the preference off nothing is posted. With it on, the notification carries the
 * message's title and body, and firing its content intent starts ObserverManager, which then
 * starts a VIEW activity for the message's link.
 */
package dalrelia.manga.reader;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import dalrelia.manga.reader.network.MyFirebaseMessagingService;

/** B4: a push message becomes a notification (when receive_push allows) whose tap opens what its type names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The body goes under the gcm.notification.body key, and the test expects the notification
     * text to come from that key.
     */
    private static void deliver(String title, String type, String linkOut) {
        Intent message = new Intent(MyApplication.getInstance(), MyFirebaseMessagingService.class)
                .putExtra("title", title).putExtra("type", type).putExtra("link_out", linkOut)
                .putExtra("gcm.notification.body", "Tap to read");
        // Creating the service and issuing one start command, with flags 0 and start id 1, is what
        // hands the Intent to the service.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void aMessageShowsANotificationWhoseTapOpensItsLinkUnlessPushesAreOff() throws Exception {
        MyApplication app = MyApplication.getInstance();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.getSharedPreferences().edit().putBoolean("receive_push", false).commit();
        deliver("Muted", "web", "https://news.example/muted");
        // Zero here means the muted message posted nothing, so get(0) below can only see the
        // second message.
        assertEquals(0, Shadows.shadowOf(manager).getAllNotifications().size());

        app.getSharedPreferences().edit().putBoolean("receive_push", true).commit();
        deliver("New season", "web", "https://news.example/season");
        Notification shown = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New season", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to read", shown.extras.getString(Notification.EXTRA_TEXT));

        // The tap starts ObserverManager with the message, which opens the link.
        shown.contentIntent.send();
        // The content intent is a service PendingIntent, so sending it lands in the application's
        // started-service queue rather than the activity queue.
        Intent tapped = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(ObserverManager.class.getName(), tapped.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test builds ObserverManager
        // from the captured Intent and starts it to get the activity it launches.
        Robolectric.buildService(ObserverManager.class, tapped).create().startCommand(0, 1);
        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://news.example/season"), opened.getData());
    }
}
