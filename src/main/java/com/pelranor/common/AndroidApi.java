/*
 * The bridge between the cocos2d-x game and Android: IniAndroidApi stores the lobby activity and
 * starts Firebase and the Facebook SDK; the static methods serve the game (resource folder,
 * shortcut, web view over the game), and the native methods are the game library's entry points
 * for the results that Android and the SDKs hand back.
 */
package com.pelranor.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calteto.FacebookSdkLogic;
import com.google.firebase.FirebaseApp;
import com.pelranor.lobby.lobby;

import java.io.File;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

public class AndroidApi {
    public static Cocos2dxActivity mainActivity;
    /** The SDK whose flow runs now, so activity results reach it: 1 Facebook, 2 LINE, 3 Google Play. */
    public static int mSdkType = 0;
    public static final int ResultType_Suc = 0;
    public static final int ResultType_Fail = 1;
    /** Request code of the web page's image chooser (lobby.openImageChooserActivity). */
    public static final int REQUEST_CODE_FILE_CHOOSER = 6;
    private static final String SHORTCUT_ID = "lobby";

    private static String m_strSdPath = "";
    private static WebView webView = null;
    private static ValueCallback<Uri[]> fileChooserCallback = null;

    public static void IniAndroidApi(Cocos2dxActivity activity) {
        mainActivity = activity;
        FirebaseApp.initializeApp(activity);
        FacebookSdkLogic.initFacebookSdk(activity);
    }

    public static native void nativeSendSetUserNameAndPwdReq(String userName, String password);

    public static native void nativeSendUserData(String data);

    public static native void nativeCallBackIntentMsg(String userName, String password, String msg);

    public static native void nativeCallBackImageTake(int result);

    public static native void nativeCallBackGPS(int result, String location);

    public static native void nativeCallBackVacResult(int result, String orderId, String msg, int moneyBase);

    public static native void nativeCallBackFBAuthReult(int result, String userId, String token);

    public static native void nativeCallBackLineAuthReult(int result, String userId, String token, String name, String pictureUrl);

    public static native void nativeCallBackLineShareResult(int result, String msg);

    public static native void nativeCallBackWXAuthResult(int result, String code);

    public static native void nativeCallBackWXShareResult(int result, int shareType, String transParam);

    /** The game's resource folder: hnmj_friend in the app's own files folder when external storage is mounted, else the app's data folder. */
    public static String GetSDResPath() {
        if (m_strSdPath.length() > 0) return m_strSdPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            m_strSdPath = mainActivity.getFilesDir().getAbsolutePath() + "/hnmj_friend/";
            File file = new File(m_strSdPath);
            if (!file.exists()) {
                file.mkdir();
            }
        } else {
            m_strSdPath = mainActivity.getApplicationInfo().dataDir + "/";
        }
        return m_strSdPath;
    }

    public static void ResetSDResPath() {
        m_strSdPath = "";
    }

    public static void DeleteTempApkFile(String strDir) {
        File[] files = new File(strDir).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".apk")) {
                System.out.println("DeleteTempApkFile " + file + " " + file.delete());
            }
        }
    }

    public static void AddShortCut() {
        ShortcutManager shortcutManager = mainActivity.getSystemService(ShortcutManager.class);
        if (shortcutManager == null || !shortcutManager.isRequestPinShortcutSupported()) {
            System.out.println("AddShortCut: pinned shortcuts not supported");
            return;
        }
        Intent launch = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(mainActivity, mainActivity.getClass().getName());
        ShortcutInfo shortcut = new ShortcutInfo.Builder(mainActivity, SHORTCUT_ID)
                .setShortLabel(mainActivity.getApplicationInfo().loadLabel(mainActivity.getPackageManager()))
                .setIcon(Icon.createWithResource(mainActivity, mainActivity.getApplicationInfo().icon))
                .setIntent(launch)
                .build();
        shortcutManager.requestPinShortcut(shortcut, null);
    }

    public static void DelShortCut() {
        ShortcutManager shortcutManager = mainActivity.getSystemService(ShortcutManager.class);
        if (shortcutManager != null) {
            shortcutManager.disableShortcuts(Collections.singletonList(SHORTCUT_ID));
        }
    }

    /** Shows url in the one web view laid over the game; title and flag are the game's and unused here. */
    public static void OpenWebView(final String url, String strTitle, String strFlag) {
        System.out.println("OpenWebView " + url);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView == null || webView.getContext() != mainActivity) {
                    webView = new WebView(mainActivity);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient());
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                            fileChooserCallback = callback;
                            ((lobby) mainActivity).openImageChooserActivity();
                            return true;
                        }
                    });
                    mainActivity.addContentView(webView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                webView.loadUrl(url);
            }
        });
    }

    /** Calls the page's JavaScript function strFunc(a, b, c, d, "s") when a page is open. */
    public static void CallBackJSFunc(String strFunc, int a, int b, int c, int d, String s) {
        if (webView == null) return;
        final String js = strFunc + "(" + a + "," + b + "," + c + "," + d + "," + JSONObject.quote(s) + ")";
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /** Hands the image chosen for the page back to it; a cancel hands back null. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || fileChooserCallback == null) return;
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        fileChooserCallback.onReceiveValue(result);
        fileChooserCallback = null;
    }
}
