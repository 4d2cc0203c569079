/*
 * Checks AlmeRioLogic's LINE login, text and account-page sharing, image sharing, image reduction
 * and logout inside a Robolectric lobby, reading every outcome from the calls ShadowNativeGame
 * records. Each test starts from a freshly launched lobby whose startup activities are drained and
 * whose recorded calls are cleared. Share tests register a fake LINE package through the shadow
 * package manager. Login results are fed back with receiveResult. Image tests write real PNG files
 * that native graphics mode can decode.
 */
package com.almerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.douzhen.twmj.host.ShadowNativeGame;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.auth.LineLoginActivity;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.pelranor.common.AndroidApi;
import com.pelranor.lobby.lobby;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real image decoding, as the media store needs
public class AlmeRioLogicTest {
    /**
     * Package name of the LINE client; installLine registers a package under it, and the share
     * tests pass or fail on whether it is present.
     */
    private static final String LINE = "jp.naver.line.android";
    private lobby activity;

    @Before
    public void launch() {
        // setup runs the lobby through create, start and resume; the empty-bodied loop below then
        // pops every activity started during launch, so later getNextStartedActivity calls return
        // only what the test starts.
        activity = Robolectric.buildActivity(lobby.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The recorded native calls live in a static list shared by all tests, so it is cleared
        // after launch to keep startup callbacks out of the assertions.
        ShadowNativeGame.calls.clear();
    }

    /**
     * Registers a LINE package with only its name and version set; the tests install both a dotted
     * version and a non-numeric one, and the share and the account page still open.
     */
    private void installLine(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = LINE;
        info.versionName = versionName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private String lastFail() {
        // Runs whatever is posted to the main looper first, since the failure report may arrive
        // through a posted task; only the first share result is returned, so callers clear the
        // list between checks.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowNativeGame.callsOf("nativeCallBackLineShareResult").get(0);
    }

    @Test
    public void loginResultReachesTheGame() {
        // Reset so the next assertion proves that loginLine itself sets the SDK type to 2.
        AndroidApi.mSdkType = 0;
        AlmeRioLogic.loginLine();
        assertEquals(2, AndroidApi.mSdkType);
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is the one LINE login results must come back under.
        assertEquals(1, login.requestCode);
        // the stand-in login screen signs nobody in
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(LineLoginActivity.class, login.intent).setup().get());
        // The login screen built from the started intent finishes without signing anyone in, and
        // handing its result back produces the first expected entry below, the generic error.
        shadowOf(activity).receiveResult(login.intent, screen.getResultCode(), screen.getResultIntent());

        // The success callback is built as status 0, user id, token, display name and picture URL
        // with "/small" appended, as the second expected entry shows.
        Intent success = new Intent().putExtra(LineLoginApi.EXTRA_LOGIN_RESULT, LineLoginResult.success("U1", "Ann", "https://pic/1", "tok"));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, success);
        // A cancel result reports status 1 with its own message instead of the generic error.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED,
                new Intent().putExtra(LineLoginApi.EXTRA_LOGIN_RESULT, LineLoginResult.canceled()));
        activity.openImageChooserActivity(); // a result for request 6 is not LINE's
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, success);
        String error = "1 Login error, please try again.";
        // One entry per delivered result, in delivery order: the screen's result, success, cancel,
        // then the result sent for the chooser request; the first and last both carry the generic
        // error text.
        assertEquals(Arrays.asList(error, "0 U1 tok Ann https://pic/1/small", "1 Cancel the login", error),
                ShadowNativeGame.callsOf("nativeCallBackLineAuthReult"));
    }

    @Test
    public void sharesNeedLineInstalled() throws Exception {
        AlmeRioLogic.lineShareText("Hi", "there");
        // Without the LINE package, each entry point reports status 1 with the failure text
        // through the share callback; the text share also shows a toast.
        assertEquals("1  沒有安裝LINE客戶端！", lastFail());
        assertEquals("沒有安裝LINE客戶端", ShadowToast.getTextOfLatestToast());
        ShadowNativeGame.calls.clear();
        AlmeRioLogic.KeFuline();
        assertEquals("1  沒有安裝LINE客戶端！", lastFail());
        ShadowNativeGame.calls.clear();
        AlmeRioLogic.lineShareImg("/no/such.png", "share.jpg");
        assertEquals("1  沒有安裝LINE客戶端！", lastFail());
        // None of the three attempts starts an activity while LINE is missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void textAndAccountPageOpenInLine() {
        installLine("13.2.1");
        AlmeRioLogic.lineShareText("Hi", "there & more");
        // Title and text are joined by a newline and form-encoded: "Hi", a newline and "there &
        // more" become Hi%0Athere+%26+more, with spaces as + and & as %26.
        assertEquals("https://line.me/R/msg/text/?Hi%0Athere+%26+more", shadowOf(activity).getNextStartedActivity().getDataString());
        AlmeRioLogic.lineShareText(null, "only text");
        // A null title leaves only the encoded text, with no leading newline.
        assertEquals("https://line.me/R/msg/text/?only+text", shadowOf(activity).getNextStartedActivity().getDataString());
        installLine("beta");
        AlmeRioLogic.KeFuline();
        assertEquals("https://line.me/R/ti/p/@examplesupport", shadowOf(activity).getNextStartedActivity().getDataString());
        // Each successful open reports status 0 with a tag naming the entry point that ran.
        assertEquals(Arrays.asList("0 lineShareText_suc", "0 lineShareText_suc", "0 lineKeFu"), ShadowNativeGame.callsOf("nativeCallBackLineShareResult"));
    }

    /**
     * Writes a fresh bitmap of the given size as a lossless PNG to a temp file, so
     * getBitmapFormUri decodes real pixel dimensions.
     */
    private static File png(int width, int height) throws Exception {
        File image = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return image;
    }

    @Test
    public void imagesAreReducedByTheirLongSide() throws Exception {
        // The long side sets the reduction: 1920 by 1080 shrinks four times to width 480, 600 by
        // 1700 only halves to width 300, and 1000 by 1000 halves to 500.
        assertEquals(480, AlmeRioLogic.getBitmapFormUri(activity, Uri.fromFile(png(1920, 1080))).getWidth());
        assertEquals(300, AlmeRioLogic.getBitmapFormUri(activity, Uri.fromFile(png(600, 1700))).getWidth());
        assertEquals(500, AlmeRioLogic.getBitmapFormUri(activity, Uri.fromFile(png(1000, 1000))).getWidth());
    }

    @Test
    public void imageIsSavedAndOpenedInLine() throws Exception {
        installLine("13.2.1");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlmeRioLogic.SDPATH = Environment.getExternalStorageDirectory() + "/Downloads/"; // this test's storage, as in a new process
        File image = png(1920, 1080);
        AlmeRioLogic.lineShareImg(image.getPath(), "share.jpg");
        // lineShareImg first copies the image under SDPATH with the given file name.
        assertTrue(new File(AlmeRioLogic.SDPATH, "share.jpg").length() > 0);
        ShadowContentResolver.InsertStatement inserted = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserted.getUri());
        assertEquals("share.jpg", inserted.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("line://msg/image/" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("0 share"), ShadowNativeGame.callsOf("nativeCallBackLineShareResult"));

        // A directory path instead of an image opens nothing and adds no callback, so the total
        // stays at the one earlier share.
        AlmeRioLogic.lineShareImg(image.getParent(), "share.jpg");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowNativeGame.calls.size());
    }

    @Test
    public void logoutForgetsTheLineLogin() {
        // The token store's preference file name comes from LineApiClient.tokenStoreName for the
        // channel id; logout must leave that file empty.
        String store = LineApiClient.tokenStoreName("YOUR_LINE_CHANNEL_ID");
        activity.getSharedPreferences(store, Context.MODE_PRIVATE).edit().putString("token", "tok").commit();
        AlmeRioLogic.linelogOut();
        assertTrue(activity.getSharedPreferences(store, Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
