/*
 * Runs the root backup script in a foreground service on a worker thread while holding a partial
 * wake lock, and collects its output one character at a time into a log buffer. The starting
 * intent carries a client Messenger. On each start the client is sent the log buffer (INIT) and a
 * reply Messenger (SET_CALLBACK), and the client can send INIT back to stop the backup. When the
 * script ends, finish applies the retention policy, writes the log to a private file, reads the
 * backup folder out of the log, and opens the post-backup screen and, if asked, the upload
 * service. Later start commands while the thread exists only swap the client Messenger.
 */
package com.obnenor.onnandbup.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

public class NandroidBackupService extends Service {

	/**
	 * Acquired on the first start command; released in finish or onDestroy, whichever runs first.
	 */
	private PowerManager.WakeLock wakeLock;
	private int type;
	private BackupRunner backupRunner;
	private Thread thread;
	private String path;
	private boolean enforceAfterBackup;
	/**
	 * INIT goes both ways: outbound it carries the log buffer to the client, inbound it is the
	 * stop request.
	 */
	public static final int INIT = 0;
	public static final int FINISH = 1;
	public static final int SET_CALLBACK = 2;
	private static final int id = 1654635;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	@Override
	public void onCreate() {
		// Going foreground here means the service is already foreground before onStartCommand
		// starts the backup thread.
		this.startForeground(id, getNotification());
	}
	
