// Stand-in for Account Kit's AccountKitCallback: the callbacks the app implements.
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {
    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
