/*
 * Connects the game's native layer to the LINE SDK and the LINE app: it starts LINE login and
 * reports the result, opens LINE to share text or an image or to show a fixed account page, and
 * logs out. All state is static, so InitAct must run before loginLine, the share methods or
 * linelogOut, because they use the stored activity, context and API client. Login is asynchronous:
 * loginLine starts an activity with REQUEST_CODE, and the host activity must forward its result to
 * onActivityResult, which reports through AndroidApi.nativeCallBackLineAuthReult. Each share path
 * first calls isAPPInstalled, which also records the installed LINE version in m_strVersionCode,
 * and reports through AndroidApi.nativeCallBackLineShareResult.
 */
package com.almerio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.pelranor.common.AndroidApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AlmeRioLogic {
    private static final String CHANNEL_ID = "YOUR_LINE_CHANNEL_ID";
    /**
     * Request code passed to startActivityForResult in loginLine; onActivityResult rejects any
     * other code as a failed login.
     */
    private static final int REQUEST_CODE = 1;
    private static final String TAG = "AlmeRioLogic ";
    /**
     * Set only by InitAct; loginLine and every share method start activities from it, so they need
     * InitAct to have run first.
     */
    private static Activity m_mainActivity = null;
    private static Context m_context = null;
    /**
     * Built in InitAct and used only by linelogOut, so logging out before InitAct finds it still
     * null.
     */
    private static LineApiClient lineApiClient;
    /**
     * Written as a side effect of isAPPInstalled when the LINE package is found, and read by
     * lineShareText and KeFuline right after that check.
     */
    private static String m_strVersionCode = "";

    /**
     * Stores only the context; it does not set the activity or build the API client, so InitAct is
     * still needed for login, sharing and logout.
     */
    public static void initAlmeRio(Context context) {
        System.out.println(" AlmeRioLogic initAlmeRio");
            m_context = context;

    }

    /**
     * Stores the application context rather than the activity, so toasts and package queries do
     * not hold the activity, while the activity is kept separately for starting new activities.
     */
    public static void InitAct(Activity activity) {
        System.out.println(" AlmeRioLogic InitAct");
        m_mainActivity = activity;
        m_context = activity.getApplicationContext();
        lineApiClient = new LineApiClientBuilder(m_context, CHANNEL_ID).build();

    }
    public static void loginLine(){
        System.out.println(" AlmeRioLogic loginLine");
        AndroidApi.mSdkType = 2;
        Intent intent = null;
        try {
            // Asks the SDK for a login intent with only the profile scope; the profile it returns
            // is what onActivityResult reads for the user id, name and picture.
            intent = LineLoginApi.getLoginIntent(m_context,CHANNEL_ID,new LineAuthenticationParams.Builder().scopes(Arrays.asList(new Scope[]{Scope.PROFILE})).build());

            if (intent == null){
                // Fallback when no intent came back from the first call: the same request built
                // with the variant whose name says it skips LINE app authentication.
                intent = LineLoginApi.getLoginIntentWithoutLineAppAuth(m_context.getApplicationContext(),CHANNEL_ID,new LineAuthenticationParams.Builder().scopes(Arrays.asList(new Scope[]{Scope.PROFILE})).build());
            }
            if (intent != null) {
                // The result comes back to the host activity under REQUEST_CODE, which must pass
                // it on to onActivityResult; if both intents are null, nothing starts and no
                // callback is sent.
                m_mainActivity.startActivityForResult(intent,REQUEST_CODE);
            }
        }catch (Exception e){
            Log.e("ERROR",e.toString());
        }
    }

    /**
     * Shows the toast for a missing LINE app when it gets what == -1. The no-argument Handler
     * constructor binds it to the looper of the thread that first loads this class, so share calls
     * from other threads post the toast there instead of showing it directly.
     */
    static Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == -1) {
                System.out.println("lineShareText 3");
                Toast.makeText(m_context, "沒有安裝LINE客戶端", Toast.LENGTH_SHORT).show();
                System.out.println("lineShareText 4");
            }
        }
    };
        /**
         * If LINE is missing, it posts the toast, reports failure and returns. Otherwise it merges
         * the title into the text and opens LINE's text-share link with that text URL-encoded,
         * then reports success as soon as the activity is started, not when the user actually
         * sends anything.
         */
        public static void lineShareText(String title, String txt) {
        if(!isAPPInstalled(m_context,"jp.naver.line.android"))
        {
            System.out.println("lineShareText 1");
            Message msg=new Message();
            msg.what=-1;
            handler.sendMessage(msg);
            System.out.println("lineShareText 2");
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Fail," 沒有安裝LINE客戶端！");
            return;
        }
        // The title and text are merged into one message, since the share link carries a single
        // text: title "Hi" and text "there" give text "Hi\nthere" and title null. With a null
        // title the text is used as is.
        if (title != null) {
            if (txt != null) {
                title += "\n" + txt;
            }
            txt = title;
            title = null;
        }

        Log.d(TAG, "gameRequest() title=" + title + ",message=" + txt);


        System.out.println("login onSuccess! m_strVersionCode=" + m_strVersionCode);
        int iCurVersion = 0;
        if(m_strVersionCode != null){
            try {
                // Takes the major part of the version name recorded by isAPPInstalled: "13.2.1"
                // splits to "13" and gives 13. A non-numeric first part throws, is caught, and
                // leaves iCurVersion at 0.
                iCurVersion = Integer.parseInt(m_strVersionCode.split("\\.")[0]);
            }catch (Exception e){
                System.out.println("m_strVersionCode parse failed!!!!!!!!!!!!!!!!");
                e.printStackTrace();
            }
        }
        System.out.println("login ! iCurVersion=" + iCurVersion);

        try {
            System.out.println("message=" + txt);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse("https://line.me/R/msg/text/?" + URLEncoder.encode(txt, "UTF-8"));
            intent.setData(content_url);
            m_mainActivity.startActivity(intent);
            System.out.println(" AlmeRioLogic lineShareText END");
                AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Suc,"lineShareText_suc");
        } catch (Exception e) {
            Log.d(TAG, "lineShare:" + e);
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Fail,"lineShareText_fail");

        }
    }

    /**
     * Same install check and version parse as lineShareText, then it opens a fixed LINE account
     * page and reports success once the view activity has started.
     */
    public static void KeFuline() {
        if(!isAPPInstalled(m_context,"jp.naver.line.android"))
        {
            System.out.println("lineKeFu 1");
            Message msg=new Message();
            msg.what=-1;
            handler.sendMessage(msg);
            System.out.println("lineKeFu 2");
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Fail," 沒有安裝LINE客戶端！");

            return;
        }


        System.out.println("login onSuccess! m_strVersionCode=" + m_strVersionCode);
        int iCurVersion = 0;
        if(m_strVersionCode != null){
            try {
                iCurVersion = Integer.parseInt(m_strVersionCode.split("\\.")[0]);
            }catch (Exception e){
                System.out.println("m_strVersionCode parse failed!!!!!!!!!!!!!!!!");
                e.printStackTrace();
            }
        }
        System.out.println("login ! iCurVersion=" + iCurVersion);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse("https://line.me/R/ti/p/@examplesupport");
            intent.setData(content_url);
            m_mainActivity.startActivity(intent);
            System.out.println(" AlmeRioLogic lineKeFu END");
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Suc,"lineKeFu");
        } catch (Exception e) {
            Log.d(TAG, "lineKeFu:" + e);
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Fail,"lineKeFu_fail");

        }

    }
    /**
     * Evaluated once when the class loads, and shared by saveFile, delFile, deleteDir, createSDDir
     * and isFileExist; file names passed to them are appended directly after the trailing slash.
     */
    public static String SDPATH = Environment.getExternalStorageDirectory()+"/"+
            "Downloads"+"/";
    /**
     * Clears SDPATH, then, if LINE is installed and path names an existing file, decodes a reduced
     * copy of the image, saves it as PicName under SDPATH, adds that copy to the media store, and
     * opens LINE's image-share link to it. When path is not a regular file, nothing is shared and
     * no result callback is sent.
     */
    public static void lineShareImg(String path, String PicName) {
        delFile(PicName);//先删除一次，防止原文件存在
        // Runs before the install check, so the whole SDPATH folder is removed even when the share
        // later fails for a missing LINE app.
        deleteDir();//删除整个目录
        if(!isAPPInstalled(m_context,"jp.naver.line.android"))
        {
            Message msg=new Message();
            msg.what=-1;
            handler.sendMessage(msg);
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Fail," 沒有安裝LINE客戶端！");
            return ;
        }


        File file=new File(path);
        Uri uri=null;
        Bitmap bitmap=null;
        // Everything after this point, including the success callback, sits inside this branch.
        if (file.isFile() && file.exists()) {
            System.out.println("lineShareImg 222 "+ file);
            uri = Uri.fromFile(file);
            System.out.println("lineShareImg 222 "+ uri);
            try {
                bitmap = getBitmapFormUri(m_mainActivity, uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                bitmap =null;
            } catch (IOException e) {
                e.printStackTrace();
                bitmap =null;
            }
            try {
                // saveFile recreates the SDPATH folder that deleteDir removed above before writing
                // the JPEG.
                saveFile(bitmap, PicName);
            } catch (Exception e) {
                e.printStackTrace();
            }



        System.out.println("lineShareImg: Uri= "+ uri);
        File bmpFile = new File(SDPATH, PicName);
        System.out.println("lineShareImg: File= "+ uri);
        try {
            System.out.println("lineShareImg: ComponentName= ");
               // Inserts the reduced copy into the media store under the title PicName.
               Uri mediaStoreUri = Uri.parse(MediaStore.Images.Media.insertImage(m_mainActivity.getContentResolver(), bmpFile.getPath(), PicName, null));
            System.out.println("AlmeRioLogic lineShareimage parse="+ uri.toString());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The share link is built from the media store's URI of the reduced copy.
            Uri content_url = Uri.parse("line://msg/image/"+ mediaStoreUri.toString());
            intent.setData(content_url);
            m_mainActivity.startActivity(intent);
            System.out.println(" AlmeRioLogic lineShareimage END");
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Suc,"share");

        } catch (Exception e) {
            Log.d(TAG, "lineShareImg:" + e);
            AndroidApi.nativeCallBackLineShareResult(AndroidApi.ResultType_Fail,"share_fail");

        }
        System.out.println("lineShareImg: startActivity nativeCallBackLineShareResult");
        }


    }

    /**
     * Decodes in two passes: the first reads only the image bounds to choose a
     * sample size against a 480x800 target, and the second decodes the reduced bitmap, which
     * compressImage then re-encodes as JPEG. It returns null when the bounds cannot be read.
     */
    public static  Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException, IOException {
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // With inJustDecodeBounds set, this call fills outWidth and outHeight without allocating
        // pixels, which is why the stream is closed and reopened before the real decode.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        System.out.println("getBitmapFormUri:originalWidth="+originalWidth+"   originalHeight="+originalHeight);
        // A width or height of -1 means the data could not be decoded as an image.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        // 图片分辨率以480x800为标准
        float hh = 800f;// 这里设置高度为800f
        float ww = 480f;// 这里设置宽度为480f
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        int be = 1;// be=1表示不缩放
        // Worked numbers: 1920x1080 is wider than tall and over 480, so be = (int)(1920/480) = 4.
        // 1080x2400 is taller and over 800, so be = (int)(2400/800) = 3. A square 1000x1000 image
        // goes by its width: be = 2.
        if (originalWidth >= originalHeight && originalWidth > ww) {// 如果宽度大的话根据宽度固定大小缩放
           be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight && originalHeight > hh) {// 如果高度高的话根据高度固定大小缩放
           be = (int) (originalHeight / hh);
        }
        // Guards against a factor of 0, which the integer cast cannot produce here but which
        // inSampleSize would not accept as a reduction.
        if (be <= 0)
            be = 1;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // The decoder uses this as a subsampling step, so 4 yields roughly a quarter of the width
        // and height.
        bitmapOptions.inSampleSize = be;// 设置缩放比例
        bitmapOptions.inDither = true;// optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;// optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return compressImage(bitmap);// 再进行质量压缩
    }


    // 压缩图片
    public static Bitmap compressImage(Bitmap image)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法
        // Each pass clears the buffer, re-encodes at the current options value, then lowers it by
        // 10. The first pass re-encodes at 100 again, so the logged options value is always 10
        // below the last quality actually used.
        while (baos.toByteArray().length / 1024 > 32 && options >= 0) // 循环判断如果压缩后图片是否大于32kb,大于继续压缩
        { // 重置baos即清空baos
            baos.reset();
            // 每次都减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片

        if(bitmap  ==null){
            System.out.println("Bitmap  bitmap is null ");
        }else {
            System.out.println("Bitmap  bitmap options "+ options );
        }

        return bitmap;
    }

    /**
     * Writes bm as a JPEG at quality 90 to SDPATH/picName, creating the folder first if needed and
     * replacing any existing file. File errors are caught and printed here, so callers never see
     * the declared IOException from this body.
     */
    public static void saveFile(Bitmap bm, String picName) throws IOException {
        try
        {
            // An empty name makes isFileExist test the SDPATH folder itself.
            if (!isFileExist(""))
            {
                System.out.println("创建文件");
                createSDDir("");
            }
            System.out.println("picName "+ picName);

            File myCaptureFile = new File(SDPATH, picName);
            System.out.println("lineShareImg 222 "+ myCaptureFile);
            // Deleting first means the new stream always starts from an empty file.
            if (myCaptureFile.exists())
                myCaptureFile.delete();
            FileOutputStream bos = new FileOutputStream(myCaptureFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            bos.flush();
            bos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Makes only the last folder level, using mkdir, and only when external storage is mounted;
     * the File is returned either way, whether or not it exists.
     */
    public static File createSDDir(String dirName) throws IOException
    {
        File dir = new File(SDPATH + dirName);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            System.out.println("createSDDir:" + dir.getAbsolutePath());
            System.out.println("createSDDir:" + dir.mkdir());
        }
        return dir;
    }

    /**
     * Reports existence for files and folders alike; the result of isFile is discarded.
     */
    public static boolean isFileExist(String fileName)
    {
        File file = new File(SDPATH + fileName);
        file.isFile();
        System.out.println(file.exists());
        return file.exists();
    }
    /**
     * Deletes only a regular file, so a folder with that name is left in place.
     */
    public static void delFile(String fileName) {
        File file = new File(SDPATH + fileName);
        if (file.isFile()) {
            file.delete();
        }
        file.exists();
    }

    /**
     * Removes SDPATH and everything below it.
     */
    public static void deleteDir() {
        deleteDir(new File(SDPATH));
    }

    private static void deleteDir(File dir) {
        if (!dir.exists() || !dir.isDirectory())
            return;

        // Children are deleted first because File.delete fails on a folder that still has entries.
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDir(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }

    /**
     * Returns false both when the path does not exist and when building or checking the File
     * throws.
     */
    public static boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Turns the login activity's result into one native callback. On success it passes the user
     * id, access token, display name and small picture URL. On cancel, error or a foreign request
     * code, it passes failure with a message in the user id slot and single spaces in the other
     * three.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println(" AlmeRioLogic onActivityResult start");
        String userId = "", accessToken = "", name = "", pictureUrl="";
        // Confirmation of the code
        if (requestCode != REQUEST_CODE) {
            // A result with any other request code is still reported to native code as a failed
            // login.
            Log.e("ERROR", "Unsupported Request");
            AndroidApi.nativeCallBackLineAuthReult(AndroidApi.ResultType_Fail,"Login error, please try again." , " ", " ", " ");
        } else {
            // Determine the status of login
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            System.out.println(" AlmeRioLogic onActivityResult");
            // SUCCESS and CANCEL are handled on their own; every other response code is treated as
            // a login error and logs the SDK's error data.
            switch (result.getResponseCode()) {
                case SUCCESS:
                    // Login successful
                    LineAccessToken lineAccessToken = Objects.requireNonNull(result.getLineCredential()).getAccessToken();
                    // The profile is present because loginLine asked for the profile scope.
                    userId = result.getLineProfile().getUserId();
                    name = result.getLineProfile().getDisplayName();
                    Uri url = result.getLineProfile().getPictureUrl();
                    // If the url is not null, add the suffix "/small" to decrease the image size
                    if (url != null) {
                        pictureUrl = url.toString() + "/small";
                    }
                    accessToken = lineAccessToken.getTokenString();
                    System.out.println(" AlmeRioLogic  onActivityResult SUCCESS");
                    System.out.println("AlmeRioLogic Picture URL:" + pictureUrl);
                    System.out.println("AlmeRioLogic userId:" + userId);
                    System.out.println("AlmeRioLogic name:" + name);
                    AndroidApi.nativeCallBackLineAuthReult(AndroidApi.ResultType_Suc,userId,accessToken,name,pictureUrl);
                    break;
                case CANCEL:
                    // Login canceled
                    Log.e("ERROR", "LINE Login Canceled by user!!");
                    System.out.println(" AlmeRioLogic  onActivityResult CANCEL");
                    AndroidApi.nativeCallBackLineAuthReult(AndroidApi.ResultType_Fail,"Cancel the login" , " ", " ", " ");
                    break;
                default:
                    // Login canceled due to other error
                    Log.e("ERROR", "Login FAILED!");
                    Log.e("ERROR", result.getErrorData().toString());
                    System.out.println(" AlmeRioLogic  onActivityResult default");
                    AndroidApi.nativeCallBackLineAuthReult(AndroidApi.ResultType_Fail,"Login error, please try again." , " ", " ", " ");
            }
        }
    }
    //line 退出登录
    public static void linelogOut(){
        // Depends on InitAct having built lineApiClient.
        lineApiClient.logout();
    }
    /**
     * The parameter named uri is compared with package names. It scans every installed package in
     * order and stops at the first exact match, storing that package's versionName in
     * m_strVersionCode; when no package matches, the stored version keeps its previous value.
     */
    public static boolean isAPPInstalled(Context context,String uri){
        PackageManager pm=context.getPackageManager();
        boolean installed =false;
        List<PackageInfo> pinfo = pm.getInstalledPackages(0);


        for(int i=0;i<pinfo.size();i++){
            if(pinfo.get(i).packageName.equals(uri)){
                m_strVersionCode = pinfo.get(i).versionName;
                installed=true;
                break;
            }
        }
        return installed;
    }
}
