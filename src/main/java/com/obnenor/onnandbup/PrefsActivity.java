/*
 * Settings screen built from R.xml.prefs, in which every registered preference routes to the
 * single onPreferenceClick, which dispatches on the preference key ignoring case. Choices are
 * saved through the default SharedPreferences or the Keys and AutoBackup helpers. The bug-report
 * entries compose an email with device, tool-version and log details. The maintenance entries
 * install or delete root-owned files under /system. init sets the starting enabled state of the
 * install/remove pairs from what is on disk, and the click handlers then flip those states after
 * each change.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obnenor.onnandbup.async.DownlaodAndInstallAsync;
import com.obnenor.onnandbup.async.VersionCheckAsync;
import com.obnenor.onnandbup.dialog.BackupRetentionDialog;
import com.obnenor.onnandbup.dialog.LogDialog;
import com.obnenor.onnandbup.ext.Helper;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.ext.keys.AutoBackup;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);

		// findPreference returns null for a key that is not in R.xml.prefs, so each key listed
		// here must exist there or onCreate throws NullPointerException.
		findPreference("aauthor").setOnPreferenceClickListener(this);
		findPreference("sauthor").setOnPreferenceClickListener(this);
		findPreference("bug").setOnPreferenceClickListener(this);
		findPreference("rm_patch").setOnPreferenceClickListener(this);
		findPreference("install_mky").setOnPreferenceClickListener(this);
		findPreference("bug_app").setOnPreferenceClickListener(this);
		findPreference("bug_boot").setOnPreferenceClickListener(this);
		findPreference("rm_mky").setOnPreferenceClickListener(this);
		findPreference("install_onandroid").setOnPreferenceClickListener(this);
		findPreference("support").setOnPreferenceClickListener(this);
		findPreference("select_shell").setOnPreferenceClickListener(this);
		findPreference("default_settings").setOnPreferenceClickListener(this);
		findPreference("community").setOnPreferenceClickListener(this);
		findPreference("busybox_ver").setOnPreferenceClickListener(this);
		findPreference("backup_retention").setOnPreferenceClickListener(this);
		findPreference("wakelock").setOnPreferenceClickListener(this);
		findPreference("zip_loc").setOnPreferenceClickListener(this);
		// Reports RESULT_OK to the activity that started this one for a result, regardless of what
		// the user changes.
		setResult(RESULT_OK);

		init();

	}

	/**
	 * The patch can only be removed if its file exists. install_mky is disabled when RootTools
	 * finds mkyaffs2image, and rm_mky is disabled otherwise.
	 */
	private void init() {
		if (!new File("/system/partlayout4nandroid").exists())
			findPreference("rm_patch").setEnabled(false);

		if (RootTools.checkUtil("mkyaffs2image"))
			findPreference("install_mky").setEnabled(false);
		else
			findPreference("rm_mky").setEnabled(false);

	}

	@Override
	public boolean onPreferenceClick(Preference p) {

		// Each branch handles one key, and unknown keys fall through. The method returns true in
		// every case, so the click counts as handled.
		if (p.getKey().equalsIgnoreCase("aauthor")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://forum.example/member.php?u=1001"));
			startActivity(browserIntent);
		} else if (p.getKey().equalsIgnoreCase("zip_loc")) {
			// Index 0 is the manual-entry option and the rest are candidate paths, in the same
			// order as the dialog items. The clicked index therefore maps straight back into this
			// list, so which == 1 gives "/sdcard".
			List<String> list = new ArrayList<String>();
			File fls[] = new File("/mnt/").listFiles();
			list.add("Enter Path Manually");
			list.add("/sdcard");
			list.add("/external_sd");
			list.add("/data/media");
			// listFiles returns null when a directory is missing or unreadable, so that scan is
			// skipped instead of failing. Found entries are appended after the fixed paths.
			if (fls != null)
				for (File f : fls)
					list.add(f.getAbsolutePath());

			fls = new File("/storage/").listFiles();
			if (fls != null)
				for (File f : fls)
					list.add(f.getAbsolutePath());

			new AlertDialog.Builder(this)
					.setTitle("Zip Temp Location")
					.setItems(list.toArray(new String[list.size()]),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Picking the first item opens a free-text dialog instead of
									// storing its label as a path.
									if (which == 0)
										showEnterPathDialog();
									else {
										String s =list.get(which);
										Keys.setTempZipLocation(
												PrefsActivity.this, s);

									}

								}
							}).show();
		} else if (p.getKey().equalsIgnoreCase("backup_retention")) {
			new BackupRetentionDialog(this).show();
		} else if (p.getKey().equalsIgnoreCase("sauthor")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://forum.example/member.php?u=1002"));
			startActivity(browserIntent);
		} else if (p.getKey().equalsIgnoreCase("community")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("https://community.example/communities/1"));
			startActivity(browserIntent);
		} else if (p.getKey().equalsIgnoreCase("support")) {
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("http://forum.example/showthread.php?p=1#post1"));
			startActivity(browserIntent);
		} else if (p.getKey().equalsIgnoreCase("default_settings")) {
			startActivity(new Intent(this, DeafultSettingsActivity.class));
		} else if (p.getKey().equalsIgnoreCase("wakelock")) {
			boolean b = AutoBackup.getAllowWakelock(this);
			// Preselects row 0 when wakelocks are currently allowed and row 1 otherwise, matching
			// the order of ch below.
			int selected = 0;
			if (!b)
				selected = 1;

			CharSequence ch[] = { "Allow Wakelock", "Disallow Wakelock" };
			new AlertDialog.Builder(this)
					.setTitle(R.string.allow_wakelock)
					.setSingleChoiceItems(ch, selected,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The row index maps to the boolean that gets stored. The
									// dialog closes right after a pick, so one tap both saves and
									// dismisses.
									switch (which) {
									case 0:
										AutoBackup.setAllowWakelock(
												PrefsActivity.this, true);
										break;
									case 1:
										AutoBackup.setAllowWakelock(
												PrefsActivity.this, false);
										break;
									}
									dialog.dismiss();
								}
							}).show();

		} else if (p.getKey().equalsIgnoreCase("busybox_ver")) {
			// The stored int is the row index in ch, defaulting to 0, the app's own busybox.
			// Reordering ch would change what already-saved values mean.
			int selected = PreferenceManager
					.getDefaultSharedPreferences(PrefsActivity.this).getInt(
							"KEY_ONANDROUD_BUSYBOX_TYPE", 0);
			CharSequence ch[] = { "User busybox from app.",
					"Use busybox provide by system." };

			new AlertDialog.Builder(this)
					.setTitle("Select Busybox Type")
					.setSingleChoiceItems(ch, selected,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// commit writes synchronously, before the dialog is dismissed.
									SharedPreferences.Editor e = PreferenceManager
											.getDefaultSharedPreferences(
													PrefsActivity.this).edit();
									e.putInt("KEY_ONANDROUD_BUSYBOX_TYPE",
											which);
									e.commit();
									dialog.dismiss();
								}
							}).show();

		} else if (p.getKey().equalsIgnoreCase("select_shell")) {
			// Same scheme as the busybox choice: USE_SHELL stores the row index, 0 for ash and 1
			// for the default shell, with 0 as the default.
			int selected = PreferenceManager
					.getDefaultSharedPreferences(PrefsActivity.this)
					.getInt("USE_SHELL", 0);
			CharSequence ch[] = { "ash Shell", "Default Shell" };

			new AlertDialog.Builder(this)
					.setTitle("Select Shell")
					.setSingleChoiceItems(ch, selected,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									SharedPreferences.Editor e = PreferenceManager
											.getDefaultSharedPreferences(
													PrefsActivity.this).edit();
									e.putInt("USE_SHELL", which);
									e.commit();
									dialog.dismiss();
								}
							}).show();

		} else if (p.getKey().equalsIgnoreCase("bug")) {
			// The user's text in this EditText is read only when OK is pressed. It is then
			// combined with tool versions, device details and the script log into one email body.
			final EditText txt = new EditText(this);
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.title_script_bug);
			b.setMessage(R.string.msg_state_problem);
			b.setView(txt);

			b.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("plain/text");
							String[] email = { "script-support@mail.example" };
							intent.putExtra(Intent.EXTRA_EMAIL, email);
							intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
									.getString(R.string.app_name));
							String s = "onandroid script version: "
									+ VersionCheckAsync.getVersion() + "\n";
							String s1 = "BusyBox version: "
									+ Helper.getBusyBoxVersion(PrefsActivity.this)
									+ "\n";
							String s2 = "SuperUser version: "
									+ Helper.getSuVersion(PrefsActivity.this)
									+ "\n";
							String s3 = "Android version: "
									+ Build.VERSION.CODENAME + " "
									+ Build.VERSION.RELEASE;
							String s4 = "\nDevice: " + Build.DEVICE + " "
									+ Build.BRAND + " " + Build.MANUFACTURER
									+ " " + Build.MODEL;
							String s5 = "\nProblem: " + txt.getText();

							String s6 = "\nContents of onandroid.log\n"
									+ LogDialog.readLog();
							// The body is s through s6 in order. s3 has no trailing newline, so s4
							// starts with one to put the device on its own line. The chooser lets
							// the user pick the sending app.
							intent.putExtra(Intent.EXTRA_TEXT, s + s1 + s2 + s3
									+ s4 + s5 + s6);
							startActivity(Intent
									.createChooser(intent, "Send Chooser"));

						}
					});
			b.setNegativeButton(R.string.button_close, null);
			b.show();
		} else if (p.getKey().equalsIgnoreCase("bug_app")) {
			final EditText txt = new EditText(this);
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.title_app_bug);
			b.setMessage(R.string.msg_state_problem);
			b.setView(txt);

			b.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("plain/text");
							String[] email = { "app-support@mail.example" };
							intent.putExtra(Intent.EXTRA_EMAIL, email);
							intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
									.getString(R.string.app_name));

							// Collects the app bug report in one builder. The private nandroid.log
							// is appended line by line only when that file exists.
							StringBuilder sb = new StringBuilder();
							sb.append("App version: "
									+ PrefsActivity.this
											.getString(R.string.version));
							sb.append("Android version: "
									+ Build.VERSION.CODENAME + " "
									+ Build.VERSION.RELEASE);
							sb.append("\nBusyBox version: "
									+ Helper.getBusyBoxVersion(PrefsActivity.this)
									+ "\n");
							sb.append("SuperUser version: "
									+ Helper.getSuVersion(PrefsActivity.this)
									+ "\n");
							sb.append("Script version: "
									+ VersionCheckAsync.getVersion() + "\n");
							sb.append("Device: " + Build.DEVICE + " "
									+ Build.BRAND + " " + Build.MANUFACTURER
									+ " " + Build.MODEL);
							sb.append("\nProblem: " + txt.getText());
							// getFilesDir is the directory openFileInput reads from, so this
							// exists check guards the read below.
							File f = new File(getFilesDir(), "nandroid.log");
							if (f.exists()) {
								sb.append("\nLast completed backup:\n"
										+ LogDialog.readLog());
								// A read failure is only printed. The email still goes out with
								// whatever lines were appended before the failure.
								try {
									BufferedReader br = new BufferedReader(
											new InputStreamReader(
													openFileInput("nandroid.log")));
									String s;
									while ((s = br.readLine()) != null)
										sb.append(s + "\n");
									br.close();

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
							startActivity(Intent
									.createChooser(intent, "Send Chooser"));

						}
					});
			b.setNegativeButton(R.string.button_close, null);
			b.show();
		} else if (p.getKey().equalsIgnoreCase("bug_boot")) {
			// Partition report: like the script report, but with free-form comments and the text
			// from Helper.readPart appended under a /proc/partitions heading.
			final EditText txt = new EditText(this);
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.title_boot);
			b.setMessage(R.string.msg_comments);
			b.setView(txt);
			b.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("plain/text");
							String[] email = { "script-support@mail.example" };
							intent.putExtra(Intent.EXTRA_EMAIL, email);
							intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
									.getString(R.string.app_name));
							String s = "Android version: "
									+ Build.VERSION.CODENAME + " "
									+ Build.VERSION.RELEASE;
							String s1 = "BusyBox version: "
									+ Helper.getBusyBoxVersion(PrefsActivity.this)
									+ "\n";
							String s2 = "SuperUser version: "
									+ Helper.getSuVersion(PrefsActivity.this)
									+ "\n";
							String s3 = "\nonandroid script version: "
									+ VersionCheckAsync.getVersion() + "\n";
							String s4 = "Device: " + Build.DEVICE + " "
									+ Build.BRAND + " " + Build.MANUFACTURER
									+ " " + Build.MODEL;
							String s5 = "\nComments: " + txt.getText();
							String s6 = "\nContents of: /proc/partitions\n"
									+ Helper.readPart();
							intent.putExtra(Intent.EXTRA_TEXT, s + s1 + s2 + s3
									+ s4 + s5 + s6);
							startActivity(Intent
									.createChooser(intent, "Send Chooser"));

						}
					});
			b.setNegativeButton(R.string.button_close, null);
			b.show();
		} else if (p.getKey().equalsIgnoreCase("rm_onandroid")) {
			// Removes only when RootTools reports the binary present, then disables this entry
			// because nothing is left to remove.
			if (RootTools.checkUtil("onandroid")) {
				remove("/system/bin/onandroid");
				Toast.makeText(this, R.string.onandroid_removed,
						Toast.LENGTH_SHORT).show();
				p.setEnabled(false);
			} else {
				Toast.makeText(this, "onandroid is not installed!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (p.getKey().equalsIgnoreCase("rm_patch")) {
			// Checks the same marker file as init. Once the file is removed, this entry stays
			// disabled until the activity is recreated.
			if (new File("/system/partlayout4nandroid").exists()) {
				remove("/system/partlayout4nandroid");
				Toast.makeText(this, R.string.patch_removed,
						Toast.LENGTH_SHORT).show();
				p.setEnabled(false);
			} else {
				Toast.makeText(this, "No patch applied", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (p.getKey().equalsIgnoreCase("install_mky")) {
			// After installing, this entry disables itself and enables rm_mky, mirroring the state
			// init sets up.
			if (!RootTools.checkUtil("mkyaffs2image")) {
				Helper.flashyaff(this);
				Toast.makeText(this, R.string.mky_installed, Toast.LENGTH_LONG)
						.show();
				p.setEnabled(false);
				findPreference("rm_mky").setEnabled(true);
			} else {
				Toast.makeText(this, "mkyaffs2image already installed!",
						Toast.LENGTH_LONG).show();
			}
		} else if (p.getKey().equalsIgnoreCase("rm_mky")) {
			// Mirror of install_mky. When the binary is not found, the click does nothing visible.
			if (RootTools.checkUtil("mkyaffs2image")) {
				remove("/system/bin/mkyaffs2image");
				Toast.makeText(this, R.string.mky_removed, Toast.LENGTH_LONG)
						.show();
				p.setEnabled(false);
				findPreference("install_mky").setEnabled(true);
			}
		} else if (p.getKey().equalsIgnoreCase("install_onandroid")) {

			// The download and install run in the async task. onInstall ignores its latest flag,
			// and only a cancel is reported to the user.
			new DownlaodAndInstallAsync(this, new DownlaodAndInstallAsync.InstallListener() {

				@Override
				public void onInstall(boolean latest) {

				}

				@Override
				public void onCancel() {
					Toast.makeText(PrefsActivity.this,
							"onandroid script was not installed!",
							Toast.LENGTH_LONG).show();
				}
			}).execute();
		}
		return true;
	}

	/**
	 * Deletes a path as root. It remounts /system read-write, runs rm through a root shell, then
	 * remounts /system read-only. A failure of the command is only printed, and the read-only
	 * remount still runs because the exception is caught first.
	 */
	private void remove(String s) {

		RootTools.remount("/system", "RW");
		final CommandCapture command = new CommandCapture(0, "rm " + s);
		try {
			// Waiting for rm to finish keeps the read-only remount from starting while the delete
			// is still running.
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		RootTools.remount("/system", "RO");
	}

	/**
	 * Free-text fallback for the zip temp location. The entry is stored exactly as typed.
	 */
	private void showEnterPathDialog() {

		final EditText txt = new EditText(this);

		new AlertDialog.Builder(this).setMessage("Enter Zip temp location.").setView(txt)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = txt.getText().toString();
						// Only an empty string is rejected. Whitespace or a path that does not
						// exist is saved as-is.
						if (s.length() == 0) {
							Toast.makeText(PrefsActivity.this,
									"Path cannot be blank!", Toast.LENGTH_LONG)
									.show();
						} else {
							Keys.setTempZipLocation(PrefsActivity.this, s);
						}

					}
				}).setNegativeButton(R.string.button_cancel, null).show();

	}
}
