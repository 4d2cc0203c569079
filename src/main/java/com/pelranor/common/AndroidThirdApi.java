/*
 * Routes payment, login and lifecycle calls from the cocos2d-x game to third-party SDKs.
 * IniAndroidVac must run first to set the activity and the VacMsgHandle that every request method
 * posts to. The handler records which payment is pending in g_iNowVacType and, for the WXVac and
 * WXAuth codes, opens the matching entry activity. A pending WXVac is watched from onResume: a
 * delayed CALL_VAC_FAIL reports a cancel unless CallBackVacResult or CallBackVacOver clears the
 * pending type first. Results reach native code only through CallBackVacResult.
 */
package com.pelranor.common;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.boxiang.friend.twmj.wxapi.WXEntryActivity;
import com.boxiang.friend.twmj.wxapi.WXPayEntryActivity;
import com.calteto.FacebookSdkLogic;
import com.googleplay.GooglePlayPay;
import com.almerio.AlmeRioLogic;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidThirdApi {

	private static Cocos2dxActivity mainActivity;

	public static Handler handlerMsg;
	
	/**
	 * 0 means no payment is pending; otherwise it holds the what code of the payment last posted,
	 * set on the handler thread.
	 */
	private static int g_iNowVacType = 0;
	//Vac ID
    public final static int YI_DONG_MM_VAC  	 	= 0X00A1;
    public final static int LIANTONG_VAC   			= 0X00A2;
    public final static int DIANXIN_VAC   			= 0X00A3;
    public final static int ZHICUBAO_VAC   			= 0X00A4;
    public final static int YINLIAN_VAC   			= 0X00A5;
    public final static int ZHIFUBAO_CHECK   		= 0X00A6;
    public final static int DIANXIN_E_GAME_VAC   	= 0X00A7;
    public final static int MOBILE_YIN_LIAN_VAC   	= 0X00A8;
    public final static int WEIXIN_VAC   			= 0X00A9;
    public final static int CALL_VAC_FAIL   		= 0X00B1;
    public final static int TIIRD_SDK_PAY_MSG   	= 0X00B0;
    public final static int WEIXIN_AUTH_LOGIN   	= 0X00C1;
    public final static int QQ_AUTH_LOGIN   		= 0X00C2;
    
    /**
     * Result codes passed as nResult to nativeCallBackVacResult; 2 is what an unreported WXVac
     * payment gets.
     */
    public static int SDK_VAC_SUC   				= 1;
    public static int SDK_VAC_FAIL  				= 0;
    public static int SDK_VAC_CANCLE				= 2;
	
	/**
	 * Creates the handler before any SDK setup, and every request method below dereferences
	 * handlerMsg, so calls made before this method throw a NullPointerException.
	 */
	public static void IniAndroidVac(Cocos2dxActivity act){
		mainActivity = act;
		handlerMsg  = new VacMsgHandle(mainActivity);
		FacebookSdkLogic.setFacebookRegCallback();
		new GooglePlayPay().Init(mainActivity);
		AlmeRioLogic.InitAct(mainActivity);
	}

	/**
	 * Both arguments are ignored; the posted message only marks this payment type as pending.
	 */
	public static void YiDongMMVac(String strID,String strCode){
		Message msg_YDMM			= new Message();
		msg_YDMM.what				= YI_DONG_MM_VAC;
   		handlerMsg.sendMessage(msg_YDMM);
	}
	
	public static void LianTongVac(String strMoney,String strCoin,String strVacCode,String extrade,String strKey,String orderId,String strUid,String strMoneyType){
		System.out.println("LianTongVac:"+
		                   ",strMoney:"+strMoney+
		                   ",strCoin:"+strCoin+
		                   ",strKey:"+strKey+
		                   ",strVacCode:"+strVacCode+
		                   ",orderId:"+orderId+
		                   ",strUid:"+strUid+
            			   ",strMoneyType="+strMoneyType
		                    );
		        	
		Message msg_LT			= new Message();
		msg_LT.what				= LIANTONG_VAC;
   		handlerMsg.sendMessage(msg_LT);
   		
	}
	
	public static void DianXinEGame(String strPrice,String orderId,String strDescription,String strVacAlias){
		System.out.println("DianXinEGame:"+
				           "strPrice="+strPrice+","+
				           "orderId="+orderId+","+
				           "strDescription="+strDescription+","+
				           "strVacAlias="+strVacAlias+"");
   	   	Message msg_Dx			= new Message();
   	   	msg_Dx.what				= DIANXIN_E_GAME_VAC;
   	   	handlerMsg.sendMessage(msg_Dx);
   	   	
	}

	/**
	 * Returns the literal string "null" at once; the posted check runs later on the handler
	 * thread, so the return value never carries a result.
	 */
	public static String CheckAAAXAccount(){
		Message msg_YLC			= new Message();
		msg_YLC.what			= ZHIFUBAO_CHECK;
		handlerMsg.sendMessage(msg_YLC);
		System.out.println("-----CheckAAAXAccount-----");
		return "null";
	}
	
    public static void CallBackZFBCheck(int nResult){
    	
    }
    
    //微信支付到cocos2dx方法  
    public static void WXVac(String strAppID,String strNoncestr,String strPackage,String strPartenerID,String strPrePayID,String strSign,String strTimestamp){
	    System.out.println("WeiXinVac strAppID="+strAppID+
	    		                ",strNoncestr="+strNoncestr+
	    		                ",strPackage="+strPackage+
	    		                ",strPartenerID="+strPartenerID+
	    		                ",strPrePayID="+strPrePayID+
	    		                ",strSign="+strSign+
	    		                ",strTimestamp="+strTimestamp+"");
    	// The order fields are stored before the message is posted, so they are in place when the
    	// handler starts WXPayEntryActivity.
    	WXPayEntryActivity.IniWeiXinVacInfo(strAppID,strNoncestr,strPackage,strPartenerID,strPrePayID,strSign, strTimestamp);
   	   	Message msg_DX			= new Message();
   	   	msg_DX.what				= WEIXIN_VAC;
   	   	handlerMsg.sendMessage(msg_DX);
    }
   
    public static void QQAuth(String strOpenId){
    	
    }
    
    //微信授权入口
    public static void WXAuth(String strAppID){
	    System.out.println("WeiXinAuth strAppID="+strAppID);
	    // Same order as WXVac: store the app ID first, then post so the handler opens
	    // WXEntryActivity.
	    WXEntryActivity.IniWeXinAuthInfo(strAppID);
	   	Message msg_LT			= new Message();
	   	msg_LT.what				= WEIXIN_AUTH_LOGIN;
		handlerMsg.sendMessage(msg_LT);
    }

	static class VacMsgHandle extends Handler{
		WeakReference<Cocos2dxActivity> mActivity;
		VacMsgHandle(Cocos2dxActivity activity){
			mActivity = new WeakReference<Cocos2dxActivity>(activity);
		}
		
        @Override
        public void handleMessage(Message msg) {
				int nID                 = msg.what;
				switch (nID) {
                case YI_DONG_MM_VAC: {//移动
			    	// These payment cases only record the pending type; no activity is started.
			    	g_iNowVacType 		= YI_DONG_MM_VAC;
					break;
				}
                case ZHICUBAO_VAC: {//支出宝
			    	g_iNowVacType 		= ZHICUBAO_VAC;
					break;
				}
                case LIANTONG_VAC: {//联通
			    	g_iNowVacType 		= nID;
					break;
				}
                case WEIXIN_VAC: {//微信支付
			    	g_iNowVacType 		= nID;
                	Intent intent_pay				= new Intent(mainActivity, WXPayEntryActivity.class);
                	mainActivity.startActivity(intent_pay);
					break;
				}
                case WEIXIN_AUTH_LOGIN:  //微信登录
				case CALL_VAC_FAIL: {
					// A pending payment that never reported back is treated as cancelled
					if(nID==CALL_VAC_FAIL){
						System.out.println("AndroidThirdApi CALL_VAC_FAIL g_iNowVacType="+g_iNowVacType);
						// Example: after returning from the pay screen, onResume queues this
						// message for 4 s later; if CallBackVacResult ran at 2 s the type is 0 and
						// nothing is reported, otherwise a cancel goes out with order "null" and
						// moneyBase 0.
						if(g_iNowVacType!=0)
						CallBackVacResult(SDK_VAC_CANCLE, "null", "支付已取消", 0);
					}
                	// Reached for both login and the timeout path, so a timed-out payment also
                	// reopens WXEntryActivity.
                	Intent intent_main			= new Intent(mainActivity, WXEntryActivity.class);
					mainActivity.startActivity(intent_main);
					break;
	            }
                case TIIRD_SDK_PAY_MSG: {
                	GooglePlayPay.Pay((ThirdParamInfo) msg.obj);
                	break;
                }
				}
        }
	}
	
    
	public static void sdkPay(String extraType,String gameReqNo,String productName,String productId, String moneyType, String moneyBase) {

		Message msg_dx			= new Message();
		msg_dx.what				= TIIRD_SDK_PAY_MSG;
		// The six strings travel together in one ThirdParamInfo because a Message carries a single
		// obj.
		msg_dx.obj=new ThirdParamInfo(extraType, gameReqNo, productName, productId, moneyType, moneyBase);
   	   	handlerMsg.sendMessage(msg_dx);
	}
	
	
	public static void onNewIntent(Intent intent) {
	}
	
	 public static void onStart() {
	 }
	 
	 public static void onStop() {
	 }
	 public static void onPause() {
	 }
	 public static void CallBackVacOver(){
		 // Clearing the type here makes any queued CALL_VAC_FAIL find 0 and report no cancel.
		 g_iNowVacType			= 0;
	 }
    public static void onResume(){
    	System.out.println("AndroidThirdApi.onResume g_iNowVacType="+g_iNowVacType);
    	
    	// Each resume while a WXVac is pending queues another check; the first to find the type
    	// still set reports the cancel and clears it, so later ones report nothing.
    	if(g_iNowVacType==WEIXIN_VAC){
    		Message msg_Cancle	= new Message();
    		msg_Cancle.what		= CALL_VAC_FAIL;
    		handlerMsg.sendMessageDelayed(msg_Cancle, 4000);
    	}
    	
    	
    }


    
    public static void onDestroy() {  
     
    } 
    
    public static void AlixNewPayReq(String strOrderdata){
    	
    }
    
    //支付宝支付
    public static void AlixPayReq(String parterId,String seller,String payId,String strSubject,String strMoney){
    	
   	}  
    //移动支付银联
    public static void MobileYinLianPayReq(String strContext){
    	
    }
    
    public static void CallBackVacResult(int nResult, String Orderid, String Mag,int  moneyBase){
    	System.out.println("AndroidThirdApi.CallBackVacResult g_iNowVacType="+g_iNowVacType);
    	// Cleared before the native call so a queued CALL_VAC_FAIL cannot send a second result for
    	// the same payment.
    	g_iNowVacType			= 0;
    	AndroidApi.nativeCallBackVacResult(nResult, Orderid, Mag, moneyBase);
    }
	 public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		 	// 1: Facebook, 2: Line, 3: Google Play
	        if (AndroidApi.mSdkType == 1) {
	        	FacebookSdkLogic.onActivityResult(requestCode, resultCode, data);
	        }else if (AndroidApi.mSdkType == 2) {
	        	AlmeRioLogic.onActivityResult(requestCode, resultCode, data);
	        }else if (AndroidApi.mSdkType == 3) {
	        	 GooglePlayPay.onActivityResult(requestCode, resultCode, data);
	        }
	    }

}
