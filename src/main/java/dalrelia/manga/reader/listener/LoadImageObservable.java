/*
 * Relays a LoadImageStatus to every registered java.util observer each time broadcast is called.
 */
package dalrelia.manga.reader.listener;

import java.util.Observable;

import dalrelia.manga.reader.model.LoadImageStatus;

public class LoadImageObservable extends Observable {

    public void broadcast(LoadImageStatus message) {
        // notifyObservers sends nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(message);
    }
}
