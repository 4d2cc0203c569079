package com.pelranor.common;

import android.app.Activity;
import android.content.res.Resources;

/** Keeps the lobby's resources and package name for looking up resources by name. */
public class RTools {
    public static Resources resources;
    public static String packageName;

    public static void Ini(Activity activity) {
        resources = activity.getResources();
        packageName = activity.getPackageName();
    }
}
