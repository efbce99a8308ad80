// Stand-in for Account Kit's AccountKit: the in-memory current token; the current account is the identity named by the system properties reader.signin.id/phone/email, answered on the main thread (an error when reader.signin.id is not set).
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class AccountKit {
    private static AccessToken currentAccessToken;

    private AccountKit() {
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String id = System.getProperty("reader.signin.id");
                if (TextUtils.isEmpty(id)) {
                    callback.onError(new AccountKitError(AccountKitError.Type.LOGIN_INVALIDATED));
                    return;
                }
                callback.onSuccess(new Account(id,
                        new PhoneNumber(System.getProperty("reader.signin.phone", "")),
                        System.getProperty("reader.signin.email")));
            }
        });
    }

    public static void logOut() {
        currentAccessToken = null;
    }
}
