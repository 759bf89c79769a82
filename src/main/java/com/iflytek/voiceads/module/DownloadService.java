/*
 * Downloads the file named by the URL extra into the directory from `DownloadDirUtil`, resuming an
 * existing partial file with an HTTP Range request, and reports percentage progress in a
 * notification. `onHandleIntent` runs on the `IntentService` worker thread, one intent at a time,
 * and moves the service to the foreground before any network work. On success it makes the file
 * world-readable, posts a tap-to-install notification and opens the installer directly; any
 * exception instead posts a failure notice. The notification fields are rebuilt for each intent
 * and shared with `updateProgress`.
 */
package com.iflytek.voiceads.module;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.iflytek.voiceads.config.DownloadConstants;
import com.iflytek.voiceads.device.AdLogger;
import com.iflytek.voiceads.device.DownloadDirUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {

	/**
	 * Assigned in `onHandleIntent` before `updateProgress` can run, so `updateProgress` must not
	 * be called earlier.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Reposts notification id 0 with a determinate bar out of 100. The success and failure notices
	 * reuse id 0, so they replace this progress notice.
	 */
	private void updateProgress(int progress) {
		notificationBuilder
				.setContentText("download progress:" + progress + "%")
				.setProgress(100, progress, false);
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				0, new Intent(), Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationBuilder.setContentIntent(contentIntent);
		notificationManager.notify(0, notificationBuilder.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Remembers the last percentage posted, so the notification is refreshed only when the
		// whole-number percent changes, at most about 100 times.
		int lastProgress = 0;
		long currentSize = 0;
		long totalSize = 0;
		int contentLength = 0;

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The platform refuses a foreground notification without a small icon.
		notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(getApplicationInfo().icon);
		startForeground(1, notificationBuilder.build());
		AdLogger.logInfo("Ad_Android_SDK", "startForeground");

		String appName;
		int iconId;

		appName = this.getApplicationInfo().loadLabel(getPackageManager()).toString();
		iconId = this.getApplicationInfo().icon;

		notificationBuilder.setContentTitle(appName).setSmallIcon(iconId);

		String urlPath = intent.getStringExtra(DownloadConstants.EXTRA_URL);

		HttpURLConnection urlConnection = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			URL url = new URL(urlPath);
			urlConnection = (HttpURLConnection) url.openConnection();

			File docDir = DownloadDirUtil.getDownloadDir(this);
			AdLogger.logDebug("Ad_Android_SDK","download dir:"+docDir);
			// Takes everything after the last slash, so `".../files/app.apk"` saves as `"app.apk"`
			// in the download directory.
			String fileName = urlPath.substring(urlPath.lastIndexOf("/") + 1, urlPath.length());
			File apkFile = new File(docDir, fileName);

			// resume a partial download if the file already exists
			if(apkFile.isFile() && apkFile.exists()){
				currentSize = apkFile.length();
			}
			// An existing 4096-byte file sends `"bytes=4096-"`, asking only for the remainder.
			if (currentSize > 0) {
				urlConnection.setRequestProperty("Range", "bytes=" + currentSize + "-");
			}

			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(false);
			urlConnection.setConnectTimeout(10 * 1000);
			urlConnection.setReadTimeout(10 * 1000);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			urlConnection.setRequestProperty("Charset", "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
			urlConnection.connect();

			// `416` means the requested range starts at or past the end, which is treated as
			// already complete; the code then goes straight to the success steps with the existing
			// file.
			if (urlConnection.getResponseCode() == 416) {
				Log.d("Ad_Android_SDK", "file has been download");
			} else {
				// A server that ignores the range sends the whole file, which replaces the partial one.
				if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					currentSize = 0;
				}
				// When resuming, this is only the remaining length, or -1 if unknown. For example,
				// 4096 bytes on disk plus a 6000-byte response gives a total of 10096, and after
				// 1000 more bytes progress is 100*5096/10096 = 50.
				contentLength = urlConnection.getContentLength();
				totalSize = contentLength + currentSize;

				in = urlConnection.getInputStream();
				// Appends only when resuming. A reset `currentSize` truncates the file, so a full
				// response is not written after stale bytes.
				out = new FileOutputStream(apkFile, currentSize > 0);
				byte[] bytes = new byte[10 * 1024];
				int len;

				while ((len = in.read(bytes)) != -1) {
					currentSize += len;
					out.write(bytes, 0, len);
					// Without a content length (-1) the total is unknown and progress stays at 0.
					int progress = contentLength > 0 ? (int) (100 * currentSize / totalSize) : 0;
					if (progress != lastProgress) {
						updateProgress(progress);
					}
					lastProgress = progress;
				}
			}

			notificationBuilder
					.setContentText("download success!")
					.setProgress(0, 0, false);

			// Starts an external `chmod` without waiting for it, so the permission change may
			// finish after the install intent is sent.
			String[] command = {"chmod", "644", apkFile.toString()};
			new ProcessBuilder(command).start();

			// Points the installer at the downloaded file through a file URI. `NEW_TASK` is needed
			// because the activity is started from a service.
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(apkFile), "application" +
					"/vnd.android.package-archive");
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(this,
					0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(contentIntent);
			Notification notification = notificationBuilder.build();
			// Auto-cancel dismisses the success notice once it is tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(0, notification);
			startActivity(installIntent);
		} catch (Exception e) {
			// Catches everything in the try, including a missing URL extra, a malformed URL and
			// I/O errors, and shows `"download failed!"` in notification id 0.
			AdLogger.logError("Ad_Android_SDK", "download apk file error", e);
			notificationBuilder.setContentText("download failed!").setProgress(0, 0, false);
			notificationManager.notify(0, notificationBuilder.build());
		} finally {
			// Streams are closed before disconnecting, and each close is guarded so one failure
			// does not skip the rest.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

	}

}
