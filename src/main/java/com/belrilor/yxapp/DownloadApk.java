/*
 * Lets JavaScript start and cancel an APK download through the system DownloadManager, and reports
 * progress back as device events. downloading enqueues a Wi-Fi-only request and saves the returned
 * id in shared preferences so DownLoadBroadcastReceiver can match it on completion. It then emits
 * the id as "downloadId" and starts a timer that polls getDownloadPercent and emits the result as
 * "EventName". cancelDownload stops the timer, clears the stored id and removes the download. The
 * fields carry the manager, current id, activity and timer between these calls.
 */
package com.belrilor.yxapp;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示下载进度，数据通过事件发动到js
 * 应用内更新，下载apk
 */
public class DownloadApk extends ReactContextBaseJavaModule {

    public DownloadApk(ReactApplicationContext reactContext) {
        super(reactContext); //required by React Native
    }

    @Override
    public String getName() {
        //return the string name of the NativeModule which represents this class in JavaScript
        return "DownloadApk";
    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning true lets this module replace another one registered under the same name.
        return true;
    }


    /**
     * Assigned by downloading and cancelDownload, and read by getDownloadPercent, so polling
     * depends on downloading having run first.
     */
    DownloadManager downManager;
    /**
     * The timer task reads this field on every tick rather than a captured copy.
     */
    long downloadId = 0;
    Activity myActivity;
    /**
     * downloading cancels any earlier timer before creating this one, so at most one poller from
     * this module runs at a time.
     */
    Timer timer;

    /**
     * 执行下载
     *
     * @param downUrl
     * @param description
     */
    @ReactMethod
    public void downloading(String downUrl, String description) {
        myActivity = getCurrentActivity();
        downManager = (DownloadManager) myActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        Uri uri = Uri.parse(downUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        //设置在什么网络情况下进行下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        //通知栏中可以看到并且可以控制下载进度
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        //设置下载文件的MIME类型
        request.setMimeType("application/vnd.android.package-archive");
        //设置通知栏标题
        if(description==null||"".equals(description)) description="\u6b63\u5728\u4e0b\u8f7d";
        // A null or empty description becomes a fixed default, which also serves as the
        // notification text and the file name.
        request.setTitle(description);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false);
            request.setRequiresCharging(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //允许媒体扫描，根据下载的文件类型被加入相册，音乐等媒体库
            request.allowScanningByMediaScanner();
        }
        //设置通知Ui中的的显示内容
        request.setDescription(description);
        //设置禁止漫游时下载
        request.setAllowedOverRoaming(false);
        //允许媒体扫描，根据下载的文件类型被加入相册，音乐等媒体库
        request.allowScanningByMediaScanner();
        // The file name comes from the description: "update" saves as update.apk in the app's
        // external Downloads directory.
        request.setDestinationInExternalFilesDir(myActivity, Environment.DIRECTORY_DOWNLOADS, description + ".apk");
        downloadId = downManager.enqueue(request);
        // commit writes synchronously, so the id is stored before the receiver can read it on
        // completion.
        myActivity.getSharedPreferences("yxapp_download", Context.MODE_PRIVATE).edit().putLong("yxapp_download_apk", downloadId).commit();
        //发送消息
        sendMsg(downloadId, "downloadId");
        //定时器，定期发送下载进度
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The first check runs after 500 ms, then one every 1000 ms, on the Timer's background
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int percent = getDownloadPercent(downloadId);
                sendMsg(percent, "EventName");
                // Polling stops at 100, for example when 5,242,880 of 5,242,880 bytes are
                // downloaded.
                if (percent == 100) {
                    timer.cancel();
                }
            }
        }, 500, 1000);

    }

    public void sendEventToUi(final ReactContext reactContext, final String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    /**
     * 发送消息
     *
     * @param value
     * @param msg
     */
    public void sendMsg(long value, String msg) {
        WritableMap params = Arguments.createMap();
        // The long is widened to a double under "res", so JavaScript receives a plain number.
        params.putDouble("res", value);
        sendEventToUi(getReactApplicationContext(), msg, params);
    }

    @ReactMethod
    public void cancelDownload(Double downloadId) {
        // The manager is fetched here as well, so cancel does not depend on downloading having run
        // in this instance.
        downManager = (DownloadManager) getReactApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (timer != null) timer.cancel();
        // Resetting to 0 stops the receiver from matching the removed download.
        getReactApplicationContext().getSharedPreferences("yxapp_download", Context.MODE_PRIVATE).edit().putLong("yxapp_download_apk", 0).commit();
        // JavaScript numbers arrive as Double; longValue turns the value back into the download
        // id.
        downManager.remove(downloadId.longValue());
    }

    private int getDownloadPercent(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = downManager.query(query);
        // Progress is read only when a row exists for the id and its status is not failed.
        if (c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_FAILED) {
            //已下载的字节总数
            int currentColumn = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            //下载文件的总大小
            int totalColumn = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            long totalSize = c.getLong(totalColumn);
            long downloaded = c.getLong(currentColumn);
            c.close();
            // Multiplying before dividing keeps integer precision: 1,000,000 of 3,000,000 bytes
            // gives 33.
            return (int) (downloaded * 100 / totalSize);
        }
        c.close();
        //下载失败或已移除
        timer.cancel();
        return 0;
    }

}
