// Stand-in for Account Kit's AccessToken: the token of a successful stand-in Account Kit login.
package com.facebook.accountkit;

public class AccessToken {
}
