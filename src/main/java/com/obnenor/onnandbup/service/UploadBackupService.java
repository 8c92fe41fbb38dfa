/*
 * Runs one backup upload at a time on a background thread, sending a local backup folder either to
 * an FTP server or to Google Drive while a partial wake lock keeps the CPU running. onStartCommand
 * reads the intent extras, picks the upload thread by the "type" extra, starts it and acquires the
 * wake lock. The thread either zips the folder into one file or sends each file in it, reports
 * progress through showUpload, and ends with showSuccess or showError. Each thread then leaves the
 * foreground, clears uploadThread so a later start command can begin a new upload, releases the
 * wake lock and deletes any temporary zip.
 */
package com.obnenor.onnandbup.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ParentReference;
import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.UploadBackupErrorActivity;
import com.obnenor.onnandbup.database.GoogleDriveServiceDatabase;
import com.obnenor.onnandbup.database.UploadFTPServiceDatabase;
import com.obnenor.onnandbup.database.UploadHistoryDatabase;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.online.Zipper;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class UploadBackupService extends Service {
	/**
	 * The progress notification is the foreground notification, and showUpload replaces it in
	 * place; results use a separate ID so they stay visible after stopForeground(true) removes the
	 * progress one.
	 */
	private static final int PROGRESS_NOTIFICATION_ID = 4817231;
	private static final int RESULT_NOTIFICATION_ID = 361727;

	/**
	 * Non-null while an upload is running, and onStartCommand ignores new requests until the
	 * worker thread sets it back to null at the end of its run.
	 */
	private Thread uploadThread;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Extras of the intent that started the current upload, copied into the error notification's
	 * intent.
	 */
	private Bundle uploadExtras;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The upload thread usually releases the lock itself first, so isHeld guards against
		// releasing it a second time, which Android rejects for a reference-counted lock.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	/**
	 * Foreground notification while zipping, with no progress bar because zipping reports no
	 * progress.
	 */
	private Notification getZipNotification() {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Zipping backup for upload...").setOngoing(true)
				.setWhen(System.currentTimeMillis());
		return b.build();
	}

	/**
	 * Shows an indeterminate bar until the first progress callback replaces this notification
	 * through showUpload under the same ID.
	 */
	private Notification getStartUploadNotification() {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(false)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Starting upload...").setProgress(100, 0, true)
				.setOngoing(true).setWhen(System.currentTimeMillis());
		return b.build();
	}

	/**
	 * Example: percent 42, current 2 and max 5 show a bar at 42 of 100 with the text "2 of 5";
	 * setOnlyAlertOnce keeps the frequent updates from alerting again.
	 */
	private void showUpload(int percent, String title, int current, int max) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setContentTitle(title).setSmallIcon(R.drawable.ic_launcher)
				.setContentText(current + " of " + max)
				.setProgress(100, percent, false).setOngoing(true)
				.setWhen(System.currentTimeMillis()).setOnlyAlertOnce(true);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(PROGRESS_NOTIFICATION_ID, b.build());
	}

	private void showError(String text, String backupLocationRemote,
			boolean deleteAfter, Exception e) {
		if (e != null) {
			StringWriter writer = new StringWriter();
			PrintWriter printwriter = new PrintWriter(writer);
			e.printStackTrace(printwriter);
			text += "Stacktrace:\n\n" + writer.toString();
		}
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentText("An error occured while uploading backup!")
				.setOngoing(false).setAutoCancel(true).setOnlyAlertOnce(true);
		Intent i = new Intent(this, UploadBackupErrorActivity.class);
		// The original extras go in first, so the "data", "path" and "delete" values written after
		// them replace any keys of the same name; "path" becomes the slash-prefixed path the
		// callers pass.
		i.putExtras(uploadExtras);
		i.putExtra("data", text);
		i.putExtra("path", backupLocationRemote);
		i.putExtra("delete", deleteAfter);
		// showError and showSuccess both use request code 0 for the same activity, so they share
		// one pending intent, and FLAG_UPDATE_CURRENT replaces its extras with the latest ones.
		PendingIntent pi = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		b.setContentIntent(pi);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(RESULT_NOTIFICATION_ID, b.build());
	}

	private void showSuccess(String log) {
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("Upload of backup successful!").setOngoing(false)
				.setWhen(System.currentTimeMillis());
		// Opens the same activity as errors, but with only the log, so no path or delete flag is
		// passed.
		Intent i = new Intent(this, UploadBackupErrorActivity.class);
		i.putExtra("data", log);
		PendingIntent pi = PendingIntent.getActivity(this, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		b.setContentIntent(pi);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(RESULT_NOTIFICATION_ID, b.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts a sticky service; with nothing to
		// upload, the service asks not to be restarted again.
		if (intent == null)
			return Service.START_NOT_STICKY;
		// The path extra is made absolute; a missing extra becomes "/null" by string
		// concatenation.
		String backupLocationRemote = "/" + intent.getStringExtra("path");
		boolean deleteAfter = intent.getBooleanExtra("delete", false);
		// While a thread is running, further start commands change nothing but still return
		// START_STICKY.
		if (uploadThread == null) {
			uploadExtras = intent.getExtras();
			// Type 0 selects FTP and 1 Google Drive; a missing type (-1) returns without starting
			// anything. The "id" extra selects the stored account entry, and "zip" defaults to
			// true.
			int type = intent.getIntExtra("type", -1);
			if (type == -1) {
				return Service.START_NOT_STICKY;
			} else if (type == 0) {
				uploadThread = new FTPUpload(backupLocationRemote, deleteAfter,
						intent.getIntExtra("id", -1),
						intent.getBooleanExtra("zip", true));
				uploadThread.start();
			} else if (type == 1) {
				uploadThread = new GoogleDriveUpload(UploadBackupService.this,
						backupLocationRemote, deleteAfter,
						intent.getIntExtra("id", -1),
						intent.getBooleanExtra("zip", true));
				uploadThread.start();
			}
			// Acquired once per started upload and released by the thread when it finishes, so the
			// CPU keeps running with the screen off.
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
							"Online Nandroid Backup");
			wakeLock.acquire();
		}
		return Service.START_STICKY;
	}

	/**
	 * Uploads the backup to Google Drive, either as one zip in the Drive root or as the folder's
	 * files inside a new Drive folder, using resumable chunked uploads whose progress callbacks
	 * drive the notification.
	 */
	private class GoogleDriveUpload extends Thread implements
			MediaHttpUploaderProgressListener {
		private StringBuilder log;
		private String path;
		private boolean delete;
		private Context context;
		private GoogleDriveServiceDatabase.GDrive drive;
		private boolean doZip;
		private String zipFile;
		private List<File> uploadFiles;
		private int current;
		private String currentFileName;
		private Drive service;
		private com.google.api.services.drive.model.File uploadFolder;

		public GoogleDriveUpload(Context context, String path, boolean delete,
				int id, boolean zip) {
			this.current = 0;
			this.uploadFiles = new ArrayList<File>();
			this.log = new StringBuilder();
			this.path = path;
			this.delete = delete;
			this.context = context;
			this.doZip = zip;
			// The stored entry supplies the account used for the credential and the folder name
			// written to the log.
			this.drive = GoogleDriveServiceDatabase.getGDriveEntry(context, id);

			Collection<String> SCOPES = new ArrayList<String>();
			SCOPES.add("https://www.googleapis.com/auth/drive");

			// The credential is bound to the stored account; when the user has not yet granted
			// access, the Drive request throws UserRecoverableAuthIOException, which run catches.
			GoogleAccountCredential credential = GoogleAccountCredential
					.usingOAuth2(context, SCOPES);
			credential.setSelectedAccountName(drive.account);
			service = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
					new GsonFactory(), credential).setApplicationName(
					"Online Nandroid Backup").build();
		}

		@Override
		public void run() {
			try {
				if (doZip) {
					startForeground(PROGRESS_NOTIFICATION_ID,
							getZipNotification());
					log.append("Zipping backup for upload...\n");
					zipFile = Zipper.zipFiles(path, context);
					log.append("Zipping backup complete!\n");
					uploadFiles.add(new File(zipFile));
				} else {
					startForeground(PROGRESS_NOTIFICATION_ID,
							getStartUploadNotification());
					// listFiles returns null when the path is not a readable directory, in which
					// case the list stays empty and only the folder creation and the final steps
					// run.
					File[] fls = new File(path).listFiles();
					if (fls != null) {
						for (File f : fls) {
							uploadFiles.add(f);
						}
					}
				}
				log.append("Uploading backup to Google Drive\n");
				log.append("Account: " + drive.account + "\n");
				log.append("Upload Folder: " + drive.fname + "\n");
				log.append("Upload started at " + new Date().toLocaleString()
						+ "\n");
				// In per-file mode a new Drive folder named after the backup directory becomes the
				// parent of every file; in zip mode uploadFolder stays null and the zip has no
				// parent set.
				if (!doZip) {
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(new File(path).getName());
					body.setMimeType("application/vnd.google-apps.folder");
					uploadFolder = service.files().insert(body).execute();
				}
				for (File fileContent : uploadFiles) {
					// One-based index of the file being sent, shown as "current of max" in the
					// progress notification.
					current++;
					currentFileName = fileContent.getName();
					com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
					body.setTitle(fileContent.getName());
					body.setDescription("Nandroid backup uploaded by Online Nandroid Backup");
					body.setMimeType("application/octet-stream");
					if (uploadFolder != null) {
						body.setParents(Arrays
								.asList(new ParentReference().setId(uploadFolder
										.getId())));
					}
					InputStreamContent mediaContent = new InputStreamContent(
							body.getMimeType(), new FileInputStream(fileContent));
					// A known length lets the uploader report progress as a fraction of the file
					// size.
					mediaContent.setLength(fileContent.length());
					// Quota is fetched again for every file, so earlier uploads in the same run
					// count as used space. Example: 15,000,000,000 total and 14,000,000,000 used
					// leave 1,000,000,000 free, so a 1,200,000,000-byte file stops the whole run.
					About about = service.about().get().execute();
					if (fileContent.length() > (about.getQuotaBytesTotal() - about
							.getQuotaBytesUsedAggregate())) {
						log.append("Not enough free space on Google Drive to upload backup!\n");
						log.append("Upload size: " + fileContent.length() + "\n");
						log.append("Free space on Google Drive: "
								+ (about.getQuotaBytesTotal() - about
										.getQuotaBytesUsedAggregate()) + "\n");
						// Stops the run early with the same cleanup as the normal end; remaining
						// files are not sent and the local backup is kept.
						showError(log.toString(), path, delete, null);
						stopForeground(true);
						uploadThread = null;
						if (wakeLock != null) {
							if (wakeLock.isHeld()) {
								wakeLock.release();
							}
						}
						if (zipFile != null)
							new File(zipFile).delete();
						return;
					}
					Drive.Files.Insert insert = service.files().insert(body, mediaContent);
					MediaHttpUploader uploader = insert.getMediaHttpUploader();
					// Direct upload is disabled so the file is sent in resumable chunks of 256
					// KiB, the chunk multiple the uploader requires; a 10 MiB file takes 40
					// chunks, each ending in a progress callback.
					uploader.setChunkSize(256 * 1024);
					uploader.setDirectUploadEnabled(false);
					uploader.setProgressListener(this);
					insert.execute();

				}
				log.append("Upload finished at "
						+ new Date().toLocaleString() + "\n");

				// Runs only after every file was sent; it removes the direct children and then the
				// directory, and File.delete leaves a directory in place if it still has contents.
				if (delete) {
					log.append("Removing local copy of backup...\n");
					File[] fls = new File(path).listFiles();
					if (fls != null) {
						for (File f : fls) {
							f.delete();
						}
					}
					new File(path).delete();
				}

				log.append("Upload complete!");
				showSuccess(log.toString());
				// Records the upload time and adds a history entry with type 1 for Google Drive.
				Keys.setLastUploadDate(context, System.currentTimeMillis());
				UploadHistoryDatabase.quickAdd(context, 1,
						System.currentTimeMillis(), "Upload",
						log.toString(), new File(path).getName());
				stopForeground(true);
				uploadThread = null;
				if (wakeLock != null) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
				if (zipFile != null)
					new File(zipFile).delete();
			} catch (UserRecoverableAuthIOException e) {
				// asks the user to let the app use Drive; the error notification offers the retry
				Intent intent = e.getIntent();
				// Starting an activity from a service context needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				showError(log.toString(), path, delete, e);
				stopForeground(true);
				uploadThread = null;
				if (wakeLock != null) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
				if (zipFile != null)
					new File(zipFile).delete();
			} catch (IOException e) {
				e.printStackTrace();
				showError(log.toString(), path, delete, e);
				stopForeground(true);
				uploadThread = null;
				if (wakeLock != null) {
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
				if (zipFile != null)
					new File(zipFile).delete();
			}
		}

		@Override
		public void progressChanged(MediaHttpUploader uploader)
				throws IOException {
			// Example: a progress fraction of 0.375 becomes 37 percent after the cast.
			showUpload((int) (uploader.getProgress() * 100),
					currentFileName, current, uploadFiles.size());

		}
	}

	/**
	 * Uploads the backup over FTP, FTPS or FTPES, one file per transfer, while the ftp4j transfer
	 * listener callbacks on this object update progress and signal the end of each file.
	 */
	private class FTPUpload extends Thread implements
			FTPDataTransferListener {
		/**
		 * Size in bytes of the file being sent, the divisor for the progress percentage.
		 */
		private long totalSize;
		/**
		 * Bytes sent so far for the current file, reset to 0 before each file.
		 */
		private long total;
		/**
		 * Highest percent shown for the current file, so the notification is updated only when the
		 * percent rises.
		 */
		private int last;
		private int current;
		/**
		 * Set by completed, aborted or failed, and polled by run to know when a file transfer has
		 * ended.
		 */
		private boolean complete;
		/**
		 * Set by aborted or failed and kept for the whole run, so the local backup is never
		 * deleted after a failed transfer.
		 */
		private boolean error;
		private StringBuilder log;
		private String path;
		private boolean delete;
		private Context context;
		private UploadFTPServiceDatabase.FTP ftp;
		private boolean doZip;
		private String zipFile;
		private List<File> uploadFiles;
		private String currentFileName;

		public FTPUpload(String path, boolean delete, int id, boolean zipfile) {
			this.complete = false;
			this.error = false;
			this.total = 0;
			this.last = 0;
			this.current = 0;
			this.uploadFiles = new ArrayList<File>();
			this.path = path;
			this.delete = delete;
			this.context = UploadBackupService.this;
			// When no stored entry matches the id, run skips the upload and goes straight to the
			// final cleanup.
			this.ftp = UploadFTPServiceDatabase.getFTP(context, id);
			this.doZip = zipfile;
			this.log = new StringBuilder();
			log.append("Starting upload process...\n");
		}

		@Override
		public void run() {
			if (ftp != null) {
				FTPClient client = new FTPClient();
				// Protocol 1 selects FTPS and 2 FTPES; any other value leaves the client's default
				// security.
				if (ftp.protocol == 1)
					client.setSecurity(FTPClient.SECURITY_FTPS);
				else if (ftp.protocol == 2)
					client.setSecurity(FTPClient.SECURITY_FTPES);
				try {
					if (doZip) {
						startForeground(PROGRESS_NOTIFICATION_ID,
								getZipNotification());
						log.append("Zipping backup for upload...\n");
						zipFile = Zipper.zipFiles(path, context);
						log.append("Zipping backup complete!\n");
						uploadFiles.add(new File(zipFile));
					} else {
						startForeground(PROGRESS_NOTIFICATION_ID,
								getStartUploadNotification());
						File[] fls = new File(path).listFiles();
						if (fls != null) {
							for (File f : fls) {
								uploadFiles.add(f);
							}
						}
					}
					log.append("Connecting to " + ftp.address + ":" + ftp.port
							+ "\n");
					// The port is stored as text; a non-numeric value throws
					// NumberFormatException, which the RuntimeException handler reports as an
					// error.
					client.connect(ftp.address, Integer.parseInt(ftp.port));
					log.append("Logging in as " + ftp.user + "\n");
					client.login(ftp.user, ftp.pass);
					// A location of "/" leaves the client in the directory the server gives after
					// login.
					if (!ftp.location.equalsIgnoreCase("/"))
						client.changeDirectory(ftp.location);
					// Per-file mode puts the files in a new server directory named after the
					// backup folder; if the server refuses to create it, the FTPException ends the
					// upload.
					if (!doZip) {
						client.createDirectory(new File(path).getName());
						client.changeDirectory(new File(path).getName());
					}

					log.append("Starting upload at "
							+ new Date().toLocaleString() + "\n");
					for (int i = 0; i < uploadFiles.size(); i++) {
						totalSize = uploadFiles.get(i).length();
						log.append("Uploading " + uploadFiles.get(i).getName()
								+ "\n");
						currentFileName = uploadFiles.get(i).getName();
						current++;
						client.upload(uploadFiles.get(i),
								this);
						// wait until the transfer listener reports the end of this file
						while (true) {
							if (complete) {
								complete = false;
								break;
							}
							Thread.sleep(500);
						}
						total = 0;
						// Setting last to -1 lets the next file's first 0 percent update pass the
						// percent > last check.
						last = -1;
					}
					log.append("Upload completed at "
							+ new Date().toLocaleString() + "\n");

					log.append("Cleaning up zip at " + zipFile + "\n");
					// Local files are removed only when asked for and no transfer reported aborted
					// or failed.
					if (delete && !error) {
						log.append("Removing local copy of backup...\n");
						File[] fls = new File(path).listFiles();
						if (fls != null) {
							for (File f : fls) {
								f.delete();
							}
						}
						new File(path).delete();
					}

					log.append("Upload complete!");
					showSuccess(log.toString());
					Keys.setLastUploadDate(context, System.currentTimeMillis());
					// History entry type 0 marks an FTP upload.
					UploadHistoryDatabase.quickAdd(context, 0,
							System.currentTimeMillis(), "Upload",
							log.toString(), new File(path).getName());
				} catch (final IOException e) {
					e.printStackTrace();
					showError(log.toString(), path, delete, e);
				} catch (final RuntimeException e) {
					e.printStackTrace();
					showError(log.toString(), path, delete, e);
				} catch (final FTPIllegalReplyException e) {
					e.printStackTrace();
					showError(log.toString(), path, delete, e);
				} catch (final FTPDataTransferException e) {
					e.printStackTrace();
					showError(log.toString(), path, delete, e);
				} catch (final FTPAbortedException e) {
					e.printStackTrace();
					showError(log.toString(), path, delete, e);
				} catch (final FTPException e) {
					e.printStackTrace();
					showError(log.toString(), path, delete, e);
				} catch (final InterruptedException e) {
					e.printStackTrace();
					showError(log.toString(), path, delete, e);
				} finally {
					try {
						// Disconnects with a QUIT command; the exceptions here, such as
						// IllegalStateException when the client never connected, are only printed
						// because the upload outcome is already decided.
						client.disconnect(true);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (FTPIllegalReplyException e) {
						e.printStackTrace();
					} catch (FTPException e) {
						e.printStackTrace();
					}
				}
			}

			// Shared cleanup for success, failure and a missing stored entry, which frees the
			// service for the next start command.
			stopForeground(true);
			uploadThread = null;
			if (wakeLock != null) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
			if (zipFile != null)
				new File(zipFile).delete();
		}

		@Override
		public void aborted() {
			// Ends the wait loop in run and marks the run as failed before showing the error.
			complete = true;
			error = true;
			showError("Server error:\nUpload aborted!", path, delete, null);
		}

		@Override
		public void completed() {
			complete = true;
		}

		@Override
		public void failed() {
			// Same effect as aborted, with a different message.
			complete = true;
			error = true;
			showError("Server error\nUpload failed!", path, delete, null);
		}

		@Override
		public void started() {
		}

		@Override
		public void transferred(int transferred) {
			total += transferred;
			// Example: 3,000,000 of 12,000,000 bytes gives 25 percent, and a notification is
			// posted only when that value exceeds the last one shown.
			int percent = (int) ((((float) total) / totalSize) * 100f);
			if (percent > last) {
				last = percent;
				showUpload(percent, currentFileName, current, uploadFiles.size());
			}
		}

	}
}
