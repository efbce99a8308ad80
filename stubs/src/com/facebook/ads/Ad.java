// Stand-in for the Audience Network SDK's Ad: the type handed to ad listeners.
package com.facebook.ads;

public interface Ad {
}
