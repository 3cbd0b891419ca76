/*
 * Drives the DownloadApk module under Robolectric, with a real shadowed DownloadManager and a fake
 * JavaScript event emitter that turns each emitted event into a "name=value" string on a queue.
 * Tests call the module, then read back its stored download id from shared preferences, the shadow
 * request it enqueued and the events it sent. Progress is faked by changing the shadow request's
 * sizes and status. Completion is faked by broadcasting the download-complete intent and idling
 * the main looper, and the result is the activity the module started, if any.
 */
package com.belrilor.yxapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Plays React Native and Android around the module. */
@RunWith(RobolectricTestRunner.class)
public class DownloadApkTest {
    static final String APK = "http://localhost/yx.apk";
    /**
     * Filled from the emitter thread and read with timed polls, so tests wait for events instead
     * of sleeping.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    Activity activity;
    DownloadManager downloadManager;
    DownloadApk module;

    @Before
    public void setUp() {
        // A resumed activity is handed to the React context, so the module can see a current
        // activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        reactContext.onHostResume(activity);
        reactContext.setJSModule((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> {
            // The "res" value is truncated to a whole number, so a progress of 66.67 shows up as
            // 66.
            String event = name + "=" + (long) ((WritableMap) data).getDouble("res");
            System.out.println(event);
            events.add(event);
        });
        // The module is looked up by its registered name "DownloadApk", which also checks getName.
        module = (DownloadApk) new DownloadApkPackage().createNativeModules(reactContext).stream()
                .filter(m -> m.getName().equals("DownloadApk")).findFirst().get();
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // ids above 0, as on Android: the code keeps 0 for "none"
        downloadManager.enqueue(new DownloadManager.Request(android.net.Uri.parse(APK)));
    }

    /**
     * Reads the download id the module saved; 0 means no download is stored.
     */
    long stored() {
        return activity.getSharedPreferences("yxapp_download", Context.MODE_PRIVATE).getLong("yxapp_download_apk", 0);
    }

    ShadowRequest download(String url, String description) throws InterruptedException {
        module.downloading(url, description);
        // The expected side calls stored() before the poll, so the id must already be saved when
        // downloading returns, and the first event must report that same id.
        assertEquals("downloadId=" + stored(), events.poll(5, TimeUnit.SECONDS));
        return shadowOf(shadowOf(downloadManager).getRequest(stored()));
    }

    /**
     * Skips any other events until the expected one arrives. Each poll waits up to 5 seconds, and
     * a timeout fails with the expected text as the message.
     */
    void awaitEvent(String expected) throws InterruptedException {
        for (String event = null; !expected.equals(event); ) {
            event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(expected, event);
        }
    }

    Intent complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Lets the broadcast receivers run before the test checks for a started activity.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    String apkIn(String name) {
        // Expected file path for a download saved under the given name in the app's external
        // Downloads folder.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name + ".apk").getPath();
    }

    @Test
    public void downloadEnqueuesStoresAndReportsProgressUntilDone() throws Exception {
        ShadowRequest request = download(APK, "yx 2.0");
        assertEquals(APK, request.getUri().toString());
        assertEquals(apkIn("yx 2.0"), request.getDestination().getPath());
        assertEquals("yx 2.0", request.getTitle());
        assertEquals("yx 2.0", request.getDescription());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertFalse(request.getAllowedOverRoaming());
        request.setTotalSize(1000);
        request.setBytesSoFar(500);
        awaitEvent("EventName=50");
        request.setBytesSoFar(1000);
        awaitEvent("EventName=100");
        // After 100 is reported, no further events may arrive for 1.5 seconds.
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void cancelOfAnUnnamedDownloadStopsProgressForgetsAndRemovesIt() throws Exception {
        // Canceling with id 0 before anything is stored must not throw.
        module.cancelDownload(0d); // before any download
        ShadowRequest request = download(APK, "");
        // An empty description falls back to a fixed default name, which is used for both the file
        // and the description.
        assertEquals(apkIn("\u6b63\u5728\u4e0b\u8f7d"), request.getDestination().getPath());
        assertEquals("\u6b63\u5728\u4e0b\u8f7d", request.getDescription());
        long id = stored();
        module.cancelDownload((double) id);
        // Canceling clears the stored id back to 0.
        assertEquals(0, stored());
        assertEquals(0, shadowOf(downloadManager).getRequestCount());
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void completedDownloadOfTheStoredIdStartsTheInstaller() throws Exception {
        ShadowRequest request = download(APK, "yx");
        request.setTotalSize(1000);
        request.setStatus(DownloadManager.STATUS_FAILED);
        // A failed download with a known size reports 0 once, and after that no more events
        // arrive.
        awaitEvent("EventName=0");
        assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
        // Completing while the status is failed starts nothing, and neither does an id of 0 that
        // matches no stored download.
        assertNull(complete(stored()));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertNull(complete(0));
        Intent install = complete(stored());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(downloadManager.getUriForDownloadedFile(stored()), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Both flags are required: a new task because the start comes from outside an activity,
        // and read permission on the file's content URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }
}
