/*
 * Stand-in for the LINE SDK's API client (not served here). LINE's servers are not reachable, so
 * logout only forgets what this app keeps of the LINE login for its channel.
 */
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClient {
    private final Context context;
    private final String channelId;

    LineApiClient(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** The preferences file where the login of one channel is kept. */
    public static String tokenStoreName(String channelId) {
        return "com.linecorp.linesdk.accesstoken." + channelId;
    }

    public boolean logout() {
        return context.getSharedPreferences(tokenStoreName(channelId), Context.MODE_PRIVATE)
                .edit().clear().commit();
    }
}
