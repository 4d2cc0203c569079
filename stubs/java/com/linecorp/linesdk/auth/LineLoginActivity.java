/*
 * Stand-in for the LINE SDK's login screen (LINE's sign-in service is not here): no account can
 * sign in, so it closes at once and hands back an error result.
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LineLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra(LineLoginApi.EXTRA_LOGIN_RESULT,
                LineLoginResult.error("LINE sign-in is not available on this device")));
        finish();
    }
}