	private Notification getNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher)
		.setContentText("Creating Nandroid Backup...")
		.setContentTitle("Online Nandroid Backup")
		.setOngoing(true);
		Intent intent = new Intent(this, DummyActivity.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		return builder.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes from the system restarting this START_STICKY service after a kill;
		// without extras there is nothing to run, so the restart is not kept sticky.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		Messenger msg = null;
		// getExtras() can be null; the exception is caught and msg stays null, and send then fails
		// silently.
		try {
			msg = (Messenger) intent.getExtras().get("msg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-null thread means a backup is already running, so a second start must not launch
		// another script.
		if (thread == null) {
			int shell_type = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("USE_SHELL", 0);
			int busybox_type = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("KEY_ONANDROUD_BUSYBOX_TYPE", 0);
			int retention = Keys.BackupRetentionPolicy.getPolicy(this);
			enforceAfterBackup = Keys.BackupRetentionPolicy.enforceAfterBackup(this);
			path = intent.getStringExtra("path");
			type = intent.getIntExtra("type", -1);
			int upload_type = intent.getIntExtra("upload_type", -1);
			int id = intent.getIntExtra("id", -1);
			boolean delete = intent.getBooleanExtra("delete", false);
			boolean zip = intent.getBooleanExtra("zip", true);
			backupRunner = new BackupRunner(shell_type,
					intent.getStringExtra("data"), busybox_type, retention,
					this, upload_type, id, delete, zip);
			backupRunner.updateMessanger(msg);
			thread = new Thread(backupRunner);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"Online Nandroid Backup");
			wakeLock.acquire();
		} else {
			backupRunner.updateMessanger(msg);
		}
		return START_STICKY;
	}

	private class BackupRunner implements Runnable {

		private Messenger msg;
		private int retention;
		private int busybox_type;
		private int shell_type;
		private String extra;
		private Messenger local_msg;
		private List<NandroidFile> fls;
		private boolean killed;
		private int upload_type;
		private int id;
		private boolean deleteOnUpload;
		private Context context;
		private boolean zip;
		//keep the log around
		private StringBuilder sb = new StringBuilder("Starting backup...\n");
		/**
		 * Created while BackupRunner is constructed in onStartCommand, so stop requests are
		 * handled on that thread and not on the backup thread.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
				case INIT:
					// stop request: kill the running script and remove the partial backup
					killed = true;
					try {
						Process process = Runtime.getRuntime().exec("su");
						DataOutputStream os = new DataOutputStream(process.getOutputStream());
						os.writeBytes("kill -9 `cat /data/local/tmp/onandroid.pid`\n");
						os.writeBytes("rm -r " + getPath() + "\n");
						os.writeBytes("exit\n");
						os.flush();
						// killed is already true, so finish skips the post-backup screen and
						// upload, and run skips its own finish.
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

			}
		};

		public BackupRunner(int shell_type, String extra, int busybox_type,
				int retention, Context context, int upload_type, int id, boolean delete, boolean zip) {
			this.retention = retention;
			this.busybox_type = busybox_type;
			this.shell_type = shell_type;
			this.extra = extra;
			// Handed to clients as replyTo in SET_CALLBACK so they can send the stop request to
			// handler.
			this.local_msg = new Messenger(handler);
			killed = false;
			sb.append("Running with the following commands: " + extra + "\n");
			this.context = context;
			this.id = id;
			this.upload_type = upload_type;
			this.deleteOnUpload = delete;
			this.zip = zip;
		}
		
		@Override
		public void run() {
			if (!Keys.hasInstalledLatest(context)) {
				
				DownlaodAndInstallAsync.installOnandroid(context);
				
			}
			verifyTools();
			initNandroidFilesList();
			String cmd = null;
			// When not enforced after the backup, an old backup is removed first. With retention 3
			// and 3 backups present, one is deleted, leaving 2 plus the new one.
			if (!enforceAfterBackup) {
				checkRetentionPolicy();
			}
			// shell_type comes from the USE_SHELL preference: 0 runs the script with ash, 1
			// executes it directly, 2 runs it with the bundled busybox ash.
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

				Process process = Runtime.getRuntime().exec("su");
				DataOutputStream dos = new DataOutputStream(process.getOutputStream()); 
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// The marker file is cleared before the run and again after it. It is only written
				// for busybox_type 0, which points the script at the bundled busybox.
				dos.writeBytes("rm /data/local/tmp/onandroid.busybox\n");
				if (busybox_type == 0) {
					dos.writeBytes("echo \"/data/data/com.obnenor.onnandbup/files/busybox\" > /data/local/tmp/onandroid.busybox\n");
				}
				dos.writeBytes(cmd + extra +
						"\n");
				// $? is saved before the following rm overwrites it, so the final exit uses the
				// script's own code.
				dos.writeBytes("exitcode=$?\n");
				dos.writeBytes("rm /data/local/tmp/onandroid.busybox\n");
				dos.writeBytes("echo \"exitcode [$exitcode]\"\n");
				dos.writeBytes("exit $exitcode\n");
				dos.flush();
				// Reading single characters lets partial lines reach the log immediately; killed
				// is checked only between reads, so a blocked read ends only on output or end of
				// stream.
				while(true){
					if (killed) {
						break;
					}
					char ch = (char)reader.read();
					// read() returns -1 at end of stream, which becomes (char)0xFFFF after the
					// cast, so the comparison is made in char form.
					if (ch == (char)-1){
						break;
					}
					publishProgress(ch + "");
				}

			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e.getMessage());
				Log.d("zzz", e.getLocalizedMessage());
			}
			// After a stop request the handler has already called finish, so it must not run
			// twice.
			if (!killed) {
				if (enforceAfterBackup) {
					checkRetentionPolicy();
				}
				finish();
			}
		}
		
		private void verifyTools() {
			// The patch is installed only when the system copy is missing and the bundled copy
			// exists.
			if (!new File("/system/partlayout4nandroid").exists() && new File(
					"/data/data/com.obnenor.onnandbup/files/partlayout4nandroid")
					.exists()) {
				publishProgress("Missing patch detected... Installing patch...\n");
				PatchAsync.installToSystem(context);
			}
		}
		
		private void initNandroidFilesList() {
			// Trims the outer field, so "/sdcard/" becomes "/sdcard" and the joined paths below
			// contain no "//".
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() -1);
			}
			String path;
			// type 1 lists the clockworkmod backup folder; any other value lists the TWRP folder
			// under the id printed by the script.
			if (type == 1) {
				path = NandroidBackupService.this.path
						+ "/clockworkmod/backup";
			} else {
				path = NandroidBackupService.this.path
						+ "/TWRP/BACKUPS/" + getID();
			}
			fls = NandroidFile.NandroidFileFactory.listFiles(path);
		}

		private void checkRetentionPolicy() {
			// 0 and -1 mean no limit; otherwise removal starts once the count reaches the limit.
			if (retention != 0 && retention != -1
					&& fls.size() >= retention) {
				String s = Keys.BackupRetentionPolicy.removeOlderEntry(fls);
				sb.append("\n\nBackup retention policy enforced!"
						+ "\nUser specified number of backups to retain: " + retention + " \nBackup " + s + " has been removed.\n\n");
			}

		}

		/**
		 * Runs the script with -d through a RootTools root shell and joins every output line with
		 * no separator; if the command fails, the result is empty or partial.
		 */
		private String getID() {
			final StringBuilder sb = new StringBuilder();
			Command command = new Command(0,
					new String[] { "/data/data/com.obnenor.onnandbup/files/onandroid -d" }) {
				@Override
				public void output(int arg0, String line) {
					sb.append(line);
				}
			};
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sb.toString();
		}

		/**
		 * Only appends; the INIT message carries this same builder, so a client holding it sees
		 * new output without further messages.
		 */
		private void publishProgress(String s) {
			sb.append(s);
		}

		private void send(Message m) {
			try {
				// Exceptions, including a null msg when no client has connected, are dropped so
				// the backup never fails because of the client.
				msg.send(m);
			} catch (Exception e) {
			}
		}

		/**
		 * INIT is sent before SET_CALLBACK, so a new client gets the existing log before it is
		 * given the stop channel.
		 */
		public void updateMessanger(Messenger msg) {
			this.msg = msg;
			Message m = Message.obtain();
			m.what = INIT;
			m.obj = sb;
			send(m);
			m = Message.obtain();
			m.what = SET_CALLBACK;
			m.replyTo = local_msg;
			send(m);
		}
		
		private void finish() {
			NandroidBackupService.this.stopForeground(true);
			NandroidBackupService.this.stopSelf();
			Message m = Message.obtain();
			m.what = FINISH;
			send(m);
			// The log is written after FINISH is sent, but it holds the full output because the
			// reading loop has already ended.
			writeLog();
			if (!killed) {
				String path = getPath();
				Intent i = new Intent(NandroidBackupService.this,
						PostBackupActivity.class);
				i.putExtra("path", path);
				
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				NandroidBackupService.this.startActivity(i);
				// The upload is skipped when no "backing up to" line was found and getPath
				// returned "Unknown".
				if (upload_type != -1 && !path.equalsIgnoreCase("unknown")) {
					Intent svc = new Intent(NandroidBackupService.this,
							UploadBackupService.class);
					svc.putExtra("path", path);
					svc.putExtra("delete", deleteOnUpload);
					svc.putExtra("type", upload_type);
					svc.putExtra("id", id);
					svc.putExtra("zip", zip);
					svc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					NandroidBackupService.this.startService(svc);
				}
			}
			if(wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}

		private void writeLog() {
			Context context = NandroidBackupService.this;
			try {
				
				// MODE_PRIVATE replaces nandroid.log on each run, so it holds only the latest
				// backup's output.
				OutputStream os = context.openFileOutput("nandroid.log", Context.MODE_PRIVATE);
				DataOutputStream dataOut = new DataOutputStream(os);
				dataOut.writeBytes(sb.toString());
				dataOut.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		private String getPath() {
			BufferedReader reader = new BufferedReader(new StringReader(sb.toString()));
			String line;
			try {
				while((line = reader.readLine()) != null) {
					if (line.toLowerCase().contains("backing up to ")) {
						// For the line "Backing up to /sdcard/clockworkmod/backup/x", indexOf("up
						// to /")+7 starts just after the slash, giving
						// "sdcard/clockworkmod/backup/x".
						return line.substring(line.indexOf("up to /")+7, line.length());
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "Unknown";
		}

	}

}
