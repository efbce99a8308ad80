/*
 * Turns a broadcast with the action "F5Cate" into a call to the RefreshCateCallback given at
 * construction. Intents with any other action are ignored, and a matching intent with no callback
 * only logs an error.
 */
package dalrelia.manga.reader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RefreshListCateReceiver extends BroadcastReceiver {

    private RefreshCateCallback refreshCateCallback;
    /**
     * Public so the same action string can be used both when sending the broadcast and when
     * registering this receiver.
     */
    public static final String FILTER_ACTION = "F5Cate";

    public RefreshListCateReceiver(RefreshCateCallback refreshCateCallback) {
        this.refreshCateCallback = refreshCateCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null && FILTER_ACTION.equals(intent.getAction())) {
            if (refreshCateCallback != null) {
                refreshCateCallback.onRefreshList();
            }   else {
                Log.e("RefreshOnReceive", "Has no callback");
            }
        }
    }

    public interface RefreshCateCallback {
        void onRefreshList();
    }
}
