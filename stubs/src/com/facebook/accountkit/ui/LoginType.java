// Stand-in for Account Kit's LoginType: the login kind the app asks for.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
