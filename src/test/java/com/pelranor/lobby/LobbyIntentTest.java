/*
 * Checks how the lobby handles incoming intents and its WebView: shared login data and push extras
 * sent to the game, push URLs opened in the WebView, lifecycle events passed to the page, and the
 * file chooser's answer. Intents after launch go through deliver, which mimics a running activity
 * receiving a new intent.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.douzhen.twmj.host.ShadowNativeGame;
import com.pelranor.common.AndroidApi;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LobbyIntentTest {

    @Before
    public void clear() {
        ShadowNativeGame.calls.clear();
    }

    private static void deliver(ActivityController<lobby> controller, Intent intent) {
        // Pauses, hands the intent in as a new intent and resumes, the order in which a running
        // activity receives one, so the lobby handles it during that resume.
        controller.pause().newIntent(intent).resume();
    }

    /**
     * Searches the content view's children from the last added, so the newest WebView is found;
     * returns null when there is none.
     */
    private static WebView webViewOf(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i) instanceof WebView) return (WebView) content.getChildAt(i);
        }
        return null;
    }

    @Test
    public void sharedLoginAndPushExtrasReachTheGame() {
        // Launches with a shared text intent carrying credentials and an 11-character dateUser.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra("userName", "ann").putExtra("password", "pw").putExtra("dateUser", "12345678901");
        ActivityController<lobby> controller = Robolectric.buildActivity(lobby.class, share).setup();
        assertEquals(Arrays.asList("ann pw"), ShadowNativeGame.callsOf("nativeSendSetUserNameAndPwdReq"));
        // The extra-data line is sent first, then dateUser itself; with shared data present no
        // shortcut is pinned, unlike a plain start.
        assertEquals(Arrays.asList("game_ProcessExtraData=null", "12345678901"), ShadowNativeGame.callsOf("nativeSendUserData"));
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts().isEmpty());

        // a dateUser of 10 characters is no user data: the plain start follows, once
        ShadowNativeGame.calls.clear();
        deliver(controller, new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("dateUser", "1234567890"));
        assertEquals(Arrays.asList("game_ProcessExtraData=null", "1"), ShadowNativeGame.callsOf("nativeSendUserData"));

        Intent push = new Intent().putExtra("push_Msg", "table ready").putExtra("push_Count", 7);
        // The same push with count 7, delivered twice, is reported once; absent credentials are
        // sent as nll.
        deliver(controller, push);
        deliver(controller, push);
        assertEquals(Arrays.asList("nll nll table ready"), ShadowNativeGame.callsOf("nativeCallBackIntentMsg"));
        deliver(controller, new Intent().putExtra("push_Msg", "again").putExtra("push_Count", 8)
                .putExtra("push_UserName", "ann").putExtra("push_PassWd", "pw"));
        // A new count passes, and given credentials come before the message.
        assertEquals("ann pw again", ShadowNativeGame.callsOf("nativeCallBackIntentMsg").get(1));

        deliver(controller, new Intent().putExtra("push_IniUrl", "https://news.example/1").putExtra("push_Count", 9));
        // A push carrying a page URL loads it in the lobby's WebView and sends no game message.
        assertEquals("https://news.example/1", shadowOf(webViewOf(controller.get())).getLastLoadedUrl());
        assertEquals(2, ShadowNativeGame.callsOf("nativeCallBackIntentMsg").size());
    }

    @Test
    public void webViewHearsLifecycleAndGetsTheChosenImage() {
        ActivityController<lobby> controller = Robolectric.buildActivity(lobby.class).setup();
        lobby activity = controller.get();
        // OpenWebView adds a WebView to the content view and loads the URL into it.
        AndroidApi.OpenWebView("https://game.example/page", "", "0");
        WebView webView = webViewOf(activity);
        assertEquals("https://game.example/page", shadowOf(webView).getLastLoadedUrl());
        controller.pause();
        // Pause and resume reach the page as webviewCallBack calls with code 99 and a second
        // argument of 0 or 1.
        assertEquals("webviewCallBack(99,0,0,0,\"\")", shadowOf(webView).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("webviewCallBack(99,1,0,0,\"\")", shadowOf(webView).getLastEvaluatedJavascript());

        // Starts as an empty array so the later null check proves the callback really ran.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::set, null);
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser uses request 6; an OK result with data hands the callback that single Uri.
        assertEquals(6, chooser.requestCode);
        Uri image = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, chosen.get());

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, chosen::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel hands the callback null rather than an empty array.
        assertNull(chosen.get());
    }
}
