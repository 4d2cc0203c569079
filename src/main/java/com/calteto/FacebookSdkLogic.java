/*
 * Wraps the Facebook Android SDK in static methods for the host app's AndroidApi bridge: SDK
 * startup, login with read permissions, logout and token checks, friend-list Graph queries, game
 * requests, app invites, and link or photo sharing. initFacebookSdk must run first, and
 * setFacebookRegCallback must run before loginFacebook, because onActivityResult forwards results
 * only once a callback manager exists. The host activity must pass its activity results to
 * onActivityResult for the login callback to fire. Login outcomes go back to native code through
 * AndroidApi.nativeCallBackFBAuthReult, and the token saved on success is shared with the two
 * friend queries.
 */
package com.calteto;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.pelranor.common.AndroidApi;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookSdkLogic {
	private static final String TAG = "FacebookSdkLogic ";
	
	/**
	 * Read permissions that loginFacebook asks for, passed to the SDK as a list in this order.
	 */
	private static final String[] PERMISSION = new String[] { "public_profile", "user_friends" };
	
	/**
	 * Stays null until setFacebookRegCallback runs, and onActivityResult skips forwarding while it
	 * is null.
	 */
	private static CallbackManager callbackManager;
    /**
     * Set only in the login success callback, so the friend queries get null here until a login in
     * this process succeeds, even if the SDK holds a cached token.
     */
    private static AccessToken accessToken;
    private static ShareDialog shareDialog = null;
	private static GameRequestDialog gameRequestDialog = null;
	
	/**
	 * Initializes the SDK with the application context and then turns on app event logging; call
	 * this once before any other method here.
	 */
	public static void initFacebookSdk(Context context) {
		FacebookSdk.sdkInitialize(context.getApplicationContext());
		AppEventsLogger.activateApp(context);	
	}

	public static void setFacebookRegCallback() {
		// Each call replaces the stored manager, so only results forwarded through the newest one
		// reach this callback.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(AndroidApi.mainActivity);
		gameRequestDialog = new GameRequestDialog(AndroidApi.mainActivity);
		LoginManager.getInstance().registerCallback(callbackManager,
			new FacebookCallback<LoginResult>() {
				
				@Override
				public void onSuccess(LoginResult loginResult) {
					accessToken = loginResult.getAccessToken();
					// The profile fetch runs asynchronously and its result is not read here;
					// native code receives the user id and token directly.
					Profile.fetchProfileForCurrentAccessToken();
					
					String userId = accessToken.getUserId();
					String token = accessToken.getToken();
					// Only the token length is printed, not the token itself.
					System.out.println("login onSuccess! userId=" + userId + ",token length=" + token.length());
					
			        for (String item : loginResult.getRecentlyGrantedPermissions()) {
			        	System.out.println("facebook 被授予的权限是::"  + item);
			        }
			        // On success the two strings are the user id and the raw token string.
			        AndroidApi.nativeCallBackFBAuthReult(AndroidApi.ResultType_Suc, userId, token);
				}
				
				@Override
				public void onCancel() {
					System.out.println("login onCancel!");
					//取消登录
					AndroidApi.nativeCallBackFBAuthReult(AndroidApi.ResultType_Fail, "Cancel the login", "Cancel the login");
					System.out.println("login end!");
				}
				
				@Override
				public void onError(FacebookException exception) {
					System.out.println("login onError! exception=" + exception.toString());
					// Authorization errors clear the SDK session before the failure is reported.
					if (exception instanceof FacebookAuthorizationException) {
						LoginManager.getInstance().logOut(); //Facebook帐号注销。
					}
					//登陆失败，请重试
					AndroidApi.nativeCallBackFBAuthReult(AndroidApi.ResultType_Fail, "Login error, please try again.", "Login error, please try again.");
				}
			});	

		
	}
	
	/**
	 * Call this from the host activity's onActivityResult, or the login callback never fires;
	 * before setFacebookRegCallback it does nothing.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode,  resultCode,  data);
		}
	}

	public static void loginFacebook()
	{
		System.out.println("loginFacebook");
		LoginManager loginManager = LoginManager.getInstance();
		// Setting the audience and behavior to their own current values leaves them unchanged.
		loginManager.setDefaultAudience(loginManager.getDefaultAudience());
		loginManager.setLoginBehavior(loginManager.getLoginBehavior());
		AndroidApi.mSdkType = 1;
		
		// The login UI runs on AndroidApi.mainActivity; the outcome arrives later through the
		// callback from setFacebookRegCallback, not as a return value.
		loginManager.logInWithReadPermissions(AndroidApi.mainActivity, Arrays.asList(PERMISSION));
		System.out.println("loginFacebook end");
	}
	

	
	public static void logOutFacebook() {
		System.out.println("logOutFacebook");
		LoginManager.getInstance().logOut();
	}	
	
	public static boolean hasFacebookPermission(String permission) {
		// Reads the SDK's current token rather than the accessToken field, so a cached session
		// counts too; with no token it returns false.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null)
		{
			if (accessToken.getPermissions().contains(permission))
			{
				return true;
			}else{
				return false;
			}
			
		}else{
			
			return false;	
		}
	}
	
	public static boolean isFacebookLogin() {
		// Returns true whenever the SDK holds a token, without checking whether that token has
		// expired.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null)
		{
			return true;
		}else{
			return false;				
		}
		
	}
	
	//获取已经授权玩游戏的好友
	public static void getGameFriends() {
		// Sends the request with the token saved at login; the callback runs when the response
		// arrives, and a missing body or data array leaves the loop skipped.
		GraphRequest request = GraphRequest.newGraphPathRequest(
				accessToken,
			"/me/friends",
			new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					System.out.println("getGameFriends() onCompleted!");
					/* handle the result */
					JSONObject jsonObject = response.getJSONObject();
					JSONArray data = null;
					if (jsonObject != null) {
						data = jsonObject.optJSONArray("data");
					}
					
					String id = "";
					String name = "";
					String headPicUrl = "";
					if (data != null) { //已经授权的好友列表
						// Each pass reads one friend's id, name and picture URL into the same
						// three locals.
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.optJSONObject(i);
							id = item.optString("id");
							name =  item.optString("name");
							// The URL is nested under picture.data.url because the fields
							// parameter asks for picture.width(128).
							headPicUrl = item.optJSONObject("picture").optJSONObject("data").optString("url");
						}
					}
					
					JSONObject paging = null;
					if (jsonObject != null) {
						paging = jsonObject.optJSONObject("paging");
					}
					// Only the first page is read; the paging object is just logged.
					if (paging != null) {
						Log.d(TAG, "getGameFriends() paging=" + paging.toString());
					}					
				}
		});
		
		Bundle parameters = new Bundle();
		// Limits the reply to id, name and a picture 128 wide, matching what the callback reads.
		parameters.putString("fields",
				"id,name,picture.width(128)");
		request.setParameters(parameters);
		request.executeAsync();
		
	}
	
	//获取没有授权玩游戏的好友
	public static void getNoGameFriends() {
		//朋友邀请列表API
		GraphRequest request = GraphRequest.newGraphPathRequest(
				accessToken,
			"/me/invitable_friends",
			new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					Log.d(TAG, "getNoGameFriends() onCompleted!");
					/* handle the result */
					JSONObject jsonObject = response.getJSONObject();
					JSONArray data = null;
					if (jsonObject != null) {
						data = jsonObject.optJSONArray("data");
					}
					
					String id = "";
					String name = "";
					String headPicUrl = "";
					if (data != null) { //可邀请的好友列表
						for (int i = 0; i < data.length(); i++) {
							JSONObject item = data.optJSONObject(i);
							id = item.optString("id");
							name =  item.optString("name");
							headPicUrl = item.optJSONObject("picture").optJSONObject("data").optString("url");
						}
					}
					
					JSONObject paging = null;
					if (jsonObject != null) {
						paging = jsonObject.optJSONObject("paging");
					}
					if (paging != null) {
						Log.d(TAG, "getNoGameFriends() paging=" + paging.toString());
					}					
				}
		});
		
		Bundle parameters = new Bundle();
		parameters.putString("fields",
				"id,name,picture.width(128)");
		request.setParameters(parameters);
		request.executeAsync();
		
	}	
	
	public static void gameRequest(String notice, String message, String facebookUserId) {
	
		Log.d(TAG, "gameRequest() title=" + notice + ",message=" + message + ",toFacebookUserId=" + facebookUserId);
		// setTo addresses one recipient by Facebook user id; notice becomes the dialog title.
		GameRequestContent content = new GameRequestContent.Builder()
			.setMessage(message)
			.setTitle(notice)
			.setTo(facebookUserId)
			.build();
		
		gameRequestDialog.show(content);
		
	}
	
	/**
	 *  邀请针对尚未安装您的应用程序的Facebook用户
	 */
	public static void inviteFriends() {
		{
			// Returns without any signal to the caller when the invite dialog cannot be shown.
			if (!AppInviteDialog.canShow()) { return; }
			
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl("http://developers.facebook.com/android")
					.build();
			AppInviteDialog.show(AndroidApi.mainActivity, content);
		}
	}
	
	public static void shareDialog() {
		//仅仅分享链接
		if (!ShareDialog.canShow(ShareLinkContent.class)) { return; }
		
		ShareLinkContent content = new ShareLinkContent.Builder()
				.setContentUrl(Uri.parse("http://developers.facebook.com/android"))
				.build();
		
		shareDialog.show(content);
		
	}
	
	public static void sharePhoto(String imgPath) {	
		Log.d(TAG, "sharePhoto()");
		// Returns after logging when the dialog cannot show photo content, and shows nothing.
		if (!ShareDialog.canShow(SharePhotoContent.class)) { 
			Log.d(TAG, "sharePhoto() Unable to share, please install facebook.");
			return;
		}

		Log.d(TAG, "sharePhoto() imgPath=" + imgPath);
		try {
			// The path becomes a file Uri that is opened through the content resolver;
			// decodeStream gives null when the bytes are not an image.
			File file = new File(imgPath);
			Uri imgUri = Uri.fromFile(file);
            InputStream imgStream = AndroidApi.mainActivity.getContentResolver().openInputStream(imgUri);
            Bitmap bitmap = BitmapFactory.decodeStream(imgStream);
            imgStream.close();
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            // The share content holds exactly one photo built from the decoded bitmap.
            SharePhotoContent content = new SharePhotoContent.Builder()
            	.addPhoto(photo)
                .build();
        
            shareDialog.show(content);
			
		} catch (Exception e) {
			Log.d(TAG, "sharePhoto() Exception=" + e.toString());
			e.printStackTrace();
		}
		
	}
	
}
