package com.dalravel.callback;

/**
 * Receives the update download's progress, 0 to 100.
 */
public interface DownloadProgressCallback {
    /**
     * An int, so progress arrives in whole-percent steps only.
     */
    void onProgressDownloadUpdate(int progress);
}
