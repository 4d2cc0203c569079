/*
 * Runs a sticky foreground push service that owns one static TCPClientReadThread reader, created
 * in onCreate and interrupted and cleared in onDestroy, so PokerPushReceiverTWFT can tell whether
 * one exists. Helpers read the saved login from mylogin.cf under the files path, cache integer
 * preferences in a static map, and read manifest meta-data and the app version. ShowMsg builds a
 * notification that opens the lobby activity with push extras and promotes the service to the
 * foreground with it, using the static counter iCount as both notification id and request code.
 */
package com.pelranor.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.douzhen.twmj.R;
import com.pelranor.common.StringHexUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PokerPushServiceTWFT extends Service {
    public static String TAG="PokerPushServiceTWFT";
    /**
     * Files path built once by GetSDResPath; an empty value means it is not yet resolved.
     */
    public static String m_strSdPath = "";
    /**
     * Large notification icon, decoded once in onCreate and shared by every instance.
     */
    public static Bitmap bmIcon;
    /**
     * Single reader thread shared with PokerPushReceiverTWFT, which starts the service only while
     * this is null.
     */
    public static TCPClientReadThread pushClient = null;
    /**
     * Integer preference cache keyed by preference name, filled on first read and overwritten on
     * each write.
     */
    private static HashMap<String, Integer> mapCache = new HashMap<String, Integer>();

	/**
	 * Starts at 1 and grows by one after each ShowMsg, giving each message its own notification id
	 * and PendingIntent request code.
	 */
	static int iCount = 1;
	Random rand = new Random();
	public int iUserID = 0;
	public String strUserName = "";
	public String strPasswd = "";
	public int    tmLastLogin = 0;
	public int    iUserMoney = 0;
	public int    iUserYBNum = 0;
	public List<DelayPushMsg> listdelayPushMsg = new ArrayList<DelayPushMsg>();
	SharedPreferences spPush = null;

	// push is disabled when the agent config sets if_forbid_push=1
	public static int CheckLobbyInfo(Context context) {
		if (PokerConf.AssetsGetValueInt(context, "if_forbid_push", "conf/agent.txt", "agent_info") == 1) {
			return 0;
		}
		// Any value other than 1 keeps push on.
		return 1;
	}

	/**
	 * Returns this app's manifest meta-data string for metaKey, or null when the key, the
	 * meta-data bundle or the package lookup is missing.
	 */
	public String getMetaValue(String metaKey) {
		Context context = this.getApplicationContext();
		if (context == null || metaKey == null) {
			return null;
		}
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(this.getApplicationContext().getPackageName(),PackageManager.GET_META_DATA);
			Bundle metaData = null;
			if(null != applicationInfo) {
				metaData = applicationInfo.metaData;
			}
			String apiKey = null;
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
			return apiKey;
		} catch (NameNotFoundException e) {
		}
		return null;
	}
	
	/**
	 * Static form of getMetaValue for callers that hold only a Context, with the same null
	 * results.
	 */
	public static String getMetaValue(Context context, String metaKey) {
		if (context == null || metaKey == null) {
			return null;
		}
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			Bundle metaData = null;
			if(null != applicationInfo) {
				metaData = applicationInfo.metaData;
			}
			String apiKey = null;
			if (null != metaData) {
				apiKey = metaData.getString(metaKey);
			}
			return apiKey;
		} catch (NameNotFoundException e) {
		}
		return null;
	}

	/**
	 * Integer form: 0 when nothing is found, which cannot be told apart from a stored 0;
	 * Bundle.getInt also gives 0 for an absent or non-integer key.
	 */
	public int getMetaIntValue(String metaKey) {
		Context context = this.getApplicationContext();
		if (context == null || metaKey == null) {
			return 0;
		}
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = getApplicationContext().getPackageManager().getApplicationInfo(this.getApplicationContext().getPackageName(),PackageManager.GET_META_DATA);
			Bundle metaData = null;
			if(null != applicationInfo) {
				metaData = applicationInfo.metaData;
			}
			int apiKey = 0;
			if (null != metaData) {
				apiKey = metaData.getInt(metaKey);
			}
			return apiKey;
		} catch (NameNotFoundException e) {
		}
		return 0;
	}

    /**
     * True only when the top activity of the single newest running task belongs to this package.
     */
    boolean CheckIfAppRun()
    {
    	ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningTaskInfo> appProcesses = activityManager.getRunningTasks(1);
    	if(appProcesses.size() > 0) {
    		if (appProcesses.get(0).topActivity.getPackageName().equalsIgnoreCase(getPackageName())) {
   		    System.out.println("CheckIfAppRun run IMPORTANCE_FOREGROUND");
    			return true;
    		} else {
    			System.out.println("CheckIfAppRun run IMPORTANCE_BACKGROUND "+appProcesses.get(0).topActivity.getPackageName());
    		}
    	}
	    System.out.println("CheckIfAppRun run IMPORTANCE_BACKGROUND");
    	return false;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		System.out.println(" PushService  onBind----");
		return null;
	}

    /**
     * Scales down to 96x96 without keeping the aspect ratio: a 192x144 icon gets factors 0.5 and
     * 0.667 and becomes 96x96, while one no larger than 96 on both sides is returned as is; the
     * bitmap must be non-null.
     */
    public Bitmap createBitmapThumbnail(Bitmap bitMap) { 
        int width = bitMap.getWidth(); 
        int height = bitMap.getHeight(); 
        // 设置想要的大小 
        int newWidth = 96 ; 
        int newHeight = 96 ; 
        // 计算缩放比例 
        float scaleWidth = ((float) newWidth) / width; 
        float scaleHeight = ((float) newHeight) / height;
        
        if (newWidth >= width && newHeight >= height) return bitMap;
        
        // 取得想要缩放的matrix参数 
        Matrix matrix = new Matrix(); 
        matrix.postScale(scaleWidth, scaleHeight); 
        // 得到新的图片 
        Bitmap newBitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true); 
        return newBitMap; 
    } 
	
	@Override
	public void onCreate() {
		super.onCreate();
        
		// Resolves m_strSdPath early so later GetUserInfo calls reuse it.
		GetSDResPath();
		// The icon is static, so a recreated service keeps the first decoded copy.
		if (bmIcon == null) {
			Resources res =getResources();
			bmIcon=BitmapFactory.decodeResource(res, res.getIdentifier("icon", "drawable", getPackageName()));
			bmIcon = createBitmapThumbnail(bmIcon);
		}
        System.out.println(TAG+" PushService  onCreate----single lobby");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // started with startForegroundService: in the foreground at once
			// Uses the current iCount as id; a ShowMsg made before iCount advances reuses this id
			// and replaces this silent notification.
			startForeground(iCount, new NotificationCompat.Builder(this, createNotificationChannel("TWFT", "ForegroundService"))
				.setSmallIcon(R.drawable.icon).setSilent(true).build());
		}

        // The reader is created only once per process and is handed this service; onDestroy clears
        // the field so the next onCreate starts a fresh one.
        if (pushClient == null) {
        	pushClient = new TCPClientReadThread("", 0, this);
        	pushClient.start();
        }
	}

    /**
     * Creates or re-registers the high-importance TWFT channel and returns its id for the builder;
     * NotificationChannel exists only from Android O, so callers guard on that.
     */
    private String createNotificationChannel(String channelID, String channelNAME) {
    	NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelID, channelNAME,NotificationManager.IMPORTANCE_HIGH);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        return channelID;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println(" PushService  onStartCommand single lobby----");
		// Hands START_STICKY to the superclass in place of the incoming flags and returns the
		// superclass's restart mode.
		return super.onStartCommand(intent,START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupting asks the reader to stop; nulling the static field lets the receiver and the
		// next onCreate start a new one.
		if (pushClient != null) pushClient.interrupt();
		pushClient = null;
		System.out.println(" PushService  onDestroy ----");
	}	

	/**
	 * True only when an active network exists and is both available and connected.
	 */
	public boolean CheckNetStatus() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return false;
        } else if ((info == null || info.isAvailable() && info.isConnected())) {
            return true;
        }
        return false;
	}
	
	/**
	 * Turns a decimal versionName into an integer: "1.15" gives (1.15+0.001)*100 = 115.1,
	 * truncated to 115, where without the 0.001 the float product 114.99998 would truncate to 114.
	 * An empty name gives 0, and a name that is not a plain decimal makes Float.valueOf throw.
	 */
	public int GetVersionNum() {
		PackageManager pm = this.getPackageManager();
		String strVersionName = "";
		try {
		 PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
		 strVersionName=pi.versionName;
		}catch (NameNotFoundException e) {
		}
		if (strVersionName.length() ==0) return 0;
		return (int)((Float.valueOf(strVersionName)+0.001f)*100);
	}
	
	/**
	 * Resolves once per process: with external storage mounted it uses a hnmj_friend folder under
	 * the app's files dir, creating it if absent, otherwise the /data/data package path; later
	 * calls return the cached value.
	 */
	public String GetSDResPath() {
		if (m_strSdPath.length() > 0) return m_strSdPath;
        try { 
            if(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
            m_strSdPath = getFilesDir().getAbsolutePath();
            m_strSdPath +="/hnmj_friend/";
            File file = new File(m_strSdPath);  
            if (!file.exists()) {
                file.mkdir();
            }
            } else  { 
            m_strSdPath ="/data/data/"+this.getApplicationInfo().packageName+"/";
            } 
        }  catch (Exception e)  { 
            System.out.println("push GetSDResPath:Exception="+e.getMessage()); 
        } 
        return m_strSdPath;				
	}

	/**
	 * Reloads the saved login from mylogin.cf, preferring the hex-encoded password over the plain
	 * one. Any exception, or a missing user id, name, login time or password, resets every field
	 * to empty or zero and returns false, so callers see either a full login or none.
	 */
	public boolean GetUserInfo() {
		iUserID = 0; strUserName=""; strPasswd="";tmLastLogin = 0;iUserMoney = 0;iUserYBNum = 0;
		try {
			String strLoginFile = GetSDResPath()+"/mylogin.cf";
			iUserID = PokerConf.GetValueInt("his_userid", strLoginFile, "my_login_info");
			strUserName = PokerConf.GetValueStr("his_username", strLoginFile, "my_login_info");
			String strPwd16 = PokerConf.GetValueStr("his_userpwd16", strLoginFile, "my_login_info");
			if (strPwd16.length() > 0) {
				strPasswd = StringHexUtils.hex2bin(strPwd16);
			} else {
				strPasswd = PokerConf.GetValueStr("his_userpwd", strLoginFile, "my_login_info");
			}
			iUserMoney = PokerConf.GetValueInt("his_usermoney", strLoginFile, "my_login_info");
			iUserYBNum = PokerConf.GetValueInt("his_useryb", strLoginFile, "my_login_info");
			tmLastLogin = PokerConf.GetValueInt("his_logintime", strLoginFile, "my_login_info");

		} catch ( Exception ex) {
			System.out.println("login.his ---  "+ex.getMessage());
			iUserID = 0; strUserName=""; strPasswd="";tmLastLogin = 0;iUserMoney = 0;iUserYBNum = 0;
			return false;
		}
		if (iUserID <=0 || strUserName.length() <=0 || tmLastLogin<=0 || strPasswd.length() <=0) {
			iUserID = 0; strUserName=""; strPasswd="";tmLastLogin = 0;iUserMoney = 0;iUserYBNum = 0;
			return false;
		}
		
		return true;
	}

	/**
	 * Answers from mapCache when present, so each key's preference is read at most once per
	 * process until a write; absent keys read as 0, and exceptions return 0 without caching.
	 */
	public int GetSharedPreferencesInt(String strKey) {
		Integer iValueCache =  mapCache.get(strKey);
		if (iValueCache != null) return iValueCache;
		try {
			int iValue = 0;
			if (spPush == null) {
				spPush = PreferenceManager.getDefaultSharedPreferences(this);
			}
			iValue = spPush.getInt(strKey, 0);
			iValueCache = Integer.valueOf(iValue);
			mapCache.put(strKey, iValueCache);
			return iValue;
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Commits synchronously, then stores the value in mapCache so GetSharedPreferencesInt returns
	 * it without rereading.
	 */
	public void SetSharedPreferencesInt(String strKey, int iValue) {
		try {
			if (spPush == null) {
				spPush = PreferenceManager.getDefaultSharedPreferences(this);
			}
			SharedPreferences.Editor ed=spPush.edit();
			ed.putInt(strKey, iValue);
			ed.commit();
			if (mapCache.get(strKey) != null) mapCache.remove(strKey);
			mapCache.put(strKey, iValue);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows a message notification and makes it the service's foreground notification under id
	 * iCount; bForceSound picks all default effects over lights only. Extras reach the lobby
	 * activity only when strMsgInfo is non-empty or strIniURL is longer than five characters and
	 * starts with http, and then the user name and password loaded by GetUserInfo go with them.
	 * Both strings must be non-null, and iCount advances even when building fails.
	 */
	public void ShowMsg(String strCaption, String strInfo, String strIniURL, String strMsgInfo, boolean bForceSound) {
		try { 
		    String strChannelId = "";
		    String strChannelName = "ForegroundService";
		    // Before O the channel id stays empty, since channels do not exist there.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				strChannelId = createNotificationChannel("TWFT", strChannelName);   
			}
		    NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this,strChannelId); 
		    nbuilder.setAutoCancel(true); 
		    nbuilder.setOngoing(true); 
		    nbuilder.setSmallIcon(R.drawable.icon);
		    nbuilder.setContentTitle(strCaption);
		    nbuilder.setContentText(strInfo);
		    nbuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
			nbuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
			if (!bForceSound) { //only lights 		
				  nbuilder.setDefaults(Notification.DEFAULT_LIGHTS); // 设置生效的默认效果  
			} else {
				  nbuilder.setDefaults(Notification.DEFAULT_ALL);  
			} 
		    // 设置下拉列表里的大图标  
		    nbuilder.setLargeIcon(bmIcon);
		    // Replaces the small icon set above with the lobby32 drawable looked up by name.
		    nbuilder.setSmallIcon(getResources().getIdentifier("lobby32", "drawable", getPackageName())); 
		    nbuilder.setTicker(strCaption); 
		    NotificationCompat.BigTextStyle zBigStytle = new NotificationCompat.BigTextStyle();
		    nbuilder.setStyle(zBigStytle.bigText(strInfo));
		    
		    Intent i = new Intent();
			ComponentName cn = new ComponentName(this.getPackageName(), "com.pelranor.lobby.lobby");
			i.setComponent(cn);
			i.addCategory(Intent.CATEGORY_LAUNCHER);  
			i.setAction(Intent.ACTION_MAIN);  
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			if (strMsgInfo.length()>0 || (strIniURL.length()>5 && strIniURL.indexOf("http")==0)) {
			    Bundle zMsgBb = new Bundle();
			    if (strMsgInfo.length()>0) zMsgBb.putString("push_Msg", strMsgInfo);
			    if (strIniURL.length()>5 && strIniURL.indexOf("http")==0) zMsgBb.putString("push_IniUrl", strIniURL);
				if (strUserName.length()>0) zMsgBb.putString("push_UserName", strUserName);
				if (strPasswd.length()>0) zMsgBb.putString("push_PassWd", strPasswd);
				zMsgBb.putInt("push_Count", iCount);
			    i.putExtras(zMsgBb);
			}
			// iCount as request code gives each message its own PendingIntent, so
			// FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier notification.
			PendingIntent pIndent =PendingIntent.getActivity(this, iCount, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); 
			nbuilder.setContentIntent(pIndent);
		    System.out.println("送，都可以送");	
		    startForeground(iCount, nbuilder.build()); 
		} catch (Exception ex) {
			ex.printStackTrace();	
		}
		iCount = iCount+1;
	}
}
