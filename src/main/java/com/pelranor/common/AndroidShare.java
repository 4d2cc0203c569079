/*
 * Bridges share requests from the cocos2d-x game to the com.tencent.mm app. IniAndroidShare must
 * run first: it stores the activity, creates the message handler and reads the app ID from
 * agent.txt, and any share call made before it hits a null handlerMsg. GameShare and GameImgShare
 * record the share type and pass-through parameter in static fields, hand the content to
 * WXEntryActivity, then post a message whose handler opens that activity. File-based image shares
 * skip the handler and send an ACTION_SEND intent straight to the app.
 */
package com.pelranor.common;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.boxiang.friend.twmj.wxapi.WXEntryActivity;
import com.pelranor.push.PokerConf;

import java.io.File;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidShare {
	private static Cocos2dxActivity mainActivity;
	public static Handler handlerMsg;
	public static final int WEI_XIN_SHARE=0X00A1;
	public static final int WEI_XIN_FRIEND_SHARE=0X00A2;
	public static final int WEI_XIN_IMG_SHARE=0X00A5;
	/**
	 * Stays -1 until the first share call, then holds the last parsed TID or platform number.
	 */
	public static int  iShareType=-1;
	public static String strAppID="";
	/**
	 * Overwritten by every share call, so only the most recent call's pass-through value is kept.
	 */
	public static String strStaticTransParam="";
	
	public static void IniAndroidShare(Cocos2dxActivity activity){
		mainActivity = activity;
		// A Handler built without a Looper binds to the calling thread's Looper, so share messages
		// are handled on whichever thread ran this initializer.
		handlerMsg  = new ShareMsgHandle(mainActivity);
		strAppID= PokerConf.AssetsGetValueStr(mainActivity, "wechat_url_scheme", "agent.txt","agent_info", "");
		System.out.println("AndroidShare.IniAndroidShare appid: "+strAppID);
	}

	public static void GameShare(String TID,String shareTo,String name,String caption,String description,String picurl,String uid,String scene,String shareType,String transParam){
		System.out.println("GameShare "+TID+" "+picurl+" "+uid+" "+scene+" "+name+" "+shareType+" "+shareType+" transparam "+transParam);
		// A non-numeric TID throws NumberFormatException here, before strStaticTransParam is
		// updated, so a bad call leaves the pass-through value unchanged.
		iShareType = Integer.valueOf(TID);
		strStaticTransParam=transParam;
        // Only 2 and 4 start a share; 0, 1, 3 and any other value return with just the two static
        // fields updated.
        switch (iShareType) 
        {
        case 0://生活圈
        case 1://qq 
                break;
        case 2://微信好友
				// The boolean is false for case 2 and true for case 4; shareType must also parse
				// as an int or this throws.
				WXEntryActivity.IniShareInfo(name, caption, description, picurl, false,Integer.parseInt(shareType));
				Message msg_ToWX			= new Message();
				msg_ToWX.what				= WEI_XIN_SHARE;
	       		handlerMsg.sendMessage(msg_ToWX);
                break;
        case 3:
                break;
        case 4://微信朋友圈
				WXEntryActivity.IniShareInfo(name, caption, description, picurl, true,Integer.parseInt(shareType));
				Message msg_ToWXFriend			= new Message();
				msg_ToWXFriend.what				= WEI_XIN_SHARE;
	       		handlerMsg.sendMessage(msg_ToWXFriend);
                break;
        default:
                break;
        }
	}
	
	public static void GameImgShare(String platform,String fielPath,String fileFlag,String imgWidth,String imgHeight,String transParam){
		strStaticTransParam=transParam;
		System.out.println("GameShare "+platform+" "+fielPath+" "+fileFlag+" "+transParam);
		iShareType = Integer.valueOf(platform);
	    // Both sizes are parsed even when fileFlag is "1", where they are not needed, so they must
	    // be numeric on either path.
	    int imgW=Integer.valueOf(imgWidth);
	    int imgH=Integer.valueOf(imgHeight);
        if(fileFlag.equals("1")){
			System.out.println("GameImgShare 111 "+fileFlag+"___"+fielPath);
			File file			= new File(fielPath);
			// A missing path or a directory returns silently, with no message posted and no
			// activity started.
			if ((file.isFile() == false || file.exists() == false)  ){
				return;
			}
			System.out.println("GameImgShare 222 "+fileFlag+"___"+fielPath);
			Uri imageUri		= Uri.fromFile(file);
			Intent intent 		= new Intent();
			
			// Only platform 2 picks ShareImgUI; every other value, such as 4 or 0, goes to
			// ShareToTimeLineUI.
			if(iShareType==2){
		    	 intent.setComponent(new ComponentName("com.tencent.mm",
		         "com.tencent.mm.ui.tools.ShareImgUI"));
			}else{
		        intent.setComponent(new ComponentName("com.tencent.mm",
		         "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
			}
			
			intent.setAction(Intent.ACTION_SEND);
	        // Needed because the intent targets another app's activity and should open in its own
	        // task.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setType("image/*");
	        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
	        mainActivity.startActivity(intent);
	        
        }else{
			System.out.println("GameImgShare 000 "+fileFlag+"___"+fielPath);
        	// Here 2 passes true and 4 passes false; any other platform value posts nothing.
        	if(iShareType==2){
				WXEntryActivity.IniImgShareInfo(fielPath, fileFlag, true, imgW, imgH);
				Message msg_ToWX			= new Message();
				msg_ToWX.what				= WEI_XIN_IMG_SHARE;
	       		handlerMsg.sendMessage(msg_ToWX);
        	}else if(iShareType==4){
				WXEntryActivity.IniImgShareInfo(fielPath, fileFlag, false, imgW, imgH);
				Message msg_ToWX			= new Message();
				msg_ToWX.what				= WEI_XIN_IMG_SHARE;
	       		handlerMsg.sendMessage(msg_ToWX);
        	}

        }

	}

/**
 * Both message codes open WXEntryActivity through the static mainActivity; the weak reference it
 * stores is never read in handleMessage.
 */
static class ShareMsgHandle extends Handler{
		WeakReference<Cocos2dxActivity> mActivity;
		ShareMsgHandle(Cocos2dxActivity activity){
			mActivity = new WeakReference<Cocos2dxActivity>(activity);
		}
		
        @Override
        public void handleMessage(Message msg) {

				int nID                 = msg.what;
				switch (nID) {
	                case WEI_XIN_SHARE:{//微信好友分享
			        	Intent intent_main			= new Intent(mainActivity, WXEntryActivity.class);
						mainActivity.startActivity(intent_main);
						break;
	                }
	                case WEI_XIN_IMG_SHARE:{//微信好友图片分享
			        	Intent intent_main			= new Intent(mainActivity, WXEntryActivity.class);
						mainActivity.startActivity(intent_main);
						break;
	                }
				}

        }
}



}
