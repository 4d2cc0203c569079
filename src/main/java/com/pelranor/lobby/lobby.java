/*
 * Hosts the game's Cocos2d-x activity and bridges Android services to the native side through
 * AndroidApi and AndroidThirdApi. A static block loads the native libraries before any instance
 * exists. onCreate then does several things: it requests missing runtime permissions, initialises
 * the helper APIs, subscribes to push messaging, posts message 0 to MyHandler (which can start the
 * push service), initialises the voice engine and builds the location listener. Every onResume
 * runs processExtraData, which forwards launch data and new push extras to native code. Static
 * flags, the handled-push list and the location fields are shared by all instances in the process,
 * so initNativeLocation must run before the static location methods.
 */
package com.pelranor.lobby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.googleplay.FCMService;
import com.pelranor.common.AndroidApi;
import com.pelranor.common.AndroidShare;
import com.pelranor.common.AndroidThirdApi;
import com.pelranor.common.GlobalMethod;
import com.pelranor.common.PokerInstallReceiver;
import com.pelranor.common.RTools;
import com.pelranor.push.PokerPushServiceTWFT;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that owns the GL surface, the permission flow, the image pick, camera and crop chain,
 * push-intent handling and a static location API that native code can call without an instance.
 */
public class lobby extends Cocos2dxActivity {

    static {
        Log.d("SamLee", "水哦 絕對路徑:" + System.getProperty("user.dir"));
        try {
            System.loadLibrary("game");
        } catch (Throwable throwable) {
            Log.d("SamLee", "=====載入game庫異常 ：" + throwable.toString());
        }

        try {
            System.loadLibrary("GCloudVoice");
        } catch (Throwable throwable) {
            Log.d("SamLee", "=====載入GCloudVoice庫異常 ：" + throwable.toString());
        }
    }

