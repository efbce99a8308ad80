/*
 * Callback with three outcomes: accept with a PromoteItem list, skip one item, or cancel.
 */
package com.dalravel.callback;

import com.dalravel.model.PromoteItem;

import java.util.ArrayList;

public interface StartStyleCallback {
    void onAccept(ArrayList<PromoteItem> listApp);

    void onSkip(int which, String promoteKey, PromoteItem currentApp);

    void onCancel(int mOldStep, String promoteKey);
}
