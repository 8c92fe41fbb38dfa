/*
 * Runs one root backup at a time as a foreground service. onStartCommand reads settings either
 * from a plug-in bundle or from the stored auto-backup preferences, builds a BackupRunner and
 * starts it on its own thread, optionally holding a partial wake lock. The runner feeds a shell
 * script to a su process and collects all of its output into a log. It then parses the backup
 * directory from that log to post a finish notification and, if configured, start
 * UploadBackupService. onStartCommand sets path, type, needCharging and enforceAfterBackup before
 * the thread starts, and the runner reads them.
 */
package com.obnenor.onnandbup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnenor.onnandbup.DummyActivity;
import com.obnenor.onnandbup.PostBackupActivity;
import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.async.DownlaodAndInstallAsync;
import com.obnenor.onnandbup.async.PatchAsync;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.ext.NandroidFile;
import com.obnenor.onnandbup.ext.keys.AutoBackup;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Calendar;
import java.util.List;

public class AutoBackupService extends Service {

	/**
	 * When false, retention pruning runs before the backup; when true, it runs after a backup that
	 * was not killed.
	 */
	private boolean enforceAfterBackup;
	/**
	 * Only the plug-in bundle sets this; when true, the upload after a finished backup starts only
	 * if the device is charging at that moment.
	 */
	private boolean needCharging = false;
	/**
	 * Non-null once a backup has started and never reset, so later start intents to the same
	 * instance don't launch a second backup.
	 */
	private Thread backupThread;
	private BackupRunner backupRunner;
	private long startTime;
	private String path;
	private int type;
	private PowerManager.WakeLock wakeLock;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Shared by the ongoing notification and the finish notification, so the finish notification
	 * replaces the ongoing one in place.
	 */
	private static final int id = 76121116;

	@Override
	public void onCreate() {

		// Going foreground on creation keeps the service alive during a long backup; runs rejected
		// later in onStartCommand remove the notification again with stopForeground.
		startForeground(id, getNotification());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Covers a killed run, which never reaches setFinishNotification and so leaves the lock
		// held until the service is destroyed.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

	}

