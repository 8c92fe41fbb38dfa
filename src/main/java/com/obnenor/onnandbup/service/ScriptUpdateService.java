/*
 * Checks a remote script version against the stored key_script_version on a worker thread. If the
 * remote version is newer, it downloads the script into a part file and renames it over onandroid,
 * then fixes permissions and line endings in a root shell. It records the new version and posts a
 * notification, and it saves the time of each check. The service stops itself once a check ends,
 * whether or not an update happened.
 */
package com.obnenor.onnandbup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnenor.onnandbup.MainActivity;
import com.obnenor.onnandbup.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class ScriptUpdateService extends Service {

	private UpdateChecker uc;
	/**
	 * Parsed from the key_script_version preference; "0" when no script version has been recorded.
	 */
	private double installed_version;
	private Thread t;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Notification getNotification() {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher)
				.setContentText("The backup script has been updated!")
				.setContentTitle("Online Nandroid Backup")
				.setOngoing(false)
				.setAutoCancel(true);
		Intent intent = new Intent(this, MainActivity.class);
		b.setContentIntent(PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		return b.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Stored as a locale-formatted text string, for display and not for date arithmetic.
		ed.putString("KEY_LAST_CHECK_OF_BK_SCRIPT", new Date().toLocaleString());
		ed.commit();
		Log.d("zzz", "update service started");
		installed_version = Double.parseDouble(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("key_script_version", "0"));
		uc = new UpdateChecker();
		t = new Thread(uc);
		t.start();
		return START_STICKY;
	}

	public class UpdateChecker implements Runnable {

		@Override
		public void run() {
			try {
				// A non-numeric first line of the version file makes parseDouble throw; that case
				// is reported as no update.
				finish(installOnandroid());
			} catch (NumberFormatException e) {
				// the version file held no number, e.g. an error page
				finish(false);
			}
		}

		private boolean installOnandroid() {
			String version = getVersion();
			// The comparison is numeric: stored "1.9" and remote "2.0" installs, but remote "1.10"
			// parses as 1.1 and is treated as older.
			if (version != null
					&& (Double.parseDouble(version) > installed_version)) {
				//install it if you can!
				if (downloadOnandroid()) {
					File f = new File(ScriptUpdateService.this.getFilesDir() , "onandroid");
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ScriptUpdateService.this).edit();
					try {
						// chmod makes the script executable and dos2unix strips carriage returns;
						// the version is saved only after both succeed, so a failure is retried on
						// the next check.
						CommandCapture mount = new CommandCapture(0,
								"chmod 0755 /data/data/com.obnenor.onnandbup/files/onandroid", "busybox dos2unix /data/data/com.obnenor.onnandbup/files/onandroid");
						RootTools.getShell(true).add(mount).waitForFinish();
						ed.putString("key_script_version", version);
						ed.commit();
					} catch (Exception e) {
						e.printStackTrace();
						copyError(e);
						return false;
					}
				} else 	return false;
			} else
				return false;
			return true;
		}

		private boolean downloadOnandroid() {
			try {
				URL url = new URL(
						"https://raw.github.com/example-user/OnlineNandroid/master/onandroid");
				URLConnection ucon = url.openConnection();
				ucon.connect();
				long total = 0;

				InputStream input = new BufferedInputStream(url.openStream());
				// written beside the script and put in its place once whole
				OutputStream output = ScriptUpdateService.this.openFileOutput("onandroid.part", MODE_WORLD_READABLE);
				byte data[] = new byte[1024];

				int count;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((count = input.read(data)) != -1) {
					total += count;
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				// The part file is renamed over onandroid only after the stream is fully written
				// and closed.
				new File(getFilesDir(), "onandroid.part").renameTo(new File(getFilesDir(), "onandroid"));

			} catch (Exception e) {
				copyError(e);
				return false;
			}
			return true;
		}
		
		private void copyError(Exception e) {
			//not of much use
		}

		private String getVersion() {
			String version_string = null;
			try {
				URL url = new URL(
						"https://raw.github.com/example-user/OnlineNandroid/master/version");
				URLConnection con = url.openConnection();
				con.connect();
				BufferedReader buf = new BufferedReader(
						new InputStreamReader(url.openStream()));
				// Only the first line is used as the version; if the request fails, null is
				// returned and no install is attempted.
				version_string = buf.readLine();
				buf.close();
			} catch (Exception e) {
				copyError(e);
			}
			return version_string;
		}
		
		
		private void finish(boolean updated) {
			ScriptUpdateService.this.stopSelf();
			if (updated) {
				NotificationManager notificationManager = 
					      (NotificationManager) ScriptUpdateService.this.getSystemService(Service.NOTIFICATION_SERVICE);
				// Posted only when an update was installed; auto-cancel clears it once it is
				// tapped.
				notificationManager.notify(15464, getNotification());
			}
		}

	}
}
