/*
 * Exposes native helpers to a JavaScript front end as a StandardFeature plugin: echo tests,
 * launching CaptureActivity for scanning, reading and clearing the scan value kept in the
 * SCAN_CAMERA preferences, and storing arguments in USER_JSON, plus Activity-taking helpers for
 * screenshots and runtime permission checks. The scan flow depends on call order:
 * PluginScanFunctionSyncArrayArgu starts the scanner and returns at once, and a later
 * PluginScanFunctionSync call reads whatever is stored under "camera" and then wipes the file, so
 * each value can be read only once. The permission helpers request at most one missing permission
 * per call and return false until every entry in their list is granted, so a full grant takes
 * repeated calls.
 */
package com.fenlavan.app.identifynew;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tbruyelle.rxpermissions.RxPermissions;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

import rx.functions.Action1;

public class PGPluginMain extends StandardFeature {

    public static final int FLAG_ACTIVITY_NEW_TASK = Intent.FLAG_ACTIVITY_NEW_TASK;

    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String ACCESS_FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
    public static final String READ_CONTACTS = "android.permission.READ_CONTACTS";
    public static final String ACCESS_WIFI_STATE = "android.permission.ACCESS_WIFI_STATE";
    public static final String WRITE_CONTACTS = "android.permission.WRITE_CONTACTS";
    public static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
    public static final String CHANGE_WIFI_STATE = "android.permission.CHANGE_WIFI_STATE";
    public static final String BLUETOOTH = "android.permission.BLUETOOTH";
    public static final String BLUETOOTH_ADMIN = "android.permission.BLUETOOTH_ADMIN";
    public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    /**
     * Checked in this order by setPermissions; on each call only the first entry not yet granted
     * is requested.
     */
    public static final String[] requestPermissions = { WRITE_EXTERNAL_STORAGE,
            ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, READ_PHONE_STATE,
            ACCESS_WIFI_STATE, READ_CONTACTS, WRITE_CONTACTS,
            ACCESS_NETWORK_STATE, CHANGE_WIFI_STATE, BLUETOOTH,
            BLUETOOTH_ADMIN, READ_EXTERNAL_STORAGE};

    /**
     * List walked by setCameraPermissions in the same one-at-a-time way.
     */
    public static final String[] reqCameraPermissions = { READ_CONTACTS,
            Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Walked by setFactoryTvSend, except on devices picked by isSpecialDevice, where recording is
     * tried directly instead.
     */
    public static final String[] reqFactoryTvSendPermissions = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE };

    /**
     * Echo test: array[0] is the JS callback id, and elements 1 to 4 are sent back as a four-item
     * array; missing elements come back as empty strings because optString defaults to "".
     */
    public void PluginTestFunction(IWebview pWebview, JSONArray array) {
        String callbackID = array.optString(0);
        JSONArray argument = new JSONArray();

        argument.put(array.optString(1));
        argument.put(array.optString(2));
        argument.put(array.optString(3));
        argument.put(array.optString(4));

        JSUtil.execCallback(pWebview, callbackID, argument, JSUtil.OK, false);
    }