    /**
     * One request code is shared by startRequestPermission and requestPermission, and
     * onRequestPermissionsResult only acts on results that carry it.
     */
    private final static int MY_PERMISSIONS_REQUEST3 = 20181214;
    /**
     * Replaced with a new handler on every onCreate, but message 0 is only sent on the first one.
     */
    public static MyHandler myHandler;
    /**
     * Set after the first processExtraData, so the shortcut is added or deleted at most once per
     * process.
     */
    private static boolean g_pCreateShortCut = false;
    /**
     * Once true, later resumes skip the share-intent and shortcut branch of processExtraData.
     */
    private static boolean g_processExtraData = false;
    /**
     * Push sequence numbers already acted on in this process; processExtraData checks it so a
     * re-delivered intent with the same push_Count is ignored.
     */
    private static List<Integer> listPushCount = new ArrayList<>();
    /**
     * Static, so only the first onCreate in a process sends message 0 to MyHandler, even if the
     * activity is recreated.
     */
    private static boolean bNeedInit=true;

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil bits: RGB565 colour with no
        // alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Permissions are requested before the helpers are initialised, but the request is
        // asynchronous, so the helpers still start without any permission that is still missing.
        super.onCreate(savedInstanceState);
        startRequestPermission();
        AndroidApi.IniAndroidApi(this);
        AndroidThirdApi.IniAndroidVac(this);
        AndroidShare.IniAndroidShare(this);
        RTools.Ini(this);
        hideBar();
        firebaseMessaging();
        System.out.println("MainActivity onCreate:" + this.toString());
        // The handler is built on the main thread here, so handleMessage also runs on the main
        // thread.
        myHandler = new MyHandler();
        if(bNeedInit)
        {
            bNeedInit=false;
            Message oMessage = new Message();
            oMessage.what = 0;
            myHandler.sendMessage(oMessage);
        }
        // Removes any leftover temporary APK files from the resource path on each creation.
        AndroidApi.DeleteTempApkFile(AndroidApi.GetSDResPath());
        //初始化语音
        int nRet = GCloudVoiceEngine.getInstance().init(getApplicationContext(), this);
        System.out.println("GCloudVoiceEngine init:" + nRet);
        //初始化原生定位
        initNativeLocation();
    }

    /**
     * 请求权限
     */
    private void startRequestPermission() {
        try {
            // Collects only the permissions that are not yet granted, so the user gets one
            // combined dialog and nothing is shown when all are granted.
            List<String> permissions = new ArrayList<>();
            //写存储权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                System.out.println("startRequestPermission add request permission = " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            //读取手机唯一标识
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
                System.out.println("startRequestPermission add request permission = " + Manifest.permission.READ_PHONE_STATE);
            }
            //定位权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // When fine location is already granted, onRequestLocation runs at once; otherwise
                // it runs from onRequestPermissionsResult after the user grants it.
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                System.out.println("startRequestPermission add request permission = " + Manifest.permission.ACCESS_FINE_LOCATION);
            } else
                onRequestLocation(this);
            //录音权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                System.out.println("startRequestPermission add request permission = " + Manifest.permission.RECORD_AUDIO);
            }
            //修改音频设置
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                System.out.println("startRequestPermission add request permission = " + Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }
            else{
                System.out.println("MODIFY_AUDIO_SETTINGS granted");
            }
            //通知权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS);
                System.out.println("startRequestPermission add request permission = " + Manifest.permission.POST_NOTIFICATIONS);
            }
            //新蓝牙权限
            if(android.os.Build.VERSION. SDK_INT  >= Build. VERSION_CODES.S ){
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                    System.out.println("startRequestPermission add request permission = " + Manifest.permission.BLUETOOTH_SCAN);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                    System.out.println("startRequestPermission add request permission = " + Manifest.permission.BLUETOOTH_ADVERTISE);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                    System.out.println("startRequestPermission add request permission = " + Manifest.permission.BLUETOOTH_CONNECT);
                }
            }
            // The answer arrives in onRequestPermissionsResult with MY_PERMISSIONS_REQUEST3.
            if (permissions.size() > 0)
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), MY_PERMISSIONS_REQUEST3);

        } catch (Exception e) {
            // Any exception is logged and swallowed, so onCreate continues with whatever
            // permissions exist.
            System.out.println("startRequestPermission Exception" + e.getMessage());
        }
    }

    /**
     * 请求权限
     */
    public void requestPermission(String s_Permission) {
        // Public single-permission request. If the permission is missing, it is requested with the
        // shared code. If it is already granted and is READ_CONTACTS, contacts are read
        // immediately. A granted permission of any other kind does nothing.
        try {
            List<String> permissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this,
                    s_Permission) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(s_Permission);

                System.out.println("requestPermission add request permission = " + s_Permission);
            } else
                //通讯录
                if (s_Permission.equals(Manifest.permission.READ_CONTACTS)) {
                    onRequestReadContacts();
                }

            if (permissions.size() > 0)
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), MY_PERMISSIONS_REQUEST3);
        } catch (Exception e) {
            System.out.println("requestPermission Exception" + e.getMessage());
        }
    }

    /**
     * Reads every contact and then queries that contact's phone rows by contact_id. It keeps only
     * numbers that are an optional leading + or - followed by digits, then records
     * IF_READ_CONTACTS in the OCEANWAR preferences.
     */
    private void onRequestReadContacts() {
        try {
            Uri uri = ContactsContract.Contacts.CONTENT_URI; //联系人Uri
            String[] projection = new String[]{
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
            //查询联系人数据
            Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
            // Compiled once outside the loops. "+12345" matches, while "123-456" and "0912 345" do
            // not (inner dash, space), and an empty string also matches.
            Pattern p = Pattern.compile("^[-\\+]?[\\d]*$");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    //获取联系人的ID
                    Long contactid = cursor.getLong(0);
                    //获取联系人姓名
                    String name = cursor.getString(1);
                    // A second query per contact: each contact can have several number rows, and
                    // column 0 is NUMBER because of the projection below.
                    Uri dataUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    //查询电话类型的数据操作
                    String[] phoneProjection = new String[]{
                            ContactsContract.CommonDataKinds.Phone.NUMBER};
                    Cursor phoneCursor = getContentResolver().query(dataUri,
                            phoneProjection,
                            "contact_id=" + contactid,
                            null, null);
                    // A fresh JSONArray is built for each contact that has at least one phone row.
                    if (phoneCursor != null && phoneCursor.moveToFirst()) {
                        JSONArray arrayData = new JSONArray();
                        do {
                            //一个联系人可能有多个号码，需要遍历
                            String userPhone = phoneCursor.getString(0);
                            //手机号判断
                            try {
                                // A JSONException on one number is swallowed so the remaining
                                // numbers and contacts are still processed.
                                if (p.matcher(userPhone).matches())
                                    arrayData.put(new JSONObject().put("DISPLAY_NAME", name).put("PHONE_NUMBER", userPhone));
                            } catch (Exception e) {

                            }
                        } while (phoneCursor.moveToNext());
                    }
                    // Closed once per contact, even when it had no rows.
                    if (phoneCursor != null) phoneCursor.close();
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
            // Reached even when there are no contacts or the cursor is null, so the flag means the
            // read ran, not that numbers were found; it is skipped only if an exception was thrown
            // earlier.
            SharedPreferences shared = getSharedPreferences("OCEANWAR", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean("IF_READ_CONTACTS", true);
            System.out.println("SharedPreferences put IF_READ_CONTACTS = true");
            // commit writes synchronously, so the flag is on disk before this method returns.
            editor.commit();

        } catch (Exception e) {
            System.out.println("onRequestReadContacts Exception:" + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        System.out.println("onRequestPermissionsResult requestCode = " + requestCode);
        if (requestCode == MY_PERMISSIONS_REQUEST3) {
            // Bounded by both arrays in case their lengths differ; denied entries are skipped
            // without any action.
            for (int i = 0; i < permissions.length && i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    //写存储权限
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AndroidApi.ResetSDResPath();
                    } else
                        //通讯录
                        if (permissions[i].equals(Manifest.permission.READ_CONTACTS)) {
                            onRequestReadContacts();
                        } else
                            //定位精确位置
                            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                // For fine location, mobile data is enabled through GlobalMethod
                                // before the location request, the same step
                                // startRequestPermission takes when the permission was already
                                // granted.
                                GlobalMethod.setMobileNetEnable(this);
                                onRequestLocation(this);
                            }
                    System.out.println("onRequestPermissionsResult permission = " + permissions[i]);
                }
            }
        }
    }

    /**
     * Posts to a handler on the main looper so the work runs on the UI thread no matter which
     * thread calls it; exceptions are logged and swallowed.
     */
    private void onRequestLocation(final Context context) {
        try {
            //确保执行在UI线程中
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            System.out.println("onRequestLocation Exception:" + e.getMessage());
        }
    }

    /**
     * Returns 1 only when a "dateUser" extra longer than 10 characters was forwarded to native
     * code. For example, an 11-character value returns 1, a 10-character value returns 0.
     * Credentials are forwarded separately, and only when both userName and password are present.
     */
    int handleSendText(Intent intent) {
        int iRet = 0;

        String strExtra = intent.getStringExtra("userName");
        String pStrPassword = intent.getStringExtra("password");
        if (strExtra != null && pStrPassword != null) {
            AndroidApi.nativeSendSetUserNameAndPwdReq(strExtra,
                    pStrPassword);
        }
        strExtra = intent.getStringExtra("dateUser");
        if (strExtra != null && strExtra.length() > 10) {
            AndroidApi.nativeSendUserData(strExtra);
            iRet = 1;
            // Clears the extras of the current intent, which processExtraData passes in, so a
            // later onResume does not forward the same data again.
            this.getIntent().replaceExtras(
                    (Bundle) null);//-----目的是为了获取一次数据 用完后清空,防止游戏从后台返回  又 处理信息
        }
        return iRet;
    }

    /**
     * Runs on every onResume. It always sends the intent's data string to native code, prefixed
     * with "game_ProcessExtraData=". A missing data string is concatenated as "null". It then acts
     * on new push extras, and finally handles the share intent and shortcut until
     * g_processExtraData is set.
     */
    private void processExtraData() {

        System.out.println(" processExtraData ******* 1 getDataString=" + getIntent().getDataString());

        String strDataString = "game_ProcessExtraData=" + getIntent().getDataString();
        AndroidApi.nativeSendUserData(strDataString);
        System.out.println(" processExtraData ******* 2 getDataString=" + strDataString);
        //接收到新的推送信息
        Bundle bundle_push_Msg = this.getIntent().getExtras();
        if (bundle_push_Msg != null) {
            int iPushcount = 0;
            boolean bFind = false;
            String strMsg = bundle_push_Msg.getString("push_Msg");
            String strUrl = bundle_push_Msg.getString("push_IniUrl");
            String strUserName = bundle_push_Msg.getString("push_UserName");
            String strPassWord = bundle_push_Msg.getString("push_PassWd");
            // Bundle.getInt returns 0 when the key is absent, so an intent without push_Count
            // skips the push branch.
            iPushcount = bundle_push_Msg.getInt("push_Count");
            if (iPushcount > 0) {
                //已处理过的推送序号记录在列表里，避免重复处理
                if (listPushCount.size() > 0) {
                    for (int i = 0; i < listPushCount.size(); i++) {
                        // The Integer from the list is unboxed here, so this compares values
                        // rather than object identity.
                        if (listPushCount.get(i) == iPushcount) {
                            bFind = true;
                            break;
                        }
                    }
                }
                // The password is masked in the log, while the other push fields are printed as
                // they are.
                System.out.println("processExtraData:strMsg=" + strMsg + ",strUrl="
                        + strUrl + ",strUserName=" + strUserName + ",strPassWord=" + (strPassWord == null ? "null" : "***") + ",iPushcount="
                        + iPushcount + ",bFind=" + bFind);
                if (!bFind) {
                    listPushCount.add(iPushcount);
                    // A URL takes precedence over the message; "https" links also pass because
                    // they start with "http".
                    if (null != strUrl && strUrl.startsWith("http")) {
                        AndroidApi.OpenWebView(strUrl, "", "0");
                    } else if (strMsg != null) {
                        // Missing credentials are replaced with the literal "nll" before they are
                        // passed to native code.
                        if (strUserName == null)
                            strUserName = "nll";
                        if (strPassWord == null)
                            strPassWord = "nll";
                        AndroidApi.nativeCallBackIntentMsg(strUserName, strPassWord, strMsg);
                    }
                }
            }
        }
        // Once the else branch below has run, everything after this point is skipped for the rest
        // of the process.
        if (g_processExtraData) {
            return;
        }
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Example: a text/plain ACTION_SEND with a long enough dateUser deletes the shortcut on
        // the first pass and leaves g_processExtraData false, so a later resume can take this
        // branch again.
        if (Intent.ACTION_SEND.equals(action) && type != null && "text/plain".equals(type)
                && handleSendText(intent) == 1) {
            if (!g_pCreateShortCut)
                AndroidApi.DelShortCut();
        } else {
            // Normal launch path: it sends "1" to native code and adds the home shortcut once.
            g_processExtraData = true;
            AndroidApi.nativeSendUserData("1");
            if (!g_pCreateShortCut)
                AndroidApi.AddShortCut();
        }
        g_pCreateShortCut = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        System.out.println("onNewIntent");
        super.onNewIntent(intent);
        // onResume follows onNewIntent, so replacing the intent here lets processExtraData read
        // the new push extras.
        setIntent(intent);
        AndroidThirdApi.onNewIntent(intent);
    }

    /**
     * Opens the system image picker; the result comes back under REQUEST_CODE_FILE_CHOOSER and
     * goes to AndroidApi.onActivityResult.
     */
    public void openImageChooserActivity() {
        System.out.println("onActivityResult 回调打开文件夹");
        Intent i = new Intent(
                Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), AndroidApi.REQUEST_CODE_FILE_CHOOSER);
    }

    /**
     * Request 1 holds a picked image URI and request 2 follows camear's capture; both go on to the
     * crop screen. Request 3 is the crop result, saved as head.jpg. Every failure path reports 1
     * to nativeCallBackImageTake, and a saved crop reports 0. Every result, handled or not, is
     * also passed to super and AndroidThirdApi.
     */
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        System.out.println("onActivityResult:requestCode=" + requestCode);
        switch (requestCode) {
            case 1: {
                // A cancelled pick, a null intent and a missing URI are all reported the same way,
                // as 1.
                if (resultCode != Activity.RESULT_OK) {
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                //用户点击了取消
                if (data == null) {
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                if (data.getData() == null) {
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                startPhotoZoom(data.getData());
                break;
            }
            case 2: {
                if (resultCode != Activity.RESULT_OK) {
                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                // Same path that camear passed to the camera as EXTRA_OUTPUT.
                File temp = new File(AndroidApi.GetSDResPath()
                        + "tmp.jpg");
                if (temp.exists()) {
                    // A FileProvider content URI is used for the crop screen; startPhotoZoom
                    // grants read access to it.
                    startPhotoZoom(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", temp));
                } else {
                    AndroidApi.nativeCallBackImageTake(1);
                }
                break;
            }
            case 3: {
                if (resultCode != Activity.RESULT_OK) {

                    AndroidApi.nativeCallBackImageTake(1);
                    break;
                }
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The crop was started with return-data true, so the cropped bitmap
                        // arrives in the "data" extra.
                        Bitmap photo = extras.getParcelable("data");
                        if (photo == null) {
                            AndroidApi.nativeCallBackImageTake(1);
                            break;
                        }
                        AndroidApi.nativeCallBackImageTake(saveMyBitmap(photo) ? 0 : 1);
                    } else {
                        AndroidApi.nativeCallBackImageTake(1);
                    }
                } else {
                    System.out.println("nativeCallBackImageTake 6");
                    AndroidApi.nativeCallBackImageTake(1);
                }
                break;
            }
            case AndroidApi.REQUEST_CODE_FILE_CHOOSER: {
                AndroidApi.onActivityResult(requestCode, resultCode,
                        data);
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        AndroidThirdApi.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the bitmap as head.jpg under the resource path at JPEG quality 60. It returns false
     * only when the output stream cannot be opened; the compress result and flush or close errors
     * do not change the returned true.
     */
    public boolean saveMyBitmap(Bitmap bmp) {
        File f = new File(AndroidApi.GetSDResPath() + "head.jpg");
        try {
            // A failure here is ignored because FileOutputStream creates or truncates the file
            // itself.
            f.createNewFile();
        } catch (IOException e) {
        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fOut == null) {
            return false;
        }
        bmp.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
        try {
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Asks the system crop activity for a square 150x150 JPEG with the bitmap returned in the
     * result extras, which case 3 of onActivityResult reads.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 3);
    }

    /**
     * Starts the camera with request code 2; if starting it throws, the exception is only printed
     * and no native callback is made.
     */
    public void camear() {
        try {
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // the camera writes the photo to tmp.jpg, which request 2 hands to the crop screen
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                    new File(AndroidApi.GetSDResPath() + "tmp.jpg")));
            startActivityForResult(cameraIntent, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lifecycle events are forwarded to AndroidThirdApi after the base class has handled them.
        AndroidThirdApi.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("MainActivity", "onStop");
        AndroidThirdApi.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 获取push数据
        processExtraData();
        AndroidThirdApi.onResume();
        System.out.println("MainActivity  onResume");
        PokerInstallReceiver.ClearListenInstall();
        // Tells the script side the app is in the foreground (99 with 1); onPause sends 99 with 0.
        AndroidApi.CallBackJSFunc("webviewCallBack", 99, 1, 0, 0, "");
    }

    @Override
    public void onPause() {
        super.onPause();
        AndroidThirdApi.onPause();
        System.out.println("MainActivity  onPause");
        AndroidApi.CallBackJSFunc("webviewCallBack", 99, 0, 0, 0, "");
    }

    @Override
    protected void onDestroy() {
        System.out.println("MainActivity onDestroy");
        // Clears the install listener and finishes before ending the process, so static state such
        // as the flags, the push list and the location fields starts fresh on the next launch.
        PokerInstallReceiver.ClearListenInstall();
        super.onDestroy();
        finish();
        AndroidThirdApi.onDestroy(); // before the process ends below
        android.os.Process.killProcess(android.os.Process
                .myPid());
        ActivityManager am = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            am.restartPackage(this.getPackageName());
        } else {
            am.killBackgroundProcesses(this.getPackageName());
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        System.out.println("MainActivity onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * When the state of the app window changes (such as user returning to
     * the app from the Home screen), we will re-enter full screen mode.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The immersive flags can be cleared by the system when the bars are shown, so they are
        // set again whenever the window regains focus.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideBar();
        }
    }

    /**
     * Enter full screen mode.
     */

    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void hideBar() {
        // 隐藏状态栏和底部的一排虚拟键盘栏部分
        this.getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    // 订阅框架Firebase推送通知，启动事件，然后打印日志的动作。
    public void firebaseMessaging(){
        // Subscribes to the "news" topic; the token is fetched asynchronously and only logged, and
        // a failed task returns silently.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                String token = task.getResult();
                Log.d(FCMService.TAG, "onComplete: " + token);
            }
        });
    }

    /**
     * A single formatter shared between calls; formatUTC is synchronized because SimpleDateFormat
     * is not thread-safe.
     */
    private static SimpleDateFormat sdf = null;

    /**
     * Formats epoch milliseconds with the given pattern, or with "yyyy-MM-dd HH:mm:ss" when the
     * pattern is null or empty. Each call re-applies its pattern to the shared formatter. If the
     * first construction throws, sdf stays null, "NULL" is returned and the next call tries again.
     */
    public synchronized static String formatUTC(long utc, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }
        if (sdf == null) {
            try {
                sdf = new SimpleDateFormat(pattern, Locale.CHINA);
            } catch (Throwable e) {
            }
        } else {
            sdf.applyPattern(pattern);
        }
        return sdf == null ? "NULL" : sdf.format(utc);
    }

    /**
     * Inner handler bound to the looper of the thread that constructs it; only message 0 has any
     * effect.
     */
    public class MyHandler extends Handler {

        public MyHandler() {
        }

        public MyHandler(Looper L) {
            super(L);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //服务还没启动
            if (msg.what == 0) {
                // The push service is started only when no client exists yet and CheckLobbyInfo
                // reports a positive value; setPackage keeps the action intent inside this app.
                if (PokerPushServiceTWFT.pushClient == null
                        && PokerPushServiceTWFT.CheckLobbyInfo(getApplicationContext()) > 0) {
                    // 启动推送服务
                    Intent i = new Intent("com.pelranor.push.PokerPushServiceTWFT");
                    i.setPackage(getPackageName());
                    getApplicationContext().startService(i);
                } else
                    System.out.println("PushService.pushClient exsit --------------------");

            }
        }
    }

    /**
     * True only when fine location is granted and the manager, listener and provider are all set.
     * locationContext comes from initNativeLocation, which must run first.
     */
    private static boolean isNativeLocationEnable() {
        System.out.println("[N]isNativeLocationEnable enter");

        System.out.println("[N](null != nativeLocationManager)? " + (null != nativeLocationManager));

        System.out.println("[N](null != nativeLocationListener)? " + (null != nativeLocationListener));

        System.out.println("[N](null != providerName)? " + (null != providerName));

        boolean permission = (ActivityCompat.checkSelfPermission(locationContext,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        System.out.println("[N](permission)? " + permission);

        boolean enable = permission
                && (null != nativeLocationManager && null != nativeLocationListener && null != providerName);

        return enable;
    }

    /**
     * Resets the provider and then picks the first enabled one in the order network, GPS, passive.
     * When none is enabled the provider stays null, which makes isNativeLocationEnable false.
     */
    private static void chooseNativeLocationProvider() {
        providerName = null;
        if (nativeLocationManager == null) {
            return;
        }
        if (nativeLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providerName = LocationManager.NETWORK_PROVIDER;
        } else if (nativeLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providerName = LocationManager.GPS_PROVIDER;
        } else if (nativeLocationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            providerName = LocationManager.PASSIVE_PROVIDER;
        }
        System.out.println("[N]chooseNativeLocationProvider: " + providerName);
    }

    /**
     * Stores this activity as the static context and builds the listener without requesting any
     * updates; startNativeLocation requests them.
     */
    private void initNativeLocation() {
        System.out.println("[N]initNativeLocation");
        locationContext = this;
        nativeLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        nativeLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String sLocation = getNativeLocationString(location);
                System.out.println("[N]nativeLocationListener =" + sLocation);
                // Each fix is sent to native code with code 0 in the string format built by
                // getNativeLocationString.
                AndroidApi.nativeCallBackGPS(0, sLocation);
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }
        };
        System.out.println("new LocationListener end");
    }

    /**
     * Static so that the static start, stop and last-known methods can reach them; they keep a
     * reference to the activity that last ran initNativeLocation.
     */
    private static Context locationContext = null;
    private static LocationManager nativeLocationManager = null;
    private static LocationListener nativeLocationListener = null;
    private static String providerName = null;

    /**
     * Builds comma-separated "key":"value" pairs without surrounding braces, ending with a comma.
     * For example, Lon 121.5 and Lat 25.0 give "Lon":"121.5","Lat":"25.0", followed by empty City,
     * the fixed District text, empty Street and StreetNum. A null location gives "null".
     */
    private String getNativeLocationString(Location location) {
        if (null == location) {
            return "null";
        }
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append("\"Lon\":\"" + location.getLongitude() + "\",");
        stringbuffer.append("\"Lat\":\"" + location.getLatitude() + "\",");
        stringbuffer.append("\"City\":\"\",");
        stringbuffer.append("\"District\":\"定位完成\",");
        stringbuffer.append("\"Street\":\"\",");
        stringbuffer.append("\"StreetNum\":\"\",");

        return stringbuffer.toString();
    }

    /**
     * Picks the provider again on every call, then asks for one fix delivered on the main looper;
     * requestSingleUpdate is one-shot, so each fix needs another call.
     */
    public static void startNativeLocation() {

        System.out.println("[N]startNativeLocation start");
        chooseNativeLocationProvider();
        if (!isNativeLocationEnable()) {
            return;
        }

        System.out.println("[N]startNativeLocation enter");
        nativeLocationManager.requestSingleUpdate(providerName, nativeLocationListener, Looper.getMainLooper());
    }

    /**
     * stop uses the provider from the previous choice, and start then chooses again.
     */
    public static void restartNativeLocation() {
        stopNativeLocation();
        startNativeLocation();
    }

    /**
     * Removes the listener's pending request; it does nothing when location is not enabled.
     */
    public static void stopNativeLocation() {
        if (!isNativeLocationEnable()) {
            return;
        }
        System.out.println("[N]stopNativeLocation");
        nativeLocationManager.removeUpdates(nativeLocationListener);
    }

    /**
     * Returns "longitude,latitude" or null. It does not pick a provider itself, so it returns null
     * until startNativeLocation has chosen one, and also when that provider has no cached fix.
     */
    public static String getNativeLastKnownLocation() {
        String result = null;
        Location location;
        if (isNativeLocationEnable()
                && null != (location = nativeLocationManager.getLastKnownLocation(providerName))) {
            result = location.getLongitude() + "," + location.getLatitude();
            System.out.println("getNativeLastKnownLocation result="+location.getLongitude() + "," + location.getLatitude());
        }
        System.out.println("[N]getLastKnownLocation result=" + result);

        return result;
    }

}
