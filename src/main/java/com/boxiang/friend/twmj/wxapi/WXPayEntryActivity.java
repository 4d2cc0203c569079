/*
 * The pending order and its app id live in static fields: IniWeiXinVacInfo writes them and the
 * next onCreate takes them. The same activity both sends the order and receives WeChat's answer,
 * and handleIntent decides which of the two a launch is. onResp turns the errCode into one of
 * three outcomes and reports the order by its prepayId.
 */
package com.boxiang.friend.twmj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelranor.common.AndroidThirdApi;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat pay. IniWeiXinVacInfo stores the order; onCreate sends it as a PayReq through the WeChat
 * SDK and closes. WeChat answers by opening this activity again, and onResp reports through
 * AndroidThirdApi.CallBackVacResult: success, cancel by the user, or failure. When WeChat can't
 * take the request (sendReq false), a failure is reported.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Null means no order waits; onCreate clears it once it has taken the order.
     */
    private static PayReq payReq = null;
    /**
     * Not cleared after sending, so the launch that carries WeChat's answer registers the same app
     * id.
     */
    private static String strPayAppID = "";

    private IWXAPI api;

    public static void IniWeiXinVacInfo(String strAppID, String strNoncestr, String strPackage, String strPartenerID, String strPrePayID, String strSign, String strTimestamp) {
        PayReq req = new PayReq();
        req.appId = strAppID;
        req.nonceStr = strNoncestr;
        req.packageValue = strPackage;
        req.partnerId = strPartenerID;
        req.prepayId = strPrePayID;
        req.sign = strSign;
        req.timeStamp = strTimestamp;
        strPayAppID = strAppID;
        payReq = req;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, strPayAppID, false);
        api.registerApp(strPayAppID);
        if (api.handleIntent(getIntent(), this)) {
            return;
        }
        // Take and clear, so a later launch by WeChat doesn't resend the order.
        PayReq req = payReq;
        payReq = null;
        if (req != null && !api.sendReq(req)) {
            System.out.println("WXPayEntryActivity: WeChat did not take the pay request");
            PayResp failed = new PayResp();
            failed.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
            failed.prepayId = req.prepayId;
            onResp(failed);
            return;
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        System.out.println("WXPayEntryActivity.onResp errCode=" + resp.errCode + ",errStr=" + resp.errStr);
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Fail is the default for every errCode except ERR_OK and ERR_USER_CANCEL, for example
            // ERR_SENT_FAILED from onCreate.
            int nResult = AndroidThirdApi.SDK_VAC_FAIL;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                nResult = AndroidThirdApi.SDK_VAC_SUC;
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                nResult = AndroidThirdApi.SDK_VAC_CANCLE;
            }
            // The prepayId serves as the order number, and the money base is always 0 for WeChat
            // pay.
            AndroidThirdApi.CallBackVacResult(nResult, ((PayResp) resp).prepayId, resp.errStr, 0);
        }
        finish();
    }
}
