/*
 * Checks AndroidThirdApi's carrier, WeChat and Google Play payments and its WeChat login, along
 * with AndroidShare's WeChat shares, reading each outcome from ShadowNativeGame's recorded calls.
 * The lobby is kept through its ActivityController so tests can pause and resume it.
 * checkActivities(true) makes starting an undeclared activity fail, as it would with WeChat
 * absent. runStarted builds the entry activity the lobby started, and wait advances the main
 * looper's clock so delayed messages and timers fire when a test chooses.
 */
package com.pelranor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.boxiang.friend.twmj.wxapi.WXEntryActivity;
import com.boxiang.friend.twmj.wxapi.WXPayEntryActivity;
import com.douzhen.twmj.host.ShadowNativeGame;
import com.pelranor.lobby.lobby;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThirdApiShareTest {
    private ActivityController<lobby> controller;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(lobby.class).setup();
        // Posted launch work runs first, so the activities it starts are drained by the loop
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(controller.get()).getNextStartedActivity() != null) ;
        // WeChat is not installed: starting its screens fails as on a device
        shadowOf(controller.get().getApplication()).checkActivities(true);
        ShadowNativeGame.calls.clear();
    }

    /** Runs the activity the lobby started last, which must be of the given type. */
    private <T extends Activity> T runStarted(Class<T> type) {
        // Idling lets posted starts land before the latest start is taken and checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void wait(int ms) {
        // Advances the main looper's clock by ms and runs every message due by then; wait(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void carrierPaymentsStayPendingUntilOver() {
        AndroidThirdApi.YiDongMMVac("id", "code");
        AndroidThirdApi.LianTongVac("6", "60", "v", "x", "k", "o", "u", "TWD");
        AndroidThirdApi.DianXinEGame("6", "o", "d", "a");
        // CheckAAAXAccount answers with the string "null" here, not a null reference.
        assertEquals("null", AndroidThirdApi.CheckAAAXAccount());
        AndroidThirdApi.handlerMsg.sendEmptyMessage(AndroidThirdApi.CALL_VAC_FAIL);
        AndroidThirdApi.CallBackVacOver();
        AndroidThirdApi.handlerMsg.sendEmptyMessage(AndroidThirdApi.CALL_VAC_FAIL);
        // Both failure messages are handled only here, after CallBackVacOver; the single expected
        // callback shows that just one of them is reported, as status 2, a null order, the message
        // and 0.
        wait(0);
        assertEquals(Arrays.asList("2 null 支付已取消 0"), ShadowNativeGame.callsOf("nativeCallBackVacResult"));
    }

    @Test
    public void weChatPayReportsItsOutcome() {
        AndroidThirdApi.WXVac("wxapp", "nonce", "Sign=WXPay", "partner", "prepay1", "sign", "1700000000");
        // Launching the pay entry at once reports status 0 with the prepay id, and the entry
        // activity finishes itself.
        WXPayEntryActivity pay = runStarted(WXPayEntryActivity.class);
        assertEquals(Arrays.asList("0 prepay1 null 0"), ShadowNativeGame.callsOf("nativeCallBackVacResult"));
        assertTrue(pay.isFinishing());

        for (int errCode : new int[]{BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_COMM}) {
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            resp.prepayId = "prepay1";
            pay.onResp(resp);
        }
        // After the launch entry, the responses map ERR_OK to 1, user cancel to 2 and ERR_COMM to
        // 0, each carrying the response's prepay id.
        assertEquals(Arrays.asList("0 prepay1 null 0", "1 prepay1 null 0", "2 prepay1 null 0", "0 prepay1 null 0"),
                ShadowNativeGame.callsOf("nativeCallBackVacResult"));
    }

    @Test
    public void pendingWeChatPayIsCancelledOnceAfterResume() {
        AndroidThirdApi.WXVac("wxapp", "n", "p", "pa", "prepay2", "s", "t");
        wait(0);
        shadowOf(controller.get()).getNextStartedActivity();
        // Two pause and resume cycles must still give a single cancel.
        controller.pause().resume();
        controller.pause().resume();
        // Nothing by 3900 ms but the cancel by 4100 ms puts its delay in between; the cancel
        // carries a null order id, not prepay2.
        wait(3900);
        assertTrue(ShadowNativeGame.callsOf("nativeCallBackVacResult").isEmpty());
        wait(200);
        assertEquals(Arrays.asList("2 null 支付已取消 0"), ShadowNativeGame.callsOf("nativeCallBackVacResult"));
        runStarted(WXEntryActivity.class);

        // a result that arrives first leaves nothing to cancel
        AndroidThirdApi.WXVac("wxapp", "n", "p", "pa", "prepay3", "s", "t");
        wait(0);
        controller.pause().resume();
        // SDK_VAC_SUC reports status 1 with the given order and message; since it arrives before
        // the delay ends, nothing is left pending, and waiting 5000 ms adds no cancel.
        AndroidThirdApi.CallBackVacResult(AndroidThirdApi.SDK_VAC_SUC, "prepay3", "ok", 0);
        wait(5000);
        assertEquals(Arrays.asList("2 null 支付已取消 0", "1 prepay3 ok 0"), ShadowNativeGame.callsOf("nativeCallBackVacResult"));
    }

    @Test
    public void weChatLoginHandsTheCodeToTheGame() {
        AndroidThirdApi.WXAuth("wxapp");
        // Starting the login entry reports status 1; the response then reports status 0 with the
        // code.
        WXEntryActivity entry = runStarted(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code42";
        entry.onResp(resp);
        assertEquals(Arrays.asList("1", "0 code42"), ShadowNativeGame.callsOf("nativeCallBackWXAuthResult"));
    }

    @Test
    public void googlePlayPayEndsUnpaidWithoutAStore() {
        // Polls up to 50 steps of 100 ms, because the billing outcome arrives asynchronously.
        AndroidThirdApi.sdkPay("gp", "order9", "Coins", "coins_100", "TWD", "100");
        for (int i = 0; i < 50 && ShadowNativeGame.callsOf("nativeCallBackVacResult").isEmpty(); i++) {
            wait(100);
        }
        assertEquals(3, AndroidApi.mSdkType);
        assertEquals(1, ShadowNativeGame.callsOf("nativeCallBackVacResult").size());
        // Exactly one result: status 0 with the order id first and the amount last; the text in
        // between is left open.
        assertTrue(ShadowNativeGame.callsOf("nativeCallBackVacResult").get(0).matches("0 order9 .* 100"));
    }

    @Test
    public void gameShareGoesToWeChatForFriendAndTimeline() {
        // Share type 1 starts nothing, while type 4 goes through WXEntryActivity, which reports
        // status 1 with type and tag on start and status 0 on a default response.
        AndroidShare.GameShare("1", "", "n", "c", "d", "https://x", "u", "s", "0", "qq");
        wait(0);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        AndroidShare.GameShare("4", "", "Title", "c", "Desc", "https://game.example", "u", "s", "0", "tp4");
        WXEntryActivity entry = runStarted(WXEntryActivity.class);
        assertEquals(Arrays.asList("1 4 tp4"), ShadowNativeGame.callsOf("nativeCallBackWXShareResult"));
        entry.onResp(new SendMessageToWX.Resp());
        assertEquals("0 4 tp4", ShadowNativeGame.callsOf("nativeCallBackWXShareResult").get(1));
    }

    @Test
    public void imageShareByFileOrThroughTheEntryActivity() throws Exception {
        File image = File.createTempFile("shot", ".png");
        // With undeclared activities allowed, a third argument of 1 sends the image file straight
        // to WeChat's share screens: type 2 to the friend screen, type 4 to the timeline.
        shadowOf(controller.get().getApplication()).checkActivities(false); // only records what goes to WeChat
        AndroidShare.GameImgShare("2", image.getPath(), "1", "100", "100", "t");
        Intent toFriend = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", toFriend.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, toFriend.getAction());
        AndroidShare.GameImgShare("4", image.getPath(), "1", "100", "100", "t");
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A path that does not exist starts nothing.
        AndroidShare.GameImgShare("2", image.getPath() + ".gone", "1", "100", "100", "t");
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        shadowOf(controller.get().getApplication()).checkActivities(true);
        // A third argument of 0 routes through WXEntryActivity instead, which reports status 1
        // with the type and tag.
        AndroidShare.GameImgShare("4", image.getPath(), "0", "100", "100", "t4");
        runStarted(WXEntryActivity.class);
        assertEquals(Collections.singletonList("1 4 t4"), ShadowNativeGame.callsOf("nativeCallBackWXShareResult"));
    }
}
