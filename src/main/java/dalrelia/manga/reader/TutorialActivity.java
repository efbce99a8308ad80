/*
 * Runs the sign-in screen: a tutorial ViewPager on top and four ways to log in, which are
 * Facebook, a Google account already on the device, Account Kit phone login, and a phone flow in
 * PhoneAuthActivity. Each flow puts the person's identity into the shared user field and builds a
 * JSON body whose social_type is 1 for Facebook, 2 for Google and 3 for both phone flows. It then
 * passes that body to NetworkOperator.loginSocial together with a flow-specific success and error
 * listener. On success the listener saves the returned token under "acctk", caches the user, sends
 * a local "lg_success" broadcast and finishes. Screens launched for a result come back through
 * onActivityResult under request codes 99, 2418 and 234, and pDialog is the one progress dialog
 * that every flow shows and dismisses.
 */
package dalrelia.manga.reader;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.digits.sdk.android.DigitsAuthButton;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import dalrelia.manga.reader.adapter.TutorialAdapter;
import dalrelia.manga.reader.common.CacheUtils;
import dalrelia.manga.reader.common.LocaleUtils;
import dalrelia.manga.reader.common.Utils;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;
import dalrelia.manga.reader.widget.LocaleContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class TutorialActivity extends AppCompatActivity {
    private static final String TAG = TutorialActivity.class.getName();
    /**
     * These two tags are the only request tags the progress dialog's cancel handler asks
     * NetworkOperator to drop.
     */
    private static final String tagRequestLoginFacebook = "rqLoginFB";
    private static final String tagRequestLoginGoogle = "rqLoginGoogle";
    /**
     * Request code for AccountKitActivity, matched in onActivityResult; the phone screen and
     * Google consent use the literals 2418 and 234 instead.
     */
    public static int APP_REQUEST_CODE = 99;

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String EMAIL = "email";
    private static final String PICTURE = "picture.type(large)";
    private static final String FIELDS = "fields";
    /**
     * Evaluates to "id,name,email,picture.type(large)", sent as the Graph "fields" parameter so
     * /me returns exactly the keys parseUserInfo reads.
     */
    private static final String REQUEST_FIELDS =
            TextUtils.join(",", new String[]{ID, NAME, EMAIL, PICTURE});
    /**
     * AccountManager auth-token type for Google: the "oauth2:" prefix followed by space-separated
     * scopes for email and profile info.
     */
    private static final String GOOGLE_SCOPE =
            "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";


    private ProfileTracker profileTracker;
    private TutorialAdapter tutorialAdapter;
    /**
     * Assigned only inside getAccounts, so onClickLoginGoogle must run before any getAuthToken
     * call that uses it, including the retry after consent.
     */
    private AccountManager mAccountManager;
    /**
     * Remembered when an account is picked so the retry after the consent screen (request code
     * 234) asks for a token for the same account.
     */
    private android.accounts.Account googleAccount;
    private NetworkOperator networkOperator;
    private DigitsAuthButton digitsLoginBtn;
    private CallbackManager callbackManager;
    private ViewPager viewPager;
    private ProgressDialog pDialog;

    /**
     * Shared by every flow: each one replaces it with a new User before calling loginSocial, and
     * the success listeners complete and cache whatever it holds when the response arrives.
     */
    private User user;
    /**
     * This field, googleToken and socialToken are written only by OnTokenAcquired in the Google
     * flow.
     */
    private String email;
    private String googleToken;
    private String socialToken;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Reports lifecycle timestamps to Firebase Performance's app start trace under this
        // activity's class name; onStart and onResume do the same.
        AppStartTrace.setLauncherActivityOnCreateTime("dalrelia.manga.reader.TutorialActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // viewPager must be looked up first, because setUpViewPager attaches the adapter to it.
        setUpViewPager();

        //set up for facebook, google and account kit to login
        setupForLoginBehaviour();
    }

    @Override
    protected void attachBaseContext(Context basecontext) {
        // Wraps the base context with the locale from LocaleUtils before the activity binds to it,
        // so every resource string on this screen resolves in that language.
        Locale locale = LocaleUtils.getLanguageType(basecontext);
        super.attachBaseContext(LocaleContextWrapper.wrap(basecontext, locale));
    }

    private void setUpViewPager(){
        // Uses the support fragment manager so the tutorial pages are fragments owned by this
        // activity.
        tutorialAdapter = new TutorialAdapter(getSupportFragmentManager());

        viewPager.setAdapter(tutorialAdapter);
        tutorialAdapter.notifyDataSetChanged();
    }

    private void setupForLoginBehaviour(){
        //set up network operator
        networkOperator = NetworkOperator.getInstance().init(this, "");

        //set up progress dialog
        pDialog = new ProgressDialog(TutorialActivity.this);
        pDialog.setMessage(getResources().getString(R.string.loading));
        // Touching outside does not close the dialog, so only a back-key cancel reaches the
        // listener below.
        pDialog.setCanceledOnTouchOutside(false);
        // Cancelling the dialog asks NetworkOperator to drop any pending request under the
        // Facebook or Google tag.
        pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                networkOperator.cancelRequestByTag(tagRequestLoginFacebook);
                networkOperator.cancelRequestByTag(tagRequestLoginGoogle);
            }
        });

        // set up for facebook login
        String fbKeyHash = Utils.getFacebooKKeyHash(this);
        // The key hash from Utils is only logged here, where it can be read off the device log.
        Log.i(TAG, "keyhash:" + fbKeyHash);
        // Must exist before any result arrives, because onActivityResult passes every result to it
        // unconditionally.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A successful Facebook login does not carry the profile, so a /me Graph request
                // with REQUEST_FIELDS is made and its JSON goes to parseUserInfo.
                Log.i(TAG, "FBCallback login success");

                GraphRequest.GraphJSONObjectCallback jsonObjectCallback = new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                        parseUserInfo(jsonObject);


                    }
                };
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(), jsonObjectCallback);
                Bundle parameters = new Bundle();
                parameters.putString(FIELDS, REQUEST_FIELDS);
                request.setParameters(parameters);
                // Runs asynchronously; the callback above fires later with the JSON, or with null
                // when the request fails.
                GraphRequest.executeBatchAsync(request);


            }

            @Override
            public void onCancel() {
                Log.i(TAG, "Cancel login facebook");
                // A cancelled Facebook dialog only closes the progress dialog, with no toast and
                // no server call.
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(TutorialActivity.this, R.string.login_error, Toast.LENGTH_LONG).show();
                Log.e(TAG, error.getMessage());

                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

            }
        });

        // Builds a user from the SDK's Profile and then fetches /me again. With the login
        // callback, a new Facebook login can reach parseUserInfo, and so the server login, from
        // both places.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Log.i(TAG, "FBOnCurrentProfileChanged");
                // These fields are short-lived, because parseUserInfo creates a fresh User from
                // the Graph JSON when the request completes.
                user = new User();
                user.setUserName(currentProfile.getId());
                user.setName(currentProfile.getName());
                user.setPicture(currentProfile.getProfilePictureUri(256, 256).toString());

                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                                parseUserInfo(jsonObject);
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString(FIELDS, REQUEST_FIELDS);
                request.setParameters(parameters);
                GraphRequest.executeBatchAsync(request);
            }
        };
    }


    /**
     * Only closes the activity; nothing is passed back to the caller.
     */
    public void startHome() {
        finish();
    }

    /**
     * Back is swallowed, so the screen closes only through finish(), which runs after a successful
     * server login or from startHome.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Facebook SDK gets every result first, and the LoginManager callback registered in
        // setupForLoginBehaviour fires from here.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == APP_REQUEST_CODE) { // confirm that this response matches your request
            // Account Kit returns its outcome as a parcelable under this extra key: it is an
            // error, a cancellation, or a success with an access token or authorization code.
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            // On error two toasts appear: the generic login_error now, and the error type's
            // message through toastMessage at the end.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();
                Toast.makeText(TutorialActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
            } else if (loginResult.wasCancelled()) {
                // A null toastMessage makes the final isEmpty check skip the toast, so a cancel
                // only closes the dialog.
                toastMessage = null;
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
            } else {
                toastMessage = getString(R.string.login_success);
                if (loginResult.getAccessToken() != null) {
                    Log.i(TAG, "token received");
                } else {
                    Log.i(TAG, "authenCode received");
                }
                // The login result alone has no phone number, so the account is fetched, and the
                // server call happens inside its callback.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(final Account account) {
                        String accountKitId = account.getId();

                        //get phone number
                        PhoneNumber phoneNumber = account.getPhoneNumber();
                        String phoneNo = phoneNumber.toString();
                        String email = account.getEmail();
                        user = new User();
                        if (!TextUtils.isEmpty(email))
                            user.setEmail(email);
                        // In this path the display name is the phone number and the user name is
                        // the Account Kit id.
                        user.setName(phoneNo);
                        user.setUserName(accountKitId);
                        user.setPhoneNo(phoneNo);


                        //call server to register and login
                        JSONObject jsonSending = new JSONObject();
                        try {
                            if (!TextUtils.isEmpty(user.getEmail()))
                                jsonSending.put("email", user.getEmail());
                            jsonSending.put("phone", user.getPhoneNo());

                            jsonSending.put("social_id", accountKitId);
                            jsonSending.put("client", "android");
                            String deviceToken = MyApplication.getInstance().getDeviceToken();
                            if (!TextUtils.isEmpty(deviceToken))
                                jsonSending.put("device_token", deviceToken);
                            // 3 is the social_type sent by all phone-based logins, on the Account
                            // Kit paths and the PhoneAuthActivity path alike.
                            jsonSending.put("social_type", 3);
                            jsonSending.put("firebase_md5", getString(R.string.serverKey));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String jsonContent = jsonSending.toString();
                        // Account Kit and PhoneAuthActivity logins share the loginAccountKit
                        // listeners.
                        networkOperator.loginSocial(jsonContent, loginAccountKitSuccessListener, loginAccountKitErrorListener);

                    }

                    @Override
                    public void onError(final AccountKitError error) {
                        // Handle Error
                        Log.e(TAG, error.toString());
                        Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Shows the Account Kit error message or login_success; nothing is shown for a cancel.
            if (!TextUtils.isEmpty(toastMessage))
                Toast.makeText(
                        this,
                        toastMessage,
                        Toast.LENGTH_LONG)
                        .show();
        } else if (requestCode == 2418 && resultCode == RESULT_OK) {

            // Read the phone auth result
            String phoneNum = data.getStringExtra("phone");
            // PhoneAuthActivity returns its result as plain string extras "phone", "email" and
            // "id", and they are read only when the result is RESULT_OK.
            String emailAddress = data.getStringExtra("email");
            String accountKitId = data.getStringExtra("id");

            // Builds the same user and JSON as the Account Kit branch above: phone as name, id as
            // user name, and email only when it is non-empty.
            user = new User();
            if (!TextUtils.isEmpty(emailAddress))
                user.setEmail(emailAddress);
            user.setName(phoneNum);
            user.setUserName(accountKitId);
            user.setPhoneNo(phoneNum);

            //call server to register and login
            JSONObject jsonSending = new JSONObject();
            try {
                if (!TextUtils.isEmpty(user.getEmail()))
                    jsonSending.put("email", user.getEmail());
                jsonSending.put("phone", user.getPhoneNo());
                jsonSending.put("social_id", accountKitId);
                jsonSending.put("client", "android");
                String deviceToken = MyApplication.getInstance().getDeviceToken();
                if (!TextUtils.isEmpty(deviceToken))
                    jsonSending.put("device_token", deviceToken);
                jsonSending.put("social_type", 3);
                jsonSending.put("firebase_md5", getString(R.string.serverKey));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String jsonContent = jsonSending.toString();
            Log.d(TAG, "phone login request prepared");
            networkOperator.loginSocial(jsonContent, loginAccountKitSuccessListener, loginAccountKitErrorListener);

        } else if (requestCode == 234) {
            // Back from Google's consent screen: once access is granted the token is asked again.
            if (resultCode == RESULT_OK) {
                // Asks again with the same scope and the account saved in googleAccount;
                // OnTokenAcquired then gets either the token or yet another consent intent.
                mAccountManager.getAuthToken(googleAccount, GOOGLE_SCOPE, new Bundle(), this, new OnTokenAcquired(), new Handler());
            } else if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }


    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("dalrelia.manga.reader.TutorialActivity");
        // onActivityResult runs before onResume, so a dialog shown before a login screen was
        // launched is closed on return, even while the server call that onActivityResult just
        // started is still pending.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        super.onResume();
    }

    private void callServerLoginFacebook() {
        if (!pDialog.isShowing())
            pDialog.dismiss();

        // The server call needs a live Facebook session; with no current token it only logs, and
        // nothing is sent.
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token == null) {
            Log.i(TAG, "Facebook token is null");
        } else {
            // Starts empty, so a JSONException while building leaves an empty string as the body
            // handed to loginSocial.
            String jsonContent = "";

            //call server to register
            JSONObject jsonSending = new JSONObject();
            try {
                // Facebook may not return an email, so an empty string is sent in that case rather
                // than leaving the key out.
                jsonSending.put("email", TextUtils.isEmpty(user.getEmail()) ? "" : user.getEmail());
                // social_id comes from the Graph "id" in parseUserInfo; when that was absent it is
                // null, and org.json's put with a null value stores no key.
                jsonSending.put("social_id", user.social_id);
                jsonSending.put("client", "android");
                jsonSending.put("social_type", 1);
                jsonSending.put("firebase_md5", getString(R.string.serverKey));
                String deviceToken = MyApplication.getInstance().getDeviceToken();
                if (!TextUtils.isEmpty(deviceToken))
                    jsonSending.put("device_token", deviceToken);
                jsonContent = jsonSending.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Facebook logins get their own listener pair, which behaves the same as the Account
            // Kit pair.
            networkOperator.loginSocial(jsonContent, loginFacebookSuccessListener, loginFacebookErrorListener);

        }
    }


    //OnCLickListener for controls
    //Login digits auth button
    public void onClickLoginDigits(View view) {
        // Shows the dialog and launches PhoneAuthActivity under request code 2418;
        // onActivityResult picks up the result.
        if (pDialog != null && !pDialog.isShowing())
            pDialog.show();

        Intent intent = new Intent(this, PhoneAuthActivity.class);
        startActivityForResult(intent, 2418);
    }


    //Login account kit button
    public void onClickLoginAccountKit(View view) {
        // The dialog is shown before either branch, so both paths rely on the server listeners or
        // the Account Kit callbacks to close it.
        if (pDialog != null && !pDialog.isShowing())
            pDialog.show();

        final com.facebook.accountkit.AccessToken accessToken = AccountKit.getCurrentAccessToken();

        // An existing Account Kit session skips the phone UI and goes straight to fetching the
        // account and logging in at the server.
        if (accessToken != null) {
            //already logged in, fetch the account and log in at the server
            AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                @Override
                public void onSuccess(final Account account) {
                    String accountKitId = account.getId();
                    PhoneNumber phoneNumber = account.getPhoneNumber();
                    String phoneNo = phoneNumber.toString();
                    String email = account.getEmail();
                    user = new User();
                    if (!TextUtils.isEmpty(email))
                        user.setEmail(email);
                    // Unlike onActivityResult, this path sets the name to the Account Kit id and
                    // leaves the user name unset.
                    user.setName(accountKitId);
                    user.setPhoneNo(phoneNo);

                    //call server to register and login
                    JSONObject jsonSending = new JSONObject();
                    try {
                        if (!TextUtils.isEmpty(user.getEmail()))
                            jsonSending.put("email", user.getEmail());
                        jsonSending.put("phone", user.getPhoneNo());
                        jsonSending.put("social_id", accountKitId);
                        jsonSending.put("client", "android");
                        jsonSending.put("social_type", 3);
                        jsonSending.put("firebase_md5", getString(R.string.serverKey));
                        String deviceToken = MyApplication.getInstance().getDeviceToken();
                        if (!TextUtils.isEmpty(deviceToken))
                            jsonSending.put("device_token", deviceToken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String jsonContent = jsonSending.toString();
                    networkOperator.loginSocial(jsonContent, loginAccountKitSuccessListener, loginAccountKitErrorListener);

                }

                @Override
                public void onError(final AccountKitError error) {
                    // Handle Error
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // With no session, Account Kit's phone login UI is started with a TOKEN response type;
            // its result returns under APP_REQUEST_CODE.
            Intent intent = new Intent(this, AccountKitActivity.class);
            AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                    new AccountKitConfiguration.AccountKitConfigurationBuilder(
                            LoginType.PHONE,
                            AccountKitActivity.ResponseType.TOKEN);

            //set default country CODE
            configurationBuilder.setDefaultCountryCode("vn");
            // The built configuration goes into the intent extra that AccountKitActivity reads.
            intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build());
            startActivityForResult(intent, APP_REQUEST_CODE);

        }
    }

    /**
     * Every branch shows the same error_occur toast; the branches differ only in whether the HTTP
     * status code, the message or nothing is logged.
     */
    private Response.ErrorListener loginAccountKitErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error, String tag) {
            if (!Utils.isActivityDestroyed(TutorialActivity.this)) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                // networkResponse is non-null only when the server answered, for example with a
                // 500, so its status code is logged; otherwise the error's message is used if
                // present.
                if (error.networkResponse != null) {
                    Log.e("loginAccountKitError", "Error status " + error.networkResponse.statusCode);
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                } else if (error.getMessage() != null) {
                    Log.e("loginAccountKitError", "Error status " + error.getMessage());
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                }
            }

        }
    };

    /**
     * Shared with the PhoneAuthActivity flow. It does nothing once the activity is destroyed,
     * because the response arrives asynchronously and may come after the screen has gone.
     */
    private Response.Listener<JSONObject> loginAccountKitSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String tag) {
            Log.i(TAG, "login response received");

            if (!Utils.isActivityDestroyed(TutorialActivity.this)) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                try {
                    // A response without a "status" key counts as success, so only an explicit
                    // "status": false takes the error branch.
                    boolean status = true;
                    if (response.has("status")) {
                        status = response.getBoolean("status");
                    }
                    if (status) {
                        if (response.has("data")) {
                            // Example: {"data":{"user_id":5,"is_admin":1,"token":"t"}} stores "t"
                            // under "acctk", then sets userId 5 and admin true; a missing user_id
                            // or is_admin throws and shows login_error.
                            JSONObject data = response.getJSONObject("data");
                            int userId = data.getInt("user_id");
                            // The token is committed synchronously before the user is finished, so
                            // it is saved even if the is_admin read below throws.
                            if (data.has("token"))
                                MyApplication.getInstance().getSharedPreferences()
                                        .edit()
                                        .putString("acctk", data.getString("token"))
                                        .commit();
                            else
                                Log.e(TAG, "Has no token value");

                            // Assumes user was set by the flow that sent this request; each flow
                            // assigns it before calling loginSocial.
                            user.userId = userId;
                            user.setAdmin(data.getInt("is_admin") == 1);
                        }

                        // Caching, broadcasting and finishing happen even when "data" was missing,
                        // in which case the user keeps its default userId and admin flag.
                        if (user != null) {
                            CacheUtils.cacheUser(TutorialActivity.this, user);
                            Intent intent = new Intent("lg_success");
                            intent.putExtra("user", user);
                            LocalBroadcastManager.getInstance(TutorialActivity.this).sendBroadcast(intent);
                            TutorialActivity.this.finish();

                        }


                    } else {
                        // Appends the server's "message" in parentheses; if that key is missing,
                        // getString throws and the catch shows the bare login_error.
                        Toast.makeText(TutorialActivity.this, getString(R.string.login_error) +
                                "(" + response.getString("message") + ")", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Any malformed success body ends up here with a generic login_error toast,
                    // and the activity stays open.
                    Toast.makeText(TutorialActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    };


    //login with facebook button
    public void onClickLoginFacebook(View view) {
        // With no session, the Facebook login UI is started and the result flows through
        // onActivityResult to the registered callback; with a session, /me is fetched directly,
        // with no dialog shown.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        //whether user has a facebook session
        if (accessToken == null) {
            // The permission list holds one element, the single string "public_profile,email".
            LoginManager.getInstance().logInWithReadPermissions(TutorialActivity.this, Arrays.asList("public_profile,email"));

        } else {
            // already logged in, request the profile again
            GraphRequest.GraphJSONObjectCallback jsonObjectCallback = new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                    parseUserInfo(jsonObject);
                }
            };
            // Same Graph request as in the login callback, reusing the stored token, so both paths
            // end in parseUserInfo.
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken, jsonObjectCallback);
            Bundle parameters = new Bundle();
            parameters.putString(FIELDS, REQUEST_FIELDS);
            request.setParameters(parameters);
            GraphRequest.executeBatchAsync(request);

        }
    }

    /**
     * Turns the Graph /me JSON into a fresh user and starts the server login. noFacebookData stays
     * true unless at least one of id, name, email or picture is present, and then login_error is
     * shown.
     */
    private void parseUserInfo(JSONObject jsonObject) {
        boolean noFacebookData = true;
        try {
            user = new User();
            // A failed profile request (e.g. offline) brings no object: the login error below.
            if (jsonObject == null) {
                throw new JSONException("No Facebook profile");
            }
            // The Graph id serves as both the user name and the social_id sent to the server.
            // Example: {"id":"123","name":"A"} gives user name "123", social_id "123" and name
            // "A".
            if (jsonObject.has(ID)) {
                noFacebookData = false;
                user.setUserName(jsonObject.getString(ID));
                user.social_id = jsonObject.getString(ID);
            }
            if (jsonObject.has(NAME)) {
                noFacebookData = false;
                user.setName(jsonObject.getString(NAME));
            }
            if (jsonObject.has(EMAIL)) {
                noFacebookData = false;
                user.setEmail(jsonObject.getString(EMAIL));
            }
            if (jsonObject.has("picture")) {
                noFacebookData = false;
                // The URL is nested at picture.data.url; if "data" or "url" is missing, the throw
                // skips callServerLoginFacebook, and since noFacebookData is already false, no
                // toast appears either.
                user.setPicture(jsonObject.getJSONObject("picture").getJSONObject("data").getString("url"));
            }

            // Runs for any non-null object, even an empty {} where every key is absent; in that
            // case the server is called and the login_error toast below is shown as well.
            callServerLoginFacebook();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after the null-object exception or when no known key was present.
        if (noFacebookData) {
            Toast.makeText(TutorialActivity.this, R.string.login_error, Toast.LENGTH_LONG).show();

            if (pDialog.isShowing())
                pDialog.dismiss();
        }

    }

    /**
     * Same handling as the Account Kit error listener, with its own log tag.
     */
    private Response.ErrorListener loginFacebookErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error, String tag) {
            if (!Utils.isActivityDestroyed(TutorialActivity.this)) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                if (error.networkResponse != null) {
                    Log.e("loginFacebookError", "Error status " + error.networkResponse.statusCode);
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                } else if (error.getMessage() != null) {
                    Log.e("loginFacebookError", "Error status " + error.getMessage());
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                }
            }

        }
    };

    /**
     * Same handling as the Account Kit success listener: a missing status counts as success, and
     * the token is stored before userId and is_admin are set.
     */
    private Response.Listener<JSONObject> loginFacebookSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String tag) {
            Log.i(TAG, "login response received");


            if (!Utils.isActivityDestroyed(TutorialActivity.this)) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                try {
                    boolean status = true;
                    if (response.has("status")) {
                        status = response.getBoolean("status");
                    }
                    if (status) {
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            int userId = data.getInt("user_id");
                            if (data.has("token"))
                                MyApplication.getInstance().getSharedPreferences()
                                        .edit()
                                        .putString("acctk", data.getString("token"))
                                        .commit();
                            else
                                Log.e(TAG, "Has no token value");

                            user.userId = userId;
                            user.setAdmin(data.getInt("is_admin") == 1);
                        }

                        if (user != null) {
                            CacheUtils.cacheUser(TutorialActivity.this, user);
                            Intent intent = new Intent("lg_success");
                            intent.putExtra("user", user);
                            LocalBroadcastManager.getInstance(TutorialActivity.this).sendBroadcast(intent);
                            TutorialActivity.this.finish();

                        }


                    } else {
                        Toast.makeText(TutorialActivity.this, getString(R.string.login_error) +
                                "(" + response.getString("message") + ")", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TutorialActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }
            }

        }
    };


    //login with google button
    public void onClickLoginGoogle(View view) {
        // getAccounts also sets mAccountManager, which the click handler below and the consent
        // retry both depend on.
        android.accounts.Account[] accs = getAccounts();
        String[] accounts;

        // An empty array still opens the chooser dialog, just with no items to pick.
        if (accs == null) {
            accounts = new String[0];
        } else {
            accounts = getAccountNames(accs);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_google_account);


        // The names are listed in the same order as accs, so which indexes straight into accs.
        builder.setItems(accounts, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pDialog != null && !pDialog.isShowing())
                    pDialog.show();

                Bundle options = new Bundle();
                // Saved for the consent retry in onActivityResult.
                googleAccount = accs[which];
                mAccountManager.getAuthToken(accs[which],
                        GOOGLE_SCOPE, options, TutorialActivity
                                .this, new OnTokenAcquired(), new Handler()
                );
            }
        });

        // Cancelling the chooser closes the progress dialog if it was showing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Receives the getAuthToken result on the Handler created in the click handler or
     * onActivityResult. It either launches Google's consent screen, or uses the token to fetch the
     * profile and log in at the server.
     */
    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try {
                // Get the result of the operation from the AccountManagerFuture.
                Bundle bundle = result.getResult();
                // A KEY_INTENT in the bundle means the user must approve access first; the
                // approval comes back to onActivityResult under request code 234.
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                if (launch != null) {
                    startActivityForResult(launch, 234);
                } else {
                    bundle = result.getResult();
                    googleToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // The user returned by NetworkOperator reports failure through its error field
                    // rather than by throwing.
                    User userInfo = networkOperator.callGoogleApi(googleToken);
                    // A non-null error shows that text and stops the flow here, with no server
                    // login.
                    if (userInfo.error != null) {
                        Toast.makeText(TutorialActivity.this, userInfo.error, Toast.LENGTH_LONG).show();
                        Log.e(TAG, "OnTokenAcquired " + userInfo.error);
                        if (pDialog.isShowing())
                            pDialog.dismiss();
                    } else {
                        email = userInfo.getEmail();
                        socialToken = googleToken;
                        user = userInfo;

                        //call server to register and login
                        JSONObject jsonSending = new JSONObject();
                        try {
                            // Google logins always send the email key, and social_id only when the
                            // profile had one.
                            jsonSending.put("email", email);
                            if (!TextUtils.isEmpty(user.social_id))
                                jsonSending.put("social_id", user.social_id);
                            jsonSending.put("client", "android");
                            String deviceToken = MyApplication.getInstance().getDeviceToken();
                            if (!TextUtils.isEmpty(deviceToken))
                                jsonSending.put("device_token", deviceToken);
                            // 2 marks a Google login to the server.
                            jsonSending.put("social_type", 2);
                            jsonSending.put("firebase_md5", getString(R.string.serverKey));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String jsonContent = jsonSending.toString();
                        networkOperator.loginSocial(jsonContent, loginGoogleSuccessListener, loginGoogleErrorListener);

                    }
                }
            } catch (OperationCanceledException e) {
                // A cancelled token request is only logged, with no toast.
                e.printStackTrace();
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                // Authenticator, I/O, interrupt and execution failures all show the exception's
                // message as a toast.
                Toast.makeText(TutorialActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(TutorialActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (InterruptedException e) {
                e.printStackTrace();
                Toast.makeText(TutorialActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            } catch (ExecutionException e) {
                Toast.makeText(TutorialActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists only accounts of type "com.google" and also caches the AccountManager in
     * mAccountManager.
     */
    private android.accounts.Account[] getAccounts() {
        mAccountManager = AccountManager.get(this);
        android.accounts.Account[] accounts = mAccountManager.getAccountsByType("com.google");
        return accounts;
    }

    /**
     * Builds a name array parallel to the accounts, so index i in one matches index i in the
     * other.
     */
    private String[] getAccountNames(android.accounts.Account[] accounts) {
        String[] names = new String[accounts.length];
        for (int ii = 0; ii < names.length; ii++) {
            names[ii] = accounts[ii].name;
        }

        return names;
    }

    /**
     * Same handling as the other two error listeners, logging under its own tag.
     */
    private Response.ErrorListener loginGoogleErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error, String tag) {
            if (!Utils.isActivityDestroyed(TutorialActivity.this)) {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();


                if (error.networkResponse != null) {
                    Log.e("loginGoogleError", "Error status " + error.networkResponse.statusCode);
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                } else if (error.getMessage() != null) {
                    Log.e("loginGoogleError", "Error status " + error.getMessage());
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(TutorialActivity.this, R.string.error_occur, Toast.LENGTH_LONG).show();

                }
            }

        }
    };

    /**
     * Unlike the other two success listeners, this one leaves pDialog alone, and onDestroy closes
     * it after finish().
     */
    private Response.Listener<JSONObject> loginGoogleSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response, String tag) {
            Log.i(TAG, "login response received");

            if (!Utils.isActivityDestroyed(TutorialActivity.this)) {
                try {
                    boolean status = true;
                    if (response.has("status")) {
                        status = response.getBoolean("status");
                    }
                    if (status) {
                        // Everything here depends on user being set by OnTokenAcquired; when it is
                        // null, a successful status does nothing.
                        if (user != null) {
                            if (response.has("data")) {
                                JSONObject data = response.getJSONObject("data");
                                int userId = data.getInt("user_id");
                                user.userId = userId;
                                user.setAdmin(data.getInt("is_admin") == 1);
                                // Here userId and is_admin are read before the token, so a missing
                                // is_admin throws before the token is saved.
                                if (data.has("token"))
                                    MyApplication.getInstance().getSharedPreferences()
                                            .edit()
                                            .putString("acctk", data.getString("token"))
                                            .commit();
                                else
                                    Log.e(TAG, "Has no token value");

                            }
                            // Runs whether or not "data" was present, as in the other success
                            // listeners.
                            CacheUtils.cacheUser(TutorialActivity.this, user);
                            Intent intent = new Intent("lg_success");
                            intent.putExtra("user", user);
                            LocalBroadcastManager.getInstance(TutorialActivity.this).sendBroadcast(intent);
                            TutorialActivity.this.finish();

                        }


                    } else {
                        Toast.makeText(TutorialActivity.this, getString(R.string.login_error) +
                                "(" + response.getString("message") + ")", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(TutorialActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // closed first.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        super.onDestroy();

    }

    @Override
    protected void onStart() {
        // Records the start-trace timestamp before the superclass starts the activity.
        AppStartTrace.setLauncherActivityOnStartTime("dalrelia.manga.reader.TutorialActivity");
        super.onStart();

    }
}
