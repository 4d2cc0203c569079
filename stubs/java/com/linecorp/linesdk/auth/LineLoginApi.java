/*
 * Stand-in for the LINE SDK's login entry points (not served here): the login intent names the
 * stand-in login screen, and the login result is read back from the intent that screen returns.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

public class LineLoginApi {
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_WITHOUT_LINE_APP_AUTH = "without_line_app_auth";
    public static final String EXTRA_LOGIN_RESULT = "login_result";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        return new Intent(context, LineLoginActivity.class)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, params.getScopeCodes());
    }

    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId, LineAuthenticationParams params) {
        return getLoginIntent(context, channelId, params).putExtra(EXTRA_WITHOUT_LINE_APP_AUTH, true);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        LineLoginResult result = data == null ? null : (LineLoginResult) data.getSerializableExtra(EXTRA_LOGIN_RESULT);
        return result != null ? result : LineLoginResult.error("no login result in the returned intent");
    }
}
