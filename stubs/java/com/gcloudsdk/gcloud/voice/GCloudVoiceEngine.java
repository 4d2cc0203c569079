/*
 * Stand-in for the GCloud voice SDK's engine (the SDK and its voice servers are not here): one
 * instance, init checks its arguments and returns the SDK's result code; no voice is handled.
 */
package com.gcloudsdk.gcloud.voice;

import android.app.Activity;
import android.content.Context;

public class GCloudVoiceEngine {
    public static final int GCLOUD_VOICE_SUCC = 0;
    public static final int GCLOUD_VOICE_PARAM_NULL = 0x1001;

    private static final GCloudVoiceEngine instance = new GCloudVoiceEngine();
    private Context context;
    private Activity activity;

    public static GCloudVoiceEngine getInstance() {
        return instance;
    }

    public int init(Context context, Activity activity) {
        if (context == null || activity == null) {
            return GCLOUD_VOICE_PARAM_NULL;
        }
        this.context = context;
        this.activity = activity;
        return GCLOUD_VOICE_SUCC;
    }
}