    /**
     * Expects array[1] to be a JSON array string with at least four entries and joins them with
     * dashes, e.g. ["a","b","c","d"] gives "a-b-c-d".
     */
    public void PluginTestFunctionArrayArgu(IWebview pWebview, JSONArray array) {
        String callbackID = array.optString(0);
        String keyValue = array.optString(1);
        String result = null;
        try {
            JSONArray arr = new JSONArray(keyValue);

            String one = arr.getString(0);
            String two = arr.getString(1);
            String three = arr.getString(2);
            String four = arr.getString(3);

            result = one + "-" + two + "-" + three + "-" + four;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Also reached after a parse error or a list shorter than four, in which case the callback
        // receives null but still with OK status.
        JSUtil.execCallback(pWebview, callbackID, result, JSUtil.OK, false);
    }



    /**
     * 打开扫描界面
     */
    @SuppressLint("WrongConstant")
    public String PluginScanFunctionSyncArrayArgu(IWebview pWebview, JSONArray array) {
        try {
            Intent intent = new Intent(mApplicationContext, CaptureActivity.class);
            // The whole argument array, callback id included, goes to the scanner as one JSON
            // string under the extra ScanDate.
            intent.putExtra("ScanDate", array.toString());
            // NEW_TASK is needed because the launch uses the application context rather than an
            // Activity.
            intent.addFlags(FLAG_ACTIVITY_NEW_TASK);
            mApplicationContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            // Fallback retries the same launch without the flag; no result is posted back here
            // either way.
            Intent intent = new Intent(mApplicationContext, CaptureActivity.class);
            intent.putExtra("ScanDate", array.toString());
            mApplicationContext.startActivity(intent);
        }
        // Returns an empty JS string at once; the scan outcome is fetched later through
        // PluginScanFunctionSync.
        return JSUtil.wrapJsVar("");
    }

    /**
     * 获取扫描返回结果同步
     */
    public String PluginScanFunctionSync(IWebview pWebview, JSONArray array) {
        String result = "";
        try {
            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("SCAN_CAMERA",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Read before clearing so the value is returned exactly once; a missing key yields "".
            result = sharedPreferences.getString("camera", "");
            editor.remove("camera");
            // clear() wipes every key in SCAN_CAMERA, not only camera, and commit writes
            // synchronously so the next read already sees the empty file.
            editor.clear().commit();
            Log.d("camera=========", result);
        }catch (Exception e){
            e.printStackTrace();
            result = "";
        }
        // Any exception becomes an empty string, so JS sees a failure the same way as "no scan
        // yet".
        return JSUtil.wrapJsVar(result, true);
    }

    /**
     * 清除扫描返回结果
     */
    public String clearScan(IWebview pWebview, JSONArray array) {
        try {
            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("SCAN_CAMERA",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Same wipe as the read path without returning the value; the reply is an empty JS
            // string whether or not it worked.
            editor.remove("camera");
            editor.clear().commit();
        }catch (Exception e){
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar("", true);
    }

    /**
     * 设置userJson
     */
    public String setUserJson(IWebview pWebview, JSONArray array) {
        try {
            SharedPreferences sharedPreferences = mApplicationContext.getSharedPreferences("USER_JSON",Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The first commit empties USER_JSON; the same editor then stores the whole argument
            // array, callback id included, as text under userJson.
            editor.clear().commit();
            editor.putString("userJson", array.toString());
            editor.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
        return JSUtil.wrapJsVar("", true);
    }


    //调用截屏
    public boolean setDecorViewImage(Activity activity){
        // Captures the window's decor view through its drawing cache, crops off the status bar and
        // hands the bitmap to savePic; true means savePic was reached, since savePic logs its own
        // errors instead of throwing.
        boolean result = false;
        try {
            View view = activity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bitmap = view.getDrawingCache();

            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // The top of the visible frame is taken as the status bar height, e.g. 72 px on a
            // 1080×2340 display gives a 1080×2268 bitmap starting at y=72.
            int statusBarHeight = rect.top;
            Log.i("TAG", "" + statusBarHeight);
            int width = activity.getWindowManager().getDefaultDisplay().getWidth();
            int height = activity.getWindowManager().getDefaultDisplay().getHeight();

            // Throws if the cache bitmap is null or smaller than the display size, which the catch
            // turns into false.
            Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, statusBarHeight, width, height - statusBarHeight);
            savePic(finalBitmap, activity);
            result = true;
        }catch (Exception e){
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    private static void savePic(Bitmap bitmap, Activity activity) {
        try {
            // 首先保存图片
            File appDir = new File(Environment.getExternalStorageDirectory(), "广告标识小觅");
            // mkdir makes just this one directory level and its result is not checked; a failure
            // shows up only when the output stream is opened.
            if (!appDir.exists()) {
                appDir.mkdir();
            }

            String uuid = "";
            // Builds a 15-digit random decimal name; names are not checked for collisions, so a
            // repeat would overwrite the earlier file.
            for(int i=0;i<15;i++){
                uuid += (int)(Math.random()*10) + "";
            }

            String fileName = uuid + ".jpg";
            File file = new File(appDir, fileName);

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();

             // Adds the saved image to the media store with fileName as its title.
             MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), fileName, null);

            // The scan broadcast is sent twice with a plain path Uri, then MediaScannerConnection
            // scans the same path; its callback only logs.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse(file.getAbsolutePath())));

            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse(file.getAbsolutePath())));

            String[] filePaths = new String[]{file.getAbsolutePath()};
            String[] mimeTypes = new String[]{"image/jpeg"};
            MediaScannerConnection.scanFile(activity, filePaths, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("pgpluginMain","onScanCompleted" + path);
                }
            });
        } catch (Exception e) {
            // Failures are logged and dropped, so setDecorViewImage cannot detect them.
            e.printStackTrace();
        }
    }


    /**
     * Walks requestPermissions in order; at the first ungranted entry it requests only that
     * permission with request code 1 and returns false, and returns true only when every entry is
     * already granted.
     */
    public boolean setPermissions(Activity activity) {
        for (int i = 0; i < requestPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity,
                    requestPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                Log.e("权限提醒====", "没有：" + requestPermissions[i] + "----的权限-----");
                ActivityCompat.requestPermissions(activity, new String[] { requestPermissions[i] }, 1);
                return false;
            } else {
                Log.e("权限提醒====", "有：" + requestPermissions[i] + "----的权限-----");
            }
        }
        return true;
    }

