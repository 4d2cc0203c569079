/*
 * Checks FacebookSdkLogic against the Facebook SDK running under Robolectric: results from the
 * SDK's own login activity, login state and permissions read from the current token, the two
 * friend queries, and the dialogs. Login outcomes are fed back with receiveResult and read as
 * nativeCallBackFBAuthReult entries. The friend queries are awaited by polling stdout and the
 * Android log.
 */
package com.calteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.douzhen.twmj.host.AndroidHost;
import com.douzhen.twmj.host.ShadowNativeGame;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginScreenResults;
import com.pelranor.common.AndroidApi;
import com.pelranor.lobby.lobby;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookSdkLogicTest {
    private lobby activity;

    @Before
    public void launch() {
        // launchLobby builds and runs the lobby; the loop below drains the activities started at
        // launch and the static call list is cleared, so each test sees only its own starts and
        // callbacks.
        activity = AndroidHost.launchLobby().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        ShadowNativeGame.calls.clear();
    }

    /**
     * Builds a token with a fixed token string, application id and user id u7 plus the given
     * permissions; the remaining nullable fields are left null.
     */
    private static AccessToken token(String... permissions) {
        return new AccessToken("tok", "1234567890", "u7", Arrays.asList(permissions), null, null, null, null, null);
    }

    private IntentForResult login() {
        // Cleared first so the assertion proves that loginFacebook sets the SDK type to 1.
        AndroidApi.mSdkType = 0;
        FacebookSdkLogic.loginFacebook();
        assertEquals(1, AndroidApi.mSdkType);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The SDK's own FacebookActivity must be started for result; the returned request lets the
        // test feed that activity's answer back.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void loginResultReachesTheGame() {
        IntentForResult started = login();
        // LoginScreenResults wraps the token in the result object the SDK reads back for the login
        // request it started.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, LoginScreenResults.success(started.intent, token("public_profile")));
        login();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        login();
        // RESULT_OK without data counts as a failure, not a success.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Success reports status 0, user id and token; cancel and error both report status 1 with
        // their message given twice.
        assertEquals(Arrays.asList("0 u7 tok", "1 Cancel the login Cancel the login",
                "1 Login error, please try again. Login error, please try again."), ShadowNativeGame.callsOf("nativeCallBackFBAuthReult"));
    }

    @Test
    public void loginStateFollowsTheSdkToken() {
        // The current token is set straight on the SDK; both queries read it, and logOutFacebook
        // clears it so both turn false.
        AccessToken.setCurrentAccessToken(token("user_friends"));
        assertTrue(FacebookSdkLogic.isFacebookLogin());
        assertTrue(FacebookSdkLogic.hasFacebookPermission("user_friends"));
        assertFalse(FacebookSdkLogic.hasFacebookPermission("email"));
        FacebookSdkLogic.logOutFacebook();
        assertFalse(FacebookSdkLogic.isFacebookLogin());
        assertFalse(FacebookSdkLogic.hasFacebookPermission("user_friends"));
    }

    @Test
    public void friendQueriesHandleTheErrorAnswer() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a capturing stream because getGameFriends announces completion
        // with a println, while getNoGameFriends logs through android.util.Log.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            FacebookSdkLogic.getGameFriends();
            FacebookSdkLogic.getNoGameFriends();
            // Polls up to 100 times at 100 ms, about ten seconds, idling the main looper each
            // round so the Graph request callbacks run, and stops early once both completion
            // messages have appeared.
            for (int i = 0; i < 100 && !(printed.toString("UTF-8").contains("getGameFriends() onCompleted!") && noGameFriendsDone()); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
        } finally {
            // Restored in finally so a failed wait does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString("UTF-8").contains("getGameFriends() onCompleted!"));
        assertTrue(noGameFriendsDone());
    }

    private static boolean noGameFriendsDone() {
        // The tag includes a trailing space and must match the logger's tag exactly.
        return ShadowLog.getLogsForTag("FacebookSdkLogic ").stream().anyMatch(log -> log.msg.equals("getNoGameFriends() onCompleted!"));
    }

    @Test
    public void dialogsShowOrReturn() {
        FacebookSdkLogic.gameRequest("Join", "Play with me", "42");
        FacebookSdkLogic.shareDialog();
        FacebookSdkLogic.sharePhoto("/no/such.png");
        FacebookSdkLogic.inviteFriends();
        // Idled once so that any posted dialog starts land before counting.
        shadowOf(Looper.getMainLooper()).idle();
        int dialogs = 0;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (FacebookActivity.class.getName().equals(started.getComponent().getClassName())) dialogs++;
        }
        // Only two of the four calls start FacebookActivity; the others return without opening an
        // SDK screen.
        assertEquals(2, dialogs);
    }
}
