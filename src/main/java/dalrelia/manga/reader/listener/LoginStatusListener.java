/*
 * Single callback, onLoginStatusChange, that receives a User object.
 */
package dalrelia.manga.reader.listener;

import dalrelia.manga.reader.model.User;

public interface LoginStatusListener {
    void onLoginStatusChange(User user);
}
