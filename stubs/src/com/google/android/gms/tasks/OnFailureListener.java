// Stand-in for GMS Tasks' OnFailureListener (never called: stand-in tasks do not fail).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
