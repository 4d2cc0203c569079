package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/** What the Facebook login screen hands back after a successful login to the request it was started with. */
public class LoginScreenResults {
    public static Intent success(Intent loginIntent, AccessToken token) {
        LoginClient.Request request = loginIntent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        return new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token));
    }
}
