/*
 * The Ini methods write static fields, and the next instance's onCreate reads them, so one of them
 * has to run before the activity is started. iReqType picks both the app id to register and the
 * request builder. It is cleared before the send, so when WeChat opens the activity again, that
 * launch carries WeChat's answer and sends nothing. handleIntent tells the two kinds of launch
 * apart, and onResp uses the response's command type to choose which native callback gets the
 * result.
 */
package com.boxiang.friend.twmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.pelranor.common.AndroidApi;
import com.pelranor.common.AndroidShare;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat login and sharing. The Ini methods store the request; onCreate sends it through the
 * WeChat SDK and closes. WeChat answers by opening this activity again: onResp hands the login
 * code, or the share result with AndroidShare's share type and pass-through value, to the game.
 * When WeChat can't take the request (sendReq false), the failure is reported the same way.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * The kinds of pending request; REQ_NONE means nothing waits, so a launch that is not a WeChat
     * callback only closes.
     */
    private static final int REQ_NONE = 0;
    private static final int REQ_AUTH = 1;
    private static final int REQ_SHARE = 2;
    private static final int REQ_IMG_SHARE = 3;

    /**
     * Each Ini method sets this last, so only the latest call's kind is sent, even if another Ini
     * method filled its own fields earlier.
     */
    private static int iReqType = REQ_NONE;
    /**
     * Read only while the pending request is an auth request; every other launch registers
     * AndroidShare.strAppID.
     */
    private static String strAuthAppID = "";
    private static String strShareTitle = "";
    private static String strShareDescription = "";
    private static String strShareUrl = "";
    private static boolean bShareToTimeline = false;
    private static String strImgPath = "";
    /**
     * True selects the chat scene, the reverse of bShareToTimeline, where true selects the
     * timeline.
     */
    private static boolean bImgToFriend = true;
    /**
     * A width or height of 0 means the image share gets no thumbnail (see the check in
     * BuildShareReq).
     */
    private static int iImgWidth = 0;
    private static int iImgHeight = 0;

    /**
     * Created in onCreate; onNewIntent uses it, which relies on onCreate having already run for
     * this instance.
     */
    private IWXAPI api;

    public static void IniWeXinAuthInfo(String strAppID) {
        strAuthAppID = strAppID;
        iReqType = REQ_AUTH;
    }

    /** A web page share: the title, the description and the link; to the timeline or to a friend. */
    public static void IniShareInfo(String name, String caption, String description, String picurl, boolean bTimeline, int iShareType) {
        System.out.println("WXEntryActivity.IniShareInfo " + name + " " + caption + " " + picurl + " type " + iShareType);
        strShareTitle = name;
        strShareDescription = description;
        // picurl becomes the shared web page's link, not a picture; caption and iShareType are
        // only logged.
        strShareUrl = picurl;
        bShareToTimeline = bTimeline;
        iReqType = REQ_SHARE;
    }

    /** An image share of the file at strPath, with a thumbnail of imgW x imgH; to a friend or the timeline. */
    public static void IniImgShareInfo(String strPath, String fileFlag, boolean bToFriend, int imgW, int imgH) {
        // fileFlag is only logged and takes no part in the request.
        System.out.println("WXEntryActivity.IniImgShareInfo " + strPath + " flag " + fileFlag);
        strImgPath = strPath;
        bImgToFriend = bToFriend;
        iImgWidth = imgW;
        iImgHeight = imgH;
        iReqType = REQ_IMG_SHARE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a callback launch iReqType is already REQ_NONE, so AndroidShare.strAppID is
        // registered, even when the callback answers an auth request.
        String strAppID = iReqType == REQ_AUTH ? strAuthAppID : AndroidShare.strAppID;
        api = WXAPIFactory.createWXAPI(this, strAppID, false);
        api.registerApp(strAppID);
        // True when the intent carries a WeChat answer; onResp or onReq has then run and called
        // finish, so nothing is sent.
        if (api.handleIntent(getIntent(), this)) {
            return;
        }
        // Read and clear before sending, so WeChat reopening the activity can't send the same
        // request a second time.
        int iType = iReqType;
        iReqType = REQ_NONE;
        if (iType != REQ_NONE) {
            BaseReq req = iType == REQ_AUTH ? BuildAuthReq() : BuildShareReq(iType);
            if (!api.sendReq(req)) {
                System.out.println("WXEntryActivity: WeChat did not take the request");
                BaseResp failed = iType == REQ_AUTH ? new SendAuth.Resp() : new SendMessageToWX.Resp();
                failed.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
                onResp(failed);
                // onResp has already called finish.
                return;
            }
        }
        // Closes once the request is handed to WeChat; the answer comes in a new launch or through
        // onNewIntent.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent, not the one that first created the
        // activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    private static BaseReq BuildAuthReq() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat hands the state back in its answer; onResp does not check it.
        req.state = "wechat_login";
        return req;
    }

    private static BaseReq BuildShareReq(int iType) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time in milliseconds makes each transaction id distinct, for example "share"
        // followed by the current millisecond count.
        req.transaction = "share" + System.currentTimeMillis();
        if (iType == REQ_SHARE) {
            WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(strShareUrl));
            message.title = strShareTitle;
            message.description = strShareDescription;
            req.message = message;
            req.scene = bShareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        } else {
            // decodeFile gives null for a missing or unreadable file; the image path is still
            // sent, but without a thumbnail.
            Bitmap bitmap = BitmapFactory.decodeFile(strImgPath);
            WXImageObject image = new WXImageObject();
            image.imagePath = strImgPath;
            WXMediaMessage message = new WXMediaMessage(image);
            if (bitmap != null && iImgWidth > 0 && iImgHeight > 0) {
                // Scales to exactly the given size, ignoring the aspect ratio: a 1080x1920 file
                // with imgW 100 and imgH 100 gives a square 100x100 thumbnail.
                message.setThumbImage(Bitmap.createScaledBitmap(bitmap, iImgWidth, iImgHeight, true));
            }
            req.message = message;
            req.scene = bImgToFriend ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        }
        return req;
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests that WeChat starts are not served; the activity only closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("WXEntryActivity.onResp type=" + resp.getType() + ",errCode=" + resp.errCode);
        // Every errCode except ERR_OK, whether cancel, denial or send failure, becomes
        // ResultType_Fail.
        int nResult = resp.errCode == BaseResp.ErrCode.ERR_OK ? AndroidApi.ResultType_Suc : AndroidApi.ResultType_Fail;
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The login code is read only on success; on failure the game gets "".
            String code = nResult == AndroidApi.ResultType_Suc ? ((SendAuth.Resp) resp).code : "";
            AndroidApi.nativeCallBackWXAuthResult(nResult, code);
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // The share type and pass-through value come from AndroidShare's statics, not from the
            // response, so they belong to whatever share AndroidShare set up last.
            AndroidApi.nativeCallBackWXShareResult(nResult, AndroidShare.iShareType, AndroidShare.strStaticTransParam);
        }
        // Responses of any other type are dropped, but the activity still closes.
        finish();
    }
}
