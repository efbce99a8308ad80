package dalrelia.manga.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dalrelia.manga.reader.listener.LoginStatusListener;
import dalrelia.manga.reader.model.User;

/**
 * Receives "lg_success" and hands the logged-in user from the "user" extra to the listener.
 */
public class LoginStatusReceiver extends BroadcastReceiver {

    private LoginStatusListener listener;

    public LoginStatusReceiver(LoginStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener the broadcast is ignored.
        if (listener != null) {
            // If the "user" extra is missing, the cast passes null on to the listener.
            listener.onLoginStatusChange((User) intent.getSerializableExtra("user"));
        }
    }
}
