package com.belrilor.yxapp;

import android.app.DownloadManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** Downloads -Durl as -Ddescription, with DownloadApkTest's hosts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadApkExample {
    @Test
    public void run() throws Exception {
        DownloadApkTest host = new DownloadApkTest();
        host.setUp();
        ShadowDownloadManager.ShadowRequest request = host.download(System.getProperty("url"), System.getProperty("description"));
        request.setTotalSize(-1);
        for (long bytes = 0; bytes <= 3000; bytes += 1000) {
            request.setBytesSoFar(bytes);
            host.awaitEvent("EventName=" + bytes / 30);
            request.setTotalSize(3000);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent install = host.complete(host.stored());
        System.out.println("started " + install.getAction() + " " + install.getData() + " " + install.getType());
    }
}
