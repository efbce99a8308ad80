// Stand-in for Account Kit's AccountKitActivity: shows nothing and finishes at once with an AccountKitLoginResult under RESULT_KEY; signed in (RESULT_OK, sets the current token) when the system property reader.signin.id is set, cancelled (RESULT_CANCELED) otherwise.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.accountkit.AccessToken;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";

    public enum ResponseType {
        TOKEN
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean signedIn = !TextUtils.isEmpty(System.getProperty("reader.signin.id"));
        AccessToken token = null;
        if (signedIn) {
            token = new AccessToken();
            AccountKit.setCurrentAccessToken(token);
        }
        Intent data = new Intent();
        data.putExtra(AccountKitLoginResult.RESULT_KEY, new AccountKitLoginResult(token, !signedIn));
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