	private Notification getNotification() {
		Intent i = new Intent(this, AutoBackupService.class);
		// The Cancel action sends this service an intent with "kill" set, which onStartCommand
		// routes to BackupRunner.kill.
		i.putExtra("kill", true);
		PendingIntent pn = PendingIntent.getService(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setContentText("Auto Backup Running...")
				.setContentTitle("Online Nandroid Backup")
				.addAction(R.drawable.ic_action_cancel, "Cancel Backup", pn).setOngoing(true);

		Intent i2 = new Intent(this, DummyActivity.class);
		b.setContentIntent(PendingIntent.getActivity(this, 0, i2,
				PendingIntent.FLAG_UPDATE_CURRENT));

		return b.build();

	}

	/**
	 * Posts under the ongoing notification's id, with a tap that opens the given intent; it also
	 * releases the wake lock because the backup has ended.
	 */
	private void setFinishNotification(Intent intent) {

		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setContentText("Auto Backup Finished!")
				.setContentTitle("Online Nandroid Backup").setAutoCancel(true).setOngoing(false);

		b.setContentIntent(PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager nm = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		nm.notify(id, b.build());

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	private boolean isCharging() {

		// Are we charging / charged?
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null receiver registers nothing and returns the sticky ACTION_BATTERY_CHANGED intent,
		// which gives the current battery state synchronously.
		Intent batteryStatus = registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
				-1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;

		return isCharging;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A restart of this sticky service by the system arrives with a null intent, and nothing
		// is resumed in that case.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		Messenger messenger = null;

		try {
			messenger = (Messenger) intent.getExtras().get("msg");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A cancel from the notification stops the running shell job and returns without starting
		// anything else.
		if (intent.getBooleanExtra("kill", false) && backupThread != null) {
			backupRunner.kill();
			return START_NOT_STICKY;
		}

		if (backupThread == null) {

			int shellType = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("USE_SHELL", 0);
			int busyboxType = PreferenceManager.getDefaultSharedPreferences(
					this).getInt("KEY_ONANDROUD_BUSYBOX_TYPE", 0);

			int retention = Keys.BackupRetentionPolicy.getPolicy(this);

			// Stores the next scheduled time as now plus the configured number of days, so a run
			// at noon on the 1st with 3 days gives noon on the 4th. This is stored even when a
			// check below then cancels the run.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.DAY_OF_YEAR, AutoBackup.getBackupDays(this));
			AutoBackup.setNextSchedluedBackup(this, cal.getTimeInMillis());

			boolean onlyBkIfCharing = AutoBackup
					.getBackupOnlyWhenCharging(this);

			// Only scheduled runs are skipped when the device is not charging; a plug-in run with
			// a "data" bundle always passes this check.
			if (onlyBkIfCharing && !isCharging()
					&& intent.getBundleExtra("data") == null) {
				stopForeground(true);
				stopSelf();
				return START_NOT_STICKY;
			}

			// Without the pro package, a run goes ahead only when the version string resource
			// contains "beta".
			if (!hasPro(this) && !getString(R.string.version).contains("beta")) {
				stopForeground(true);
				stopSelf();
				return START_NOT_STICKY;
			}

			enforceAfterBackup = Keys.BackupRetentionPolicy
					.enforceAfterBackup(this);

			// Plug-in run: every setting comes from the bundle. Missing ints default to 0, except
			// upload_type and id, whose default of -1 means no upload; missing booleans default to
			// false.
			if (intent.getBundleExtra("data") != null) {
				Bundle b = intent.getBundleExtra("data");
				path = b.getString("path");
				type = b.getInt("backup_type");
				int uploadType = b.getInt("upload_type", -1);
				int id = b.getInt("id", -1);
				needCharging = b.getBoolean("charge", false);

				backupRunner = new BackupRunner(shellType,
						b.getString("cmd"), busyboxType, retention, this,
						uploadType, id, b.getBoolean("delete"),
						b.getBoolean("zip"));

			} else {

				// Scheduled run: records this run's time and reads the stored settings; the upload
				// type and id stay -1 and delete stays false unless uploading is enabled.
				AutoBackup.setLastSchedluedBackup(this,
						System.currentTimeMillis());

				path = AutoBackup.getBackupSaveLocation(this);
				type = AutoBackup.getBackupType(this);
				boolean upload = AutoBackup.uploadBackup(this);
				int uploadType = -1;
				int id = -1;
				boolean delete = false;
				boolean zip = AutoBackup.getZipBackupForUpload(this);

				if (upload) {
					uploadType = AutoBackup.getUploadServiceType(this);
					id = AutoBackup.getUploadServiceId(this);
					delete = AutoBackup.deleteBackupAfterUpload(this);
				}

				backupRunner = new BackupRunner(shellType,
						AutoBackup.getBackupCommands(this), busyboxType,
						retention, this, uploadType, id, delete,zip);

			}

			startTime = System.currentTimeMillis();
			// path and type are assigned before the thread starts because the runner reads them in
			// initNandroidFilesList.
			backupThread = new Thread(backupRunner);
			backupThread.setPriority(Thread.MAX_PRIORITY);
			backupThread.start();

			boolean wake = AutoBackup.getAllowWakelock(this);

			// setFinishNotification releases the lock after a finished run, and onDestroy releases
			// it after a killed one.
			if (wake) {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"Online Nandroid Backup Auto Backup");
				wakeLock.acquire();
			}
		}

		// START_STICKY lets the system recreate the service after the process is killed; that
		// restart delivers the null intent handled at the top.
		return START_STICKY;
	}

	/**
	 * Returns true only when the pro package is installed and its first signing certificate, as a
	 * hex char string from toCharsString, equals the embedded constant; a missing package yields
	 * false.
	 */
	public static boolean hasPro(Context context) {
		boolean hasPro = false;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					"com.obnenor.onnandbup.pro",
					PackageManager.GET_SIGNATURES);
			String s = info.signatures[0].toCharsString();
			if (s.equals("308202c1308201a9a0030201020204518bb47a300d06092a864886f70d01010b05003011310f300d0603550403130654686f6d6173301e170d3133313131393033343435365a170d3433313131323033343435365a3011310f300d0603550403130654686f6d617330820122300d06092a864886f70d01010105000382010f003082010a0282010100bac28856e40bf28e6b137780c09c5e1ab5f73abf19fd7d385f859fd71af74f7685a284b511d8e4d2117c06de44c74fc76dfcd838f18e38c3ff95b453b9cb4c64552646b569951bde402977bc0fb0cea6c8be74aad538ba842f4f07bef7df434c64aa46ce814fa24a6336bc247d37a0ec14d843f1e8a4a6eeb0bec08060d802951f69cf11990bd433791459fb9e14546a7d73b1d625efb593523491dac8c5a134defee9bd24567258ad5fe2e21adfaa777155f27549a82aec8c777534801003444b2c92eef89e42e3f4b7835b286f291017c4292e2a1b8397c704a76ab6361c02297de5c588365d62536f89c95cf9d4f688e707334be3362f2a18b0c7aeab83a50203010001a321301f301d0603551d0e0416041441967fe27619944df8db4519b1906a3428a842dc300d06092a864886f70d01010b0500038201010038835bdebb7d96e3b4fd03152b33175c3decedf38a8d8c04a63f11027112d9f04c2c71bc062dfc1b57809dd659fc0e4334cb7cd1bd1116a239f99ac894db088c91708f5a1811fff8ecd258b6879b5ca5ec2fcb294956f6324423b7378e2ee074ed76c6627389c4e72f1c263f27f7354ed6410c1e45cf1883b94129c4004ee025c5ed4cbfbd3c48bc24ecf1944565e9aa71970f334fc2893d790a61272814374050f51ba184476c6192fd79610f728c5aa8a21fbdaa279ac5f305f101a8ba3d61b3f17e459f41bfc0502e9068647e350e3256172573bd58083011d054da53ee767854f8e0c53c30da3983dea632ba9222e7bf14de24dd549f8f87c3e048ebf118")) {
				hasPro = true;
			}
		} catch (PackageManager.NameNotFoundException e) {

		}
		return hasPro;
	}

	/**
	 * Does the backup work on its own thread. killed is volatile because kill() runs on another
	 * thread while run() polls the flag in its read loop. The log builder receives all progress,
	 * is written to nandroid.log, and is what getPath parses.
	 */
	private class BackupRunner implements Runnable {

		private boolean upload;
		private int upload_type, uploadID;
		private boolean deleteOnUpload;
		private volatile boolean killed;
		private Context context;
		private int busybox_type;
		private String extra;
		private int retention;
		private int shell_type;
		private boolean zip;
		private List<NandroidFile> fls;

		/**
		 * Message 0 cancels the backup and other codes are ignored; the handler binds to the
		 * looper of the thread that constructs the runner.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					kill();
					break;
				default:
					break;
				}
			}
		};

		public BackupRunner(final int shell_type, final String extra_cmd,
				final int busybox_type, final int retention, final Context ctx,
				int upload_type, int upload_id, boolean delete, boolean zip) {
			this.upload_type = upload_type;
			this.uploadID = upload_id;
			this.deleteOnUpload = delete;
			this.context = ctx;
			this.busybox_type = busybox_type;
			this.retention = retention;
			this.shell_type = shell_type;
			this.extra = extra_cmd;
			killed = false;
			this.zip = zip;

			// Field initializers run before this body, so log already holds "Starting backup..."
			// when the command line is appended.
			log.append("Running with the following commands: " + extra_cmd
					+ "\n");

		}

		/**
		 * Sets killed so run() stops reading and skips finish. A separate su shell then kills the
		 * process whose id is in onandroid's pid file and removes the directory that getPath
		 * parses from the log so far.
		 */
		public void kill() {
			killed = true;
			try {
				Process p = Runtime.getRuntime().exec("su");
				DataOutputStream os = new DataOutputStream(p.getOutputStream());
				os.writeBytes("kill -9 `cat /data/local/tmp/onandroid.pid`\n");
				os.writeBytes("rm -r " + getPath() + "\n");
				os.writeBytes("exit\n");
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private StringBuilder log = new StringBuilder("Starting backup...\n");

		@Override
		public void run() {

			// Installs the bundled onandroid script when it isn't the latest, since every later
			// step runs it.
			if (!Keys.hasInstalledLatest(context)) {
				DownlaodAndInstallAsync.installOnandroid(context);

			}

			verifyTools();
			// Must run before checkRetentionPolicy, which reads fls.
			initNandroidFilesList();

			if (!enforceAfterBackup)
				checkRetentionPolicy();

			String cmd = null;
			// Each shell option runs the same onandroid script: through ash, directly, or through
			// the app's own busybox ash.
			switch (shell_type) {
			case 0:
				publishProgress("\nUsing ash Shell\n");
				cmd = "ash /data/data/com.obnenor.onnandbup/files/onandroid";
				break;
			case 1:
				publishProgress("\nUsing Default Shell\n");
				cmd = "/data/data/com.obnenor.onnandbup/files/onandroid";
				break;
			case 2:
				cmd = "/data/data/com.obnenor.onnandbup/files/busybox ash /data/data/com.obnenor.onnandbup/files/onandroid";
				publishProgress("\nUsing internal ash Shell\n");

				break;

			}

			try {
				Process p = Runtime.getRuntime().exec("su");
				DataOutputStream dos = new DataOutputStream(p.getOutputStream());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(p.getInputStream()));
				char ch = '\0';
				// The marker file tells onandroid to use the app's busybox. It is removed before
				// and after the run so the choice applies only to this run, and any busybox_type
				// other than 0 leaves it absent.
				dos.writeBytes("rm /data/local/tmp/onandroid.busybox\n");
				if (busybox_type == 0) {
					dos.writeBytes("echo \"/data/data/com.obnenor.onnandbup/files/busybox\" > /data/local/tmp/onandroid.busybox\n");
				}
				// extra is appended with no separator, so cmd "ash .../onandroid" with extra " -a"
				// gives "ash .../onandroid -a".
				dos.writeBytes(cmd + extra + "\n");
				// The exit code is saved before the cleanup rm, so the echoed and returned code is
				// the script's and not rm's.
				dos.writeBytes("exitcode=$?\n");
				dos.writeBytes("rm /data/local/tmp/onandroid.busybox\n");
				dos.writeBytes("echo \"exitcode [$exitcode]\"\n");
				dos.writeBytes("exit $exitcode\n");
				dos.flush();
				// Copies output into the log one char at a time. The loop ends at end of stream,
				// where read's -1 becomes 0xFFFF after the cast, or when kill sets the flag.
				while (!killed) {
					ch = (char) reader.read();
					if (ch == (char) -1) {
						break;
					}
					publishProgress(String.valueOf(ch));
				}
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e.getMessage());
				Log.d("zzz", e.getLocalizedMessage());
			}

			// Only a run that was not killed prunes after the backup and reaches finish; a killed
			// run just stops the service.
			if (!killed) {

				if (enforceAfterBackup)
					checkRetentionPolicy();

				finish();
			} else {
				stopForeground(true);
				stopSelf();
			}
		}

		private void verifyTools() {
			boolean hasPatch = new File("/system/partlayout4nandroid").exists();
			boolean installedPatch = new File(
					"/data/data/com.obnenor.onnandbup/files/partlayout4nandroid")
					.exists();

			if (!hasPatch && installedPatch) {
				publishProgress("Missing patch detected... Installing patch...\n");
				PatchAsync.installToSystem(context);
			}

		}

		/**
		 * Strips one trailing slash from path, then picks the backup root. Type 1 lists
		 * path/clockworkmod/backup and any other type lists path/TWRP/BACKUPS/<output of onandroid
		 * -d>; for example "/sdcard/" with type 1 gives "/sdcard/clockworkmod/backup".
		 */
		private void initNandroidFilesList() {

			String base_path;
			if (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			if (type == 1) {
				base_path = path + "/clockworkmod/backup";
			} else {
				base_path = path + "/TWRP/BACKUPS/" + getID();
			}
			fls = NandroidFile.NandroidFileFactory.listFiles(base_path);
		}

		private void checkRetentionPolicy() {
			// Retention 0 or -1 means no limit. With retention 5 and 5 listed backups,
			// removeOlderEntry is called once and the name it returns is logged. fls is listed
			// before the backup, so a prune after the backup does not count the new one.
			if (retention != 0 && retention != -1 && fls.size() >= retention) {
				String s = Keys.BackupRetentionPolicy.removeOlderEntry(fls);
				log.append("\n\nBackup retention policy enforced!\nUser specified number of backups to retain: "
						+ retention + " \nBackup " + s + " has been removed.\n\n");

			}
		}

		/**
		 * Runs "onandroid -d" in a RootTools root shell, blocks until it finishes and joins the
		 * output lines with no separator; on failure it returns whatever was collected, possibly
		 * an empty string.
		 */
		private String getID() {
			final StringBuilder output = new StringBuilder();
			Command command = new Command(0,
					"/data/data/com.obnenor.onnandbup/files/onandroid -d") {

				@Override
				public void output(int arg0, String arg1) {
					output.append(arg1);
				}
			};
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return output.toString();
		}

		/**
		 * Progress goes only into the log and is not shown anywhere while the backup runs.
		 */
		private void publishProgress(final String s) {
			log.append(s);
		}

		/**
		 * Writes the log first, because getPath then parses the backup directory from it. That
		 * directory goes to the finish notification and, when uploading is configured and the
		 * charging rule allows, to UploadBackupService with the runner's upload settings.
		 */
		private void finish() {
			stopForeground(true);
			stopSelf();

			writeLog();
			String path = getPath();

			Intent i = new Intent(AutoBackupService.this,
					PostBackupActivity.class);
			i.putExtra("path", path);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			setFinishNotification(i);

			// With needCharging false the upload is always allowed; with it true, the device must
			// be charging now.
			if (isCharging() || !needCharging) {
				if (upload_type != -1) {
					// getPath returns "Unknown" when the script printed no target line, and in
					// that case no upload starts.
					if (!path.equalsIgnoreCase("unknown")) {
						Intent in2 = new Intent(AutoBackupService.this,
								UploadBackupService.class);
						in2.putExtra("path", path);
						in2.putExtra("type", upload_type);
						in2.putExtra("id", uploadID);
						in2.putExtra("delete", deleteOnUpload);
						in2.putExtra("zip", zip);
						in2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startService(in2);
					}
				}
			}

		}

		private void writeLog() {
			Context ctx = AutoBackupService.this;
			try {
				// MODE_PRIVATE overwrites nandroid.log, so the file holds only the latest run's
				// log.
				OutputStream os = ctx.openFileOutput("nandroid.log",
						MODE_PRIVATE);
				DataOutputStream dataOut = new DataOutputStream(os);
				dataOut.writeBytes(log.toString());
				dataOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Finds the first log line containing "backing up to " in any letter case and returns the
		 * text after "up to /". The leading slash is dropped, so "Backing up to /sdcard/bk/x"
		 * gives "sdcard/bk/x".
		 */
		private String getPath() {
			String sub_str = "backing up to ";
			BufferedReader reader = new BufferedReader(new StringReader(
					log.toString()));
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					if (line.toLowerCase().contains(sub_str)) {
						int index = line.indexOf("up to /") + 7;
						return line.substring(index, line.length());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "Unknown";
		}
	}
}
