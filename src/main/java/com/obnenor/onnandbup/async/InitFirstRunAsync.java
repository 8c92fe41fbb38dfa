/*
 * Performs one-time device setup after checking for root access and busybox. It installs the
 * onandroid script, a partition layout patch or device name for this device, and a bundled busybox
 * binary, then records which shell BackupAsync should use. Every preference change goes through
 * one shared editor that onPostExecute commits at the end. Step failures are kept as stack traces
 * in errorLog rather than stopping the run. onPostExecute then makes exactly one listener call: no
 * su, no busybox, install error, or success.
 */
package com.obnenor.onnandbup.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnenor.onnandbup.ext.PatchItem;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class InitFirstRunAsync extends AsyncTask<Void, String, Boolean> {
	private static final String version_url = "https://scripts.example/OnlineNandroid/master/version";
	private Context context;
	private ProgressDialog progressDialog;
	private FirstRunListener listener;
	private StringBuilder errorLog;
	/**
	 * Shared by every step; nothing is saved until onPostExecute commits, so a cancelled task,
	 * which skips onPostExecute, saves nothing.
	 */
	private SharedPreferences.Editor prefEditor;
	/**
	 * Both start true and are overwritten in doInBackground; onPostExecute reads them to choose
	 * the callback.
	 */
	private boolean hasBusybox = true;
	private boolean hasSU = true;

	public InitFirstRunAsync(Context context, FirstRunListener listener) {
		this.context = context;
		this.listener = listener;
		errorLog = new StringBuilder();
		prefEditor = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		 // Asks for root access, which is why onPreExecute shows the superuser waiting message.
		 hasSU = RootTools.isAccessGiven();
		 hasBusybox = RootTools.isBusyboxAvailable();
		// Without both root and busybox, no install step runs and the shell preference is left as
		// it was; doInBackground still returns true.
		if (hasSU && hasBusybox) {
			// Uses the shared static installer, whose boolean result and failures are not added to
			// errorLog here.
			DownlaodAndInstallAsync.installOnandroid(context);
			installPatch();
			installBusybox();
			// Storing USE_SH when ash is missing makes BackupAsync run the script path directly.
			if (RootTools.checkUtil("ash")) {
				Log.d("zzz", "has ash");
				prefEditor.putInt(BackupAsync.KEY_SHELL, BackupAsync.USE_ASH);
			} else
				prefEditor.putInt(BackupAsync.KEY_SHELL, BackupAsync.USE_SH);

		}
			return true;
		}

	/**
	 * Copies the busybox asset into app files in 1024-byte chunks, then makes it executable
	 * through a new root shell; any exception is added to errorLog.
	 */
	private void installBusybox() {

		try {
			InputStream input = new BufferedInputStream(context.getAssets()
					.open("busybox"));
			OutputStream output = new BufferedOutputStream(
					context.openFileOutput("busybox", Context.MODE_WORLD_READABLE));

			byte data[] = new byte[1024];
			long total = 0;
			int count = 0;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			
			Command c = new Command(0, "chmod 0755 /data/data/com.obnenor.onnandbup/files/busybox"){
				
				@Override
				public void output(int arg0, String arg1) {
					
				}
			};
			RootTools.runShellCommand(Shell.startRootShell(), c);

		} catch (Exception e) {
			copyError(e);
		}
	}

	private void installPatch() {
		// Without /dev/mtd/mtd1 the device's layout patch is downloaded and installed into
		// /system; with it, only the device's name is looked up in the MTD list.
		if (!new File("/dev/mtd/mtd1").exists()) {

			publishProgress("Identifing Device...");
			List<PatchItem> data = listPatches();
			String device = Build.DEVICE;

			if (data != null)
				for (Iterator<PatchItem> iterator = data.iterator(); iterator
						.hasNext();) {
					PatchItem itm = iterator.next();
					// Compares Build.DEVICE case-insensitively with each entry's code. The break
					// makes the first match win, and no match leaves both the patch and the stored
					// name untouched.
					if (itm.code.equalsIgnoreCase(device)) {
						publishProgress("Installing device patch...");
						if (downloadPatch(itm)) {
							
							File in = new File(context.getFilesDir(),
									"partlayout4nandroid");

							RootTools.copyFile(in.getAbsolutePath(), "/system/partlayout4nandroid", true, false);
							// /system goes read-write for the chmod and back to read-only
							// afterwards, even when chmod throws, because that exception is caught
							// before the read-only remount.
							RootTools
									.remount("/system", "RW");
							
							try
							{
								RootTools.getShell(true)
									.add(new CommandCapture(
											0,
											"chmod 0755 /system/partlayout4nandroid"))
									.waitForFinish();

								// Stored only when the chmod finished without an exception.
								prefEditor.putString("KEY_PATHC_DEVICE_NAME",
										itm.name);
							} catch (Exception e)
							{
								e.printStackTrace();
								copyError(e);
							}
							
							RootTools.remount("/system", "RO");
						}
						break;
					}
				}

		} else {
			List<PatchItem> data = listMTD();
			if (data != null)
				for (Iterator<PatchItem> iterator = data.iterator(); iterator
						.hasNext();) {
					PatchItem itm = iterator.next();
					if (itm.code.equalsIgnoreCase(Build.DEVICE)) {
						prefEditor.putString("KEY_PATHC_DEVICE_NAME",
								itm.name);
						break;
					}
				}
		}
	}

	/**
	 * Lines with no space are skipped. For the rest, the first token after tabs become spaces is
	 * trimmed, and it goes to PatchItem with the text from the first space onward. For example,
	 * "abc Board One" gives "abc" and " Board One", while "abc\tBoard" is skipped.
	 */
	private List<PatchItem> listMTD() {
		List<PatchItem> data = new ArrayList<PatchItem>();
		try {

			Thread.sleep(500);

			URL url = new URL(
					"https://scripts.example/OnlineNandroid/master/part_layouts/mtd_devices");
			URLConnection connection = url.openConnection();
			connection.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					url.openStream()));

			String line;
			while ((line = br.readLine()) != null) {
				if (line.indexOf(' ') == -1)
					continue;
				String ss[] = line.replace("\t", " ").split(" ");
				data.add(new PatchItem(line.substring(line.indexOf(' ')), ss[0]
						.trim()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			copyError(e);
			// Null makes installPatch skip matching altogether.
			return null;
		}

		return data;
	}

	/**
	 * The file name is the base plus the item's code, so code "abc" fetches the name ending
	 * ".abc". It is written straight over partlayout4nandroid in app files.
	 */
	private boolean downloadPatch(PatchItem itm) {
		try {
			String base_url = "https://scripts.example/OnlineNandroid/master/part_layouts/raw/partlayout4nandroid.";
			URL url = new URL(base_url + itm.code);
			URLConnection connection = url.openConnection();
			connection.connect();

			connection.getContentLength();

			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = context.openFileOutput("partlayout4nandroid",
					Context.MODE_WORLD_READABLE);

			byte data[] = new byte[1024];
			long total = 0;
			int count = 0;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			copyError(e);
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Same parsing and null-on-failure rules as listMTD, applied to the codenames list.
	 */
	private List<PatchItem> listPatches() {
		List<PatchItem> data = new ArrayList<PatchItem>();
		try {

			Thread.sleep(500);

			URL url = new URL(
					"https://scripts.example/OnlineNandroid/master/part_layouts/codenames");
			URLConnection connection = url.openConnection();
			connection.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(
					url.openStream()));

			String line;
			while ((line = br.readLine()) != null) {
				if (line.indexOf(' ') == -1)
					continue;
				String ss[] = line.replace("\t", " ").split(" ");
				data.add(new PatchItem(line.substring(line.indexOf(' ')), ss[0]
						.trim()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			copyError(e);
			return null;
		}

		return data;
	}

	/**
	 * Like the static installer, but it writes through the shared editor, also stores the local
	 * time of the check, and adds shell failures to errorLog.
	 */
	private void installOnandroid() {
		publishProgress("Installing Onandroid Script...");
		String version = getVersion();
		if (version != null) {
			if (downloadOnandroid()) {
				// if update is successful
				try {
					RootTools.getShell(true).add(new CommandCapture(0, "chmod 0755 /data/data/com.obnenor.onnandbup/files/onandroid","busybox dos2unix /data/data/com.obnenor.onnandbup/files/onandroid"))
							.waitForFinish();
					prefEditor.putString("key_script_version", version);
					prefEditor.putString("KEY_LAST_CHECK_OF_BK_SCRIPT",
							new Date().toLocaleString());
				} catch (Exception e) {
					e.printStackTrace();
					copyError(e);
				}
			}
		}
	}

	private boolean downloadOnandroid() {
		try {
			URL url = new URL(
					"https://scripts.example/OnlineNandroid/master/onandroid");
			URLConnection connection = url.openConnection();
			connection.connect();
			InputStream input = new BufferedInputStream(url.openStream());
			// written beside the script and put in its place once whole
			OutputStream output = context.openFileOutput("onandroid.part",
					Context.MODE_WORLD_READABLE);

			byte data[] = new byte[1024];
			long total = 0;
			int count = 0;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			new File(context.getFilesDir(), "onandroid.part").renameTo(new File(context.getFilesDir(), "onandroid"));
		} catch (Exception e) {
			copyError(e);
			return false;
		}
		return true;
	}

	private void copyError(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		errorLog.append(sw.toString() + "\n");
	}

	/**
	 * Returns the first line of the version file, or null when the fetch fails, with the failure
	 * added to errorLog.
	 */
	private String getVersion() {
		String version = null;
		try {
			URL url = new URL(version_url);
			URLConnection connection = url.openConnection();
			connection.connect();

			BufferedReader buf = new BufferedReader(new InputStreamReader(
					url.openStream()));
			version = buf.readLine();

			buf.close();

		} catch (Exception e) {
			copyError(e);
		}
		return version;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		progressDialog.setMessage(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Commits before any callback, so stored choices are saved even when a failure is
		// reported.
		prefEditor.commit();
		try {
			progressDialog.dismiss();
		} catch (Exception e) {

		}
		// Checks su before busybox. doInBackground always returns true, so success versus install
		// error depends only on whether errorLog has text.
		if (!hasSU)
			listener.hasNoSU();
		else if (!hasBusybox)
			listener.hasNoBusyBox();
		else if (result) {
			if (errorLog.toString().length() > 0) {
				listener.installError(errorLog.toString());
			} else
				listener.installSuccess();
		}
	}

	@Override
	protected void onPreExecute() {
		// Built here on the UI thread so it exists before doInBackground publishes progress
		// messages into it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Waiting for superuser permission...");
		progressDialog.show();
	}

	public static interface FirstRunListener {
		public void installSuccess();

		public void installError(String error);

		public void hasNoBusyBox();

		public void hasNoSU();
	}
}
