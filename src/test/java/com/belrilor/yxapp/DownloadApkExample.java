/*
 * Runs one download by hand: takes the URL and description from the url and description system
 * properties, steps progress to 3000 bytes, marks it successful and prints the installer intent
 * that completion starts.
 */
package com.belrilor.yxapp;

import android.app.DownloadManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

/** Downloads -Durl as -Ddescription. */
public class DownloadApkExample extends DownloadApkTest {
    @Test
    public void run() throws Exception {
        ShadowRequest request = download(System.getProperty("url"), System.getProperty("description"));
        request.setTotalSize(-1);
        for (long bytes = 0; bytes <= 3000; bytes += 1000) {
            request.setBytesSoFar(bytes);
            // With 3000 bytes total the percentage is bytes/30, so 2000 gives 66; the first round,
            // sent while the size is still -1, expects 0.
            awaitEvent("EventName=" + bytes / 30);
            request.setTotalSize(3000);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent install = complete(stored());
        System.out.println("started " + install + " " + install.getData());
    }
}
