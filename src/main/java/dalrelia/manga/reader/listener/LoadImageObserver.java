/*
 * Observer that only logs the received argument's toString at info level under the
 * LoadImageObserver tag.
 */
package dalrelia.manga.reader.listener;

import android.util.Log;

import java.util.Observable;
import java.util.Observer;

public class LoadImageObserver implements Observer {

    @Override
    public void update(Observable o, Object arg) {
        Log.i("LoadImageObserver",arg.toString());
    }
}
