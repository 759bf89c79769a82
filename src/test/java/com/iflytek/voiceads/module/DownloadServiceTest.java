/*
 * Runs DownloadService against a local range-aware file server that serves 50,000 seeded random
 * bytes. It checks the file written, the Range header sent, the notifications, the installer
 * started and the error logged. Each test calls download, which creates the service through
 * Robolectric and handles the intent directly, so every assertion runs after the download has
 * finished. The target is app.apk in the directory DownloadDirUtil returns, and tests that need a
 * partial file write it there before downloading.
 */
package com.iflytek.voiceads.module;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.iflytek.voiceads.RangeFileServer;
import com.iflytek.voiceads.config.DownloadConstants;
import com.iflytek.voiceads.device.DownloadDirUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] content = new byte[50_000];
    private RangeFileServer server;
    private File target;

    @Before
    public void setUp() throws Exception {
        // Seed 1 makes the content identical on every run.
        new Random(1).nextBytes(content);
        Path served = Files.createTempFile("served", ".apk");
        Files.write(served, content);
        server = new RangeFileServer(served);
        // This is the path the service is expected to write; tests compare it byte for byte with
        // content.
        target = new File(DownloadDirUtil.getDownloadDir(app), "app.apk");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * onHandleIntent is called directly after create, so the download runs synchronously on the
     * test thread.
     */
    private DownloadService download(String url) {
        Intent intent = new Intent(app, DownloadService.class).putExtra(DownloadConstants.EXTRA_URL, url);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
        return service;
    }

    /**
     * Returns the notification with id 0, which the tests read for the finished download's title
     * and text.
     */
    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void downloadsWholeFileWithProgressAndStartsInstaller() throws Exception {
        DownloadService service = download(server.url("app.apk"));

        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon());
        // A fresh download sends no Range header.
        assertNull(server.lastRange);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        Notification done = notification();
        assertEquals("Demo", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("download success!", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(target.getAbsolutePath(), installer.getData().getPath());
    }

    @Test
    public void resumesPartialFileThenKeepsFinishedOne() throws Exception {
        Files.write(target.toPath(), Arrays.copyOf(content, 1234));
        download(server.url("app.apk"));
        // A 1234-byte partial file is resumed from offset 1234 and completed.
        assertEquals("bytes=1234-", server.lastRange);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));

        // Repeating with the finished 50,000-byte file asks for bytes=50000- and leaves the file
        // unchanged.
        download(server.url("app.apk"));
        assertEquals("bytes=50000-", server.lastRange);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void serverIgnoringTheRangeReplacesThePartialFile() throws Exception {
        // The server answers with the whole file despite the Range header. The result must equal
        // content, not the 1234-byte head followed by all 50,000 bytes.
        server.ignoreRange = true;
        Files.write(target.toPath(), Arrays.copyOf(content, 1234));
        download(server.url("app.apk"));
        assertEquals("bytes=1234-", server.lastRange);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void literalAppLabelTitlesTheNotification() {
        // With no label resource, the literal label becomes the notification title.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Host";
        download(server.url("app.apk"));
        assertEquals("Host", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void unreachableUrlIsLoggedAndStartsNothing() throws Exception {
        String url = server.url("app.apk");
        // Closing the server first makes the URL refuse connections.
        server.close();
        download(url);

        assertNull(shadowOf(app).getNextStartedActivity());
        // The first error under the log tag must carry this message and an IOException.
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("Ad_Android_SDK").stream()
                .filter(item -> item.type == Log.ERROR).findFirst().orElse(null);
        assertNotNull(error);
        assertEquals("download apk file error", error.msg);
        assertTrue(error.throwable instanceof java.io.IOException);
    }
}
