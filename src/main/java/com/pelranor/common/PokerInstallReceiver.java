/*
 * strListenPackage names the package whose install is awaited. onReceive reacts only to
 * package-added broadcasts for that package, then deletes the .apk files in the game's resource
 * folder and stops listening.
 */
package com.pelranor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Waits for the install of the package that the game downloaded, then deletes the downloaded apk. */
public class PokerInstallReceiver extends BroadcastReceiver {
    private static String strListenPackage = "";

    public static void ClearListenInstall() {
        strListenPackage = "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For a package: URI the scheme-specific part is the package name, which is compared to
        // the awaited one.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null
                && strListenPackage.equals(intent.getData().getSchemeSpecificPart())) {
            System.out.println("PokerInstallReceiver installed " + strListenPackage);
            AndroidApi.DeleteTempApkFile(AndroidApi.GetSDResPath());
            ClearListenInstall();
        }
    }
}
