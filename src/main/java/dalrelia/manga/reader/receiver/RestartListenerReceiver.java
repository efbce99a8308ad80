/*
 * On any broadcast, whatever its action or extras, launches SplashActivity. FLAG_ACTIVITY_NEW_TASK
 * is needed because a receiver's Context is not an Activity.
 */
package dalrelia.manga.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dalrelia.manga.reader.SplashActivity;

/**
 * restart lại SplashActivity
 */
public class RestartListenerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent splashActivity = new Intent(context, SplashActivity.class);
        splashActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(splashActivity);
    }
}
