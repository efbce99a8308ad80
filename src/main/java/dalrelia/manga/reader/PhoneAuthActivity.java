/*
 * Starts the phone-number login screen of Account Kit and turns what it returns into this
 * activity's own result for the caller. onCreate launches AccountKitActivity once, and
 * onActivityResult checks the login result that comes back. When that result shows success, the
 * current account is fetched asynchronously, and its callback sets the result and finishes. Every
 * other outcome ends the activity with RESULT_CANCELED.
 */
package dalrelia.manga.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;

/**
 * Phone-number sign-in for TutorialActivity (request 2418): verifies the phone with Account Kit and
 * returns RESULT_OK with the extras "phone", "email" and "id" (the Account Kit id), or RESULT_CANCELED.
 */
public class PhoneAuthActivity extends Activity {
    /**
     * onActivityResult does not compare this code, so any result that reaches it is treated as the
     * Account Kit screen's.
     */
    private static final int PHONE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after a recreation the Account Kit screen is already on top, and
        // starting it again would stack a second one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(this, AccountKitActivity.class);
            intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                    new AccountKitConfiguration.AccountKitConfigurationBuilder(
                            LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN).build());
            startActivityForResult(intent, PHONE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the launched screen ends without a result, for example when the user
        // backs out; that is handled the same as a cancel.
        AccountKitLoginResult loginResult = data == null ? null
                : (AccountKitLoginResult) data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
        // A missing result, an error and a cancel all end the same way, so the caller only has to
        // handle two outcomes.
        if (loginResult == null || loginResult.getError() != null || loginResult.wasCancelled()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The lookup is asynchronous, and the activity stays open until one of the two callbacks
        // finishes it.
        AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                Intent result = new Intent();
                result.putExtra("phone", account.getPhoneNumber().toString());
                result.putExtra("email", account.getEmail());
                result.putExtra("id", account.getId());
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onError(AccountKitError error) {
                // A failed account lookup after a successful phone check is also reported as a
                // cancel, so no partial extras are returned.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