    /**
     * Same walk as setPermissions, over reqCameraPermissions.
     */
    public boolean setCameraPermissions(Activity activity) {
        for (int i = 0; i < reqCameraPermissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity,
                    reqCameraPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                Log.e("权限提醒====", "没有：" + reqCameraPermissions[i] + "----的权限-----");
                ActivityCompat.requestPermissions(activity, new String[] { reqCameraPermissions[i] }, 1);
                return false;
            } else {
                Log.e("权限提醒====", "有：" + reqCameraPermissions[i] + "----的权限-----");
            }
        }
        return true;
    }

    /**
     * Same walk over the caller's list; count equals permissions.length whenever the loop
     * completes, so an empty array returns true.
     */
    public boolean setPermissionsArray(Activity activity, String[] permissions) {
        int count = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                Log.e("权限提醒====", "没有：" + permissions[i] + "----的权限-----");
                ActivityCompat.requestPermissions(activity, new String[] { permissions[i] }, 1);
                return false;
            } else {
                count += 1;
                Log.e("权限提醒====", "有：" + permissions[i] + "----的权限-----");
            }
        }
        if (count == permissions.length) {
            return true;
        }

        return false;
    }

    /**
     * Only checks READ_PHONE_STATE and never prompts the user.
     */
    public boolean setPermissionsPhone(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.e("权限提醒====", "没有：" + Manifest.permission.READ_PHONE_STATE + "----的权限-----");
            return false;
        } else {
            Log.e("权限提醒====", "有：" + Manifest.permission.READ_PHONE_STATE + "----的权限-----");
            return true;
        }
    }

    /**
     * On devices picked by isSpecialDevice, starts a short stereo 44.1 kHz recording and counts an
     * actual recording state as permission; elsewhere walks reqFactoryTvSendPermissions like
     * setPermissions.
     */
    public boolean setFactoryTvSend(Activity activity) {
        try {
            if (isSpecialDevice()) {
                // 通过试录音判断是否有录音权限
                int audioSource = MediaRecorder.AudioSource.MIC;
                int sampleRateInHz = 44100;
                int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
                int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                boolean hasPermission = false;
                int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
                AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, minBufferSize);
                try {
                    audioRecord.startRecording();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    // The return inside finally sets the result even when startRecording threw;
                    // stop and release free the recorder before returning.
                    hasPermission = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                    audioRecord.stop();
                    audioRecord.release();
                    return hasPermission;
                }
            } else {
                for (int i = 0; i < reqFactoryTvSendPermissions.length; i++) {
                    if (ActivityCompat.checkSelfPermission(activity,
                            reqFactoryTvSendPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        Log.e("权限提醒====", "没有：" + reqFactoryTvSendPermissions[i]
                                + "----的权限-----");
                        ActivityCompat.requestPermissions(activity,
                                new String[] { reqFactoryTvSendPermissions[i] }, 1);
                        return false;
                    } else {
                        Log.e("权限提醒====", "有：" + reqFactoryTvSendPermissions[i] + "----的权限-----");
                    }
                }
                return true;
            }
        }catch (Exception e){
            // Reached if anything above throws, e.g. AudioRecord construction or stop; the list is
            // checked again and one missing permission requested, but this path returns false even
            // when all are granted.
            e.printStackTrace();
            for (int i = 0; i < reqFactoryTvSendPermissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(activity,
                        reqFactoryTvSendPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    Log.e("权限提醒====", "没有：" + reqFactoryTvSendPermissions[i]
                            + "----的权限-----");
                    ActivityCompat.requestPermissions(activity,
                            new String[] { reqFactoryTvSendPermissions[i] }, 1);
                    return false;
                } else {
                    Log.e("权限提醒====", "有：" + reqFactoryTvSendPermissions[i] + "----的权限-----");
                }
            }
            return false;
        }
    }

    /**
     * True below API 23, before runtime permission checks, or for any of six device brands
     * compared in lower case.
     */
    private static boolean isSpecialDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.BRAND.toLowerCase().equals("smartisan")
                || Build.BRAND.toLowerCase().equals("xiaomi")
                || Build.BRAND.toLowerCase().equals("oppo")
                || Build.BRAND.toLowerCase().equals("vivo")
                || Build.BRAND.toLowerCase().equals("lenovo")
                || Build.BRAND.toLowerCase().equals("meizu");
    }

    /**
     * Returns false instead of throwing when the check itself fails.
     */
    private static boolean hasPermission(Context context,String permission) {
        try {
            return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Requests all listed permissions through RxPermissions; the subscriber ignores the grant
     * value, and the method returns false at once, before the user answers.
     */
    public boolean getPermissions(Activity activity) {
        RxPermissions rxPermissions = RxPermissions.getInstance(activity);
        rxPermissions
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                    }
                });
        return false;
    }

}
