/*
 * Single callback receiving a HashSet of checked Integer values and a String tag.
 */
package dalrelia.manga.reader.listener;

import java.util.HashSet;

public interface RightFilterListener {
    void onSelectionChanged(HashSet<Integer> listChecked, String tag);
}
