package com.dalravel.callback;

/**
 * Choices on the update dialog: install the downloaded file at savePath, or skip the update.
 */
public interface StartStyleUpdateCallback {
    void onClickInstallUpdate(String savePath);

    /**
     * Called when the user declines; no path is passed since nothing gets installed.
     */
    void onSkipUpdate();
}
