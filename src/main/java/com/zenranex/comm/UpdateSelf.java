package com.zenranex.comm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks the update server for a newer version, downloads its package into the app's storage and
 * hands it to the package installer, reporting each step to the handler with the UiMsg.MT_* codes.
 * The version file holds the version code on its first line and the package's address on its
 * second.
 */
public class UpdateSelf extends Thread {
	private static final String VERSION_URL = "http://update.example/ymz/version.txt";
	private Handler handler;
	private Activity activity;

	public UpdateSelf(Handler handler, Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Sent before any network work so the UI shows the check at once.
		handler.sendEmptyMessage(UiMsg.MT_CHECK_UPDATE);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(VERSION_URL).openStream(), "UTF-8"));
			// A missing line or a non-numeric version throws, and the catch then reports
			// MT_DLFAIL_UPDATE.
			int versionCode = Integer.parseInt(reader.readLine().trim());
			String apkUrl = reader.readLine().trim();
			reader.close();
			int installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
			// The same version as the installed one counts as no update.
			if (versionCode <= installed) {
				handler.sendEmptyMessage(UiMsg.MT_NO_UPDATE);
				return;
			}

			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			// Any status but 200 ends up in the catch as a failed download.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("update package: HTTP " + conn.getResponseCode());
			}
			// This is -1 when the server sends no length. The space check then passes and progress
			// stays at 0 percent.
			long length = conn.getContentLength();
			File dir = activity.getFilesDir();
			if (dir.getUsableSpace() < length) {
				conn.disconnect();
				handler.sendEmptyMessage(UiMsg.MT_NOSPACE_UPDATE);
				return;
			}
			// Each download overwrites the previous update.apk.
			File apk = new File(dir, "update.apk");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = -1;
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				// For example, 4096 bytes of 8192 gives 50. A message goes out only when the
				// percent changes, so a known length sends at most 101 of them.
				int percent = length > 0 ? (int) (done * 100 / length) : 0;
				if (percent != lastPercent) {
					lastPercent = percent;
					handler.sendMessage(Message.obtain(handler, UiMsg.MT_DLPROGRESS_UPDATE, percent, 0));
				}
			}
			out.close();
			in.close();
			// The installer runs in another process and must be able to read the file.
			apk.setReadable(true, false);
			handler.sendEmptyMessage(UiMsg.MT_DLFINISH_UPDATE);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(UiMsg.MT_DLFAIL_UPDATE);
		}
	}
}
