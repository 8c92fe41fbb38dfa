/*
 * Routes the main screen: every row id in rows and every navigation position opens its own screen,
 * dialog or background task, and the activity itself takes the callbacks of those tasks. onCreate
 * reads a preference flag, and while it is still true it starts the first-run task with this
 * activity as both context and listener. That task then reports back through installSuccess,
 * installError, hasNoBusyBox or hasNoSU, and each of the three failures ends in the same error
 * dialog. onResume rebuilds the schedule line each time the screen returns to the front.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.onnandbup.adapter.MainListNavigationAdapter;
import com.obnenor.onnandbup.async.DownlaodAndInstallAsync;
import com.obnenor.onnandbup.async.InitFirstRunAsync;
import com.obnenor.onnandbup.async.PatchCheckAsync;
import com.obnenor.onnandbup.async.VersionCheckAsync;
import com.obnenor.onnandbup.dialog.ChangeLogDialog;
import com.obnenor.onnandbup.dialog.DefaultSettingsDialog;
import com.obnenor.onnandbup.dialog.LogDialog;
import com.obnenor.onnandbup.dialog.QuickBackupSettingsDialog;
import com.obnenor.onnandbup.dialog.TaskerInfoDialog;
import com.obnenor.onnandbup.ext.keys.AutoBackup;

/**
 * The main screen: a row for each backup job and the navigation list. Until the default settings
 * are saved once, it runs the first-run set-up and then asks for them.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, InitFirstRunAsync.FirstRunListener, DownlaodAndInstallAsync.InstallListener {

	/**
	 * Ids of the clickable rows. onCreate gives each one this activity as its listener, and
	 * onClick tells them apart by id, so a row added here also needs a case in onClick or its
	 * clicks do nothing.
	 */
	private static final int[] rows = { R.id.quick_backup, R.id.custom_backup, R.id.schedule_backup,
			R.id.upload_backups, R.id.backup_log, R.id.onandroid_log, R.id.version_check };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// If an id in rows is missing from activity_main, findViewById returns null and this line
		// throws a NullPointerException.
		for (int id : rows)
			findViewById(id).setOnClickListener(this);
		ListView nav = (ListView) findViewById(R.id.nav);
		// The font is loaded from assets on every create and handed to the adapter, which draws
		// the navigation rows.
		nav.setAdapter(new MainListNavigationAdapter(Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf")));
		nav.setOnItemClickListener(this);
		// The default is true, so an install where the key was never written runs the set-up task
		// on every create until false is stored.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("KEY_INIT_DEFAULT_SETTINGS8", true))
			new InitFirstRunAsync(this, this).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.schedule_text)).setText("Last: " + AutoBackup.getLastScheduledBackupString(this)
				+ "  Next: " + AutoBackup.getNextScheduledBackupString(this));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quick_backup:
			new QuickBackupSettingsDialog(this).show();
			break;
		case R.id.custom_backup:
			startActivity(new Intent(this, CustomBackupActivity.class));
			break;
		case R.id.schedule_backup:
			startActivity(new Intent(this, ScheduleBackupActivity.class));
			break;
		case R.id.upload_backups:
			startActivity(new Intent(this, UploadBackupManageActivity.class));
			break;
		case R.id.backup_log:
			// The extra tells LogViewActivity which log to show. The script's own log opens here
			// as a dialog instead, in the onandroid_log case.
			startActivity(new Intent(this, LogViewActivity.class).putExtra("type", LogViewActivity.APP_BACKUP_LOG));
			break;
		case R.id.onandroid_log:
			new LogDialog(this).show();
			break;
		case R.id.version_check:
			// This activity is passed as both constructor arguments, as it is for the first-run
			// task.
			new VersionCheckAsync(this, this).execute();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions are matched against the adapter's constants, and a position that matches none
		// of them does nothing.
		switch (position) {
		case MainListNavigationAdapter.settings:
			startActivity(new Intent(this, PrefsActivity.class));
			break;
		case MainListNavigationAdapter.change_log:
			new ChangeLogDialog(this).show();
			break;
		case MainListNavigationAdapter.patch:
			new PatchCheckAsync(this).execute();
			break;
		case MainListNavigationAdapter.nand_man:
			// This opens a store search through an implicit view intent. If nothing on the device
			// handles that URI, startActivity throws ActivityNotFoundException.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.example.bkrestore")));
			break;
		case MainListNavigationAdapter.tasker:
			new TaskerInfoDialog(this).show();
			break;
		}
	}

	@Override
	public void installSuccess() {
		// After a successful first run the user is taken straight to the default-settings dialog.
		new DefaultSettingsDialog(this, false).show();
	}

	@Override
	public void installError(String error) {
		// Set-up errors arrive as one string, which is added below a fixed heading.
		showError("The following errors occured while setting up the app:\n\n" + error);
	}

	@Override
	public void hasNoBusyBox() {
		showError("Busybox was not found. Please install busybox and start the app again.");
	}

	@Override
	public void hasNoSU() {
		showError("Root access was not given. This app needs a rooted phone.");
	}

	/**
	 * All three failure callbacks share this dialog. The close button has no listener, so pressing
	 * it only dismisses the dialog.
	 */
	private void showError(String msg) {
		new AlertDialog.Builder(this).setTitle("Error").setMessage(msg).setPositiveButton(R.string.button_close, null).show();
	}

	@Override
	public void onInstall(boolean success) {
	}

	@Override
	public void onCancel() {
	}
}
