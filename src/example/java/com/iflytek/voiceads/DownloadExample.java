/*
 * Downloads a 300 KiB file from a local RangeFileServer through DownloadService three times, then
 * prints the device info JSON. The first run starts with no file, the second with a partial one,
 * and the third with the finished one. Each run creates the service with Robolectric and starts it
 * by hand, then runs the main looper. It waits for an installer activity and prints the Range
 * header the server last saw and the title and text of notification 0. The file size is printed
 * after each run.
 */
package com.iflytek.voiceads;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.iflytek.voiceads.config.DownloadConstants;
import com.iflytek.voiceads.device.DeviceInfo;
import com.iflytek.voiceads.device.DownloadDirUtil;
import com.iflytek.voiceads.module.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: downloads a file served on 127.0.0.1 with the download service (whole, resumed, already
 * finished), then prints the device info JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 300 * 1024 = 307200 bytes, all set to 7, so any prefix of the content equals the same
        // prefix of the served file.
        byte[] content = new byte[300 * 1024];
        Arrays.fill(content, (byte) 7);
        Path served = Files.createTempFile("example", ".apk");
        Files.write(served, content);
        try (RangeFileServer server = new RangeFileServer(served)) {
            String url = server.url("example.apk");
            // All three runs share this path, so each one starts from whatever the run before it
            // left.
            File target = new File(DownloadDirUtil.getDownloadDir(app), "example.apk");
            System.out.println("download " + url);
            download(app, url, server);
            System.out.println("file size: " + target.length() + " of " + content.length);

            // Cuts the target back to its first 1000 bytes, which match the served bytes, so the
            // second run finds a partial file.
            Files.write(target.toPath(), Arrays.copyOf(content, 1000));
            System.out.println("resume from a partial file of " + target.length() + " bytes");
            download(app, url, server);
            System.out.println("file size: " + target.length());

            System.out.println("again on the finished file");
            // The file now has the served length, so a request for "bytes=307200-" would make the
            // server answer 416.
            download(app, url, server);
            System.out.println("file size: " + target.length());
        }

        // These grants come only after the downloads, so the JSON below is built with phone state
        // and fine location granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // toString(2) pretty-prints with an indent of two spaces.
        System.out.println("device json: " + DeviceInfo.buildDeviceJson(app).toString(2));
    }

    /**
     * Runs one download. It returns after the installer activity starts or the wait gives up, and
     * prints what the server and the notification show.
     */
    private static void download(Application app, String url, RangeFileServer server) {
        Intent intent = new Intent(app, DownloadService.class).putExtra(DownloadConstants.EXTRA_URL, url);
        // create() runs onCreate only, so onStartCommand is called next with start id 1 and the
        // URL intent.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // Runs the tasks the service has posted to the main looper.
        shadowOf(service.getMainLooper()).idle();
        waitForInstaller(app);
        System.out.println("  range request: " + server.lastRange);
        // Reads notification id 0 from the shadow NotificationManager.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s). getNextStartedActivity takes each intent off
     * the queue, so each run sees only its own start. On an interrupt it returns without printing.
     */
    private static void waitForInstaller(Application app) {
        for (int i = 0; i < 200; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("  installer: " + started.getAction() + " " + started.getType());
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        System.out.println("  installer: not started");
    }
}
