package com.pelranor.common;

import android.content.Context;
import android.telephony.TelephonyManager;

public class GlobalMethod {

    /** Turns mobile data on where the platform lets the app; logs where it doesn't. */
    public static void setMobileNetEnable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telephonyManager.setDataEnabled(true);
            System.out.println("setMobileNetEnable: mobile data on");
        } catch (SecurityException e) {
            System.out.println("setMobileNetEnable: not allowed, " + e.getMessage());
        }
    }
}
