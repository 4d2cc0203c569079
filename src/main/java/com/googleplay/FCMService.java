package com.googleplay;

import com.google.firebase.messaging.FirebaseMessagingService;

/** The app's Firebase messaging service; messages and tokens are handled by the SDK's defaults. */
public class FCMService extends FirebaseMessagingService {
    public static final String TAG = "FCMService";
}
