/*
 * Reacts to a download-finished broadcast by opening the package installer for the downloaded APK.
 * It acts only when the broadcast's download id matches the id stored under "yxapp_download_apk"
 * in the "yxapp_download" preferences, which DownloadApk writes when it enqueues a download and
 * resets to 0 on cancel.
 */
package com.belrilor.yxapp;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

/**
 * 下载完成安装apk
 */
public class DownLoadBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The id is -1 when the broadcast carries no download id extra.
        long download_id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        SharedPreferences preferences = context.getSharedPreferences("yxapp_download", Context.MODE_PRIVATE);
        // The id is 0 when nothing was stored or after cancelDownload reset it.
        long downloadId = preferences.getLong("yxapp_download_apk", 0);
        DownloadManager downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId == download_id) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7.0以上 重置VmPolicy，放宽文件URI检查
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            Uri downloadFileUri = downloadManager.getUriForDownloadedFile(download_id);
            // Nothing is launched when the manager reports no file URI for this id.
            if (downloadFileUri == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0及以上打开APK 需要调用addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) 授权给其他应用使用
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 从非Activity上下文打开APK 需要调用addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The installer opens on the content URI DownloadManager reports for the finished
            // download.
            context.startActivity(install);
        }

    }
}
