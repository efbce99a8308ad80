// Stand-in for Firebase Performance's FirebasePerfUrlConnection: instrument() returns the connection it is given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
