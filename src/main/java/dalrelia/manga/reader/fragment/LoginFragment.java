/*
 * Shows the login screen: it inflates the login layout, sets up the shared NetworkOperator
 * instance with the hosting activity, and keeps a reference to the Digits sign-in button found in
 * that layout. The constants spell out the profile fields and request codes used by social login.
 * Only onCreateView assigns fields here; the remaining fields start as null.
 */
package dalrelia.manga.reader.fragment;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.digits.sdk.android.DigitsAuthButton;
import com.facebook.CallbackManager;
import com.facebook.ProfileTracker;

import dalrelia.manga.reader.R;
import dalrelia.manga.reader.model.User;
import dalrelia.manga.reader.network.NetworkOperator;

public class LoginFragment extends Fragment {

    private static final String tagRequestLoginFacebook = "rqLoginFB";
    private static final String tagRequestLoginGoogle = "rqLoginGoogle";
    private static final String TAG = LoginFragment.class.getName();
    public static int APP_REQUEST_CODE = 99;
    private static final String EMAIL = "email";
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String PICTURE = "picture.type(large)";
    private static final String FIELDS = "fields";
    /**
     * Joins the four field names with commas, giving "id,name,email,picture.type(large)", so a
     * single value can list every requested profile field.
     */
    private static final String REQUEST_FIELDS = TextUtils.join(",", new String[]{ID, NAME, EMAIL, PICTURE});
    private AccountManager mAccountManager;

    private CallbackManager callbackManager;
    private String email;
    private String socialToken;
    private String googleToken;
    private NetworkOperator networkOperator;
    private User user;
    private ProfileTracker profileTracker;
    private DigitsAuthButton digitsLoginBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_login, container, false);

        networkOperator = NetworkOperator.getInstance().init(getActivity(), "");
        // The cast requires the view with id digitsLoginBtn in fragment_login to be a
        // DigitsAuthButton; any other view type throws ClassCastException here.
        digitsLoginBtn = (DigitsAuthButton) root.findViewById(R.id.digitsLoginBtn);

        return root;
    }

}
