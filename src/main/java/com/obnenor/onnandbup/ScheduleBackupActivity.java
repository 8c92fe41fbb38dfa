/*
 * Lets the user edit the stored automatic backup schedule, then either save it as a repeating
 * alarm or remove it. initSettings copies every stored AutoBackup setting into fields and widgets.
 * After that, the dialogs opened from onClick change only the fields (day, time, partitions, type,
 * mode, path, name type) and their labels, and updateExtraPanels shows the sections the current
 * choices need. Confirming Save runs basic validation; save then writes the fields and checkbox
 * states back through AutoBackup, arms an AlarmManager alarm that starts AutoBackupService, and
 * closes the screen. clear cancels that same alarm.
 */
package com.obnenor.onnandbup;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.onnandbup.adapter.BackupModeListAdapter;
import com.obnenor.onnandbup.dialog.BackupPeriodDialog;
import com.obnenor.onnandbup.dialog.PartitionChooserDialog;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.ext.StringPair;
import com.obnenor.onnandbup.ext.keys.AutoBackup;
import com.obnenor.onnandbup.service.AutoBackupService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ScheduleBackupActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Day selection, hour and minute of the pending schedule. They are seeded from storage,
	 * changed only by the period dialog, and written back in save.
	 */
	private int day;
	private int time_hour;
	private int time_min;
	/**
	 * Chosen partitions. Null means none are chosen, and showPartsDialog only ever replaces it
	 * with a non-empty list. Save is refused when backup_mode is 1 and this is null.
	 */
	protected List<StringPair> pts;
	/**
	 * Index picked in showTypeDialog: 0 is TWRP, which shows the twrp_settings panel, and 1 is
	 * Clockworkmod.
	 */
	protected int backup_type;
	/**
	 * Value 1 shows the partition row and requires pts on save; the displayed names come from a
	 * BackupModeListAdapter.
	 */
	protected int backup_mode;
	protected String save_path;
	/**
	 * Value 0 shows the custom name field and requires a non-empty name on save, 3 shows the build
	 * id row, and other values show neither.
	 */
	protected  int backup_name_type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_backup);

		// Fonts are applied to the layout set just above, before the stored values are filled in.
		setFont();
		initOnClick();
		// initSettings must run before update, because update renders the day and time fields that
		// initSettings loads.
		initSettings();
		update();
		// radioGroup1 is always hidden. The next line shows Build.DISPLAY with spaces turned into
		// underscores, for example "AB 12" becomes "AB_12".
		findViewById(R.id.radioGroup1).setVisibility(View.GONE);
		((TextView)findViewById(R.id.build_id_text)).setText(Build.DISPLAY.replace(' ', '_'));
	}

	/**
	 * Renders the day and time labels from the fields; it is called at start and after each period
	 * choice.
	 */
	private void update() {
		((TextView)findViewById(R.id.days)).setText(AutoBackup.getStringRepOfDays(day));
		((TextView) findViewById(R.id.time)).setText(AutoBackup.getStringRepOfTime(this,time_hour, time_min));

	}

	/**
	 * Defers to the base class without inflating a menu resource.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Routes taps on each setting row to onClick; the yaffs_over and exclude rows toggle their
	 * checkboxes, so the whole row is tappable.
	 */
	private void initOnClick()
	{
		findViewById(R.id.backup_period).setOnClickListener(this);
		findViewById(R.id.backup_name).setOnClickListener(this);
		findViewById(R.id.backup_mode).setOnClickListener(this);
		findViewById(R.id.backup_type).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.yaffs_over).setOnClickListener(this);
		findViewById(R.id.exclude_dalvik).setOnClickListener(this);
		findViewById(R.id.exclude_gm).setOnClickListener(this);
		findViewById(R.id.exclude_gm).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.clear).setOnClickListener(this);
		findViewById(R.id.upload).setOnClickListener(this);
	}
	/**
	 * Spinner position of the chosen upload service. The listener set in initSettings keeps it
	 * current, and save reads it to look up the service type and id.
	 */
	protected  int selectedUpload=0;
	/**
	 * Loads every stored setting once into fields and widgets; nothing is written back until save.
	 */
	private void initSettings()
	{
		this.day = AutoBackup.getBackupDays(this);
		this.time_hour = AutoBackup.getTimeHour(this);
		this.time_min = AutoBackup.getTimeMinute(this);
		this.pts = AutoBackup.getPartitions(this);
		this.backup_mode = AutoBackup.getBackupMode(this);
		this.backup_type = AutoBackup.getBackupType(this);
		this.save_path = AutoBackup.getBackupSaveLocation(this);
		this.backup_name_type =AutoBackup.getBackupNameType(this);
		((TextView)findViewById(R.id.TextView03)).setText(save_path);
		((TextView)findViewById(R.id.TextView01)).setText(new BackupModeListAdapter(0,this).names[backup_mode]);
		((TextView)findViewById(R.id.device)).setText(Keys.BackupType.getStringName(backup_type));
		((TextView)findViewById(R.id.TextView05)).setText(Keys.BackupNameType.getStringName(backup_name_type));
		
		((CheckBox)findViewById(R.id.md5)).setChecked(AutoBackup.dissableMD5(this));
		((CheckBox)findViewById(R.id.compress)).setChecked(AutoBackup.useCompression(this));
		((CheckBox)findViewById(R.id.checkBox1)).setChecked(AutoBackup.yaffsOverride(this));
		((EditText)findViewById(R.id.editText1)).setText(AutoBackup.getCustomName(this));
		((CheckBox)findViewById(R.id.dk)).setChecked(AutoBackup.getExcludeDavlikCache(this));
		((CheckBox)findViewById(R.id.gm)).setChecked(AutoBackup.getExcludeGoogleMusic(this));
		((CheckBox)findViewById(R.id.bk_if_chrg)).setChecked(AutoBackup.getBackupOnlyWhenCharging(this));
		((CheckBox)findViewById(R.id.checkBox2)).setChecked(AutoBackup.getUseTimeDateInName(this));
		((CheckBox)findViewById(R.id.checkBox3)).setChecked(AutoBackup.getZipBackupForUpload(this));
		((CheckBox)findViewById(R.id.checkBox4)).setChecked(AutoBackup.getNeedsChargingForUpload(this));
		
		// Joins names with ", ": for [a, b, c] the loop appends "a, " and "b, ", then the last
		// name gives "a, b, c".
		if(pts!=null)
		{
			StringBuilder sb = new StringBuilder();
			for(int i=0; i < pts.size()-1;i++)
			{
				StringPair p = pts.get(i);
				sb.append(p.name+", ");
			}
			sb.append(pts.get(pts.size()-1).name);
			((EditText)findViewById(R.id.EditText01)).setText(sb.toString());
		}
		// With no schedule stored there is nothing to remove, so the clear button and its
		// separator are hidden.
		if(!AutoBackup.hasBackupSet(this))
		{
			findViewById(R.id.clear).setVisibility(View.GONE);
			findViewById(R.id.view2).setVisibility(View.GONE);
		}
		this.adp = new CustomBackupActivity.UploadServiceSpinnerAdapter(this);
		((Spinner) findViewById(R.id.spinner1)).setAdapter(adp);
		((Spinner) findViewById(R.id.spinner1)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedUpload = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// The stored service is reselected only when upload was on and services exist. A position
		// of -1 means the service is not in the adapter, so the spinner keeps its default.
		if (AutoBackup.uploadBackup(this) && !adp.isEmpty()) {
			int pos = adp.getPositionForTypeAndId(
					AutoBackup.getUploadServiceType(this),
					AutoBackup.getUploadServiceId(this));
			if (pos != -1) {
				((Spinner) findViewById(R.id.spinner1)).setSelection(pos);
			}

		}
		// With no services the upload checkbox is struck through, and the upload row in onClick
		// ignores taps.
		if (adp.isEmpty()) {
			CheckBox b = (CheckBox) findViewById(R.id.CheckBox01);
			b.setPaintFlags(b.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			((TextView) findViewById(R.id.upload_msg))
					.setText("Once backup is finished upload to online service.");
		}

		((CheckBox) findViewById(R.id.CheckBox01)).setChecked(AutoBackup
				.uploadBackup(this));
		// The delete-after-upload choice is restored, and the upload options shown, only when
		// upload is enabled.
		if (((CheckBox) findViewById(R.id.CheckBox01)).isChecked()) {
			((CheckBox) findViewById(R.id.CheckBox02)).setChecked(AutoBackup
					.deleteBackupAfterUpload(this));
		} else {
			findViewById(R.id.upload_options).setVisibility(View.GONE);
		}
		updateExtraPanels();
	}
	/**
	 * Sets panel visibility from backup_type, backup_name_type and backup_mode; every dialog that
	 * changes one of these calls it again.
	 */
	private void updateExtraPanels()
	{
		if(backup_type==0)
		{
			findViewById(R.id.twrp_settings).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.twrp_settings).setVisibility(View.GONE);
		}
		
		if(backup_name_type==0)
		{
			findViewById(R.id.custom_name).setVisibility(View.VISIBLE);
			findViewById(R.id.buid_id_name).setVisibility(View.GONE);
		}
		else if(backup_name_type==3)
		{
			findViewById(R.id.custom_name).setVisibility(View.GONE);
			findViewById(R.id.buid_id_name).setVisibility(View.VISIBLE);
		}
		else 
		{
			findViewById(R.id.custom_name).setVisibility(View.GONE);
			findViewById(R.id.buid_id_name).setVisibility(View.GONE);
		}
		if(backup_mode==1)
		{
			findViewById(R.id.parts).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.parts).setVisibility(View.GONE);
		}
	}
	/**
	 * Applies Roboto Light to the views found under v1s.
	 */
	private void setFont() {
		Typeface font_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		List<View> vws = getAllChildren(findViewById(R.id.v1s));
		for (View v : vws) {
			if (v instanceof TextView) {
				((TextView) v).setTypeface(font_light);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(font_light);
			}
		}

	}

	/**
	 * Flattens a view tree. A plain view returns itself; a group returns, for each child, the
	 * group followed by that child's own flattened list. A group with two plain children a and b
	 * gives [group, a, group, b], and a group with no children gives an empty list.
	 */
	private ArrayList<View> getAllChildren(View v) {
		ArrayList<View> views;
		if (!(v instanceof ViewGroup)) {
			views = new ArrayList<View>();
			views.add(v);
			return views;
		}
		ArrayList<View> result = new ArrayList<View>();
		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++) {
			View child = vg.getChildAt(i);
			ArrayList<View> childViews = new ArrayList<View>();
			childViews.add(v);
			childViews.addAll(getAllChildren(child));
			result.addAll(childViews);
		}
		return result;
	}
	/**
	 * Reads the current checkbox and text states, stores them along with the fields, then arms the
	 * alarm.
	 */
	private void save()
	{
		boolean md5 = ((CheckBox)findViewById(R.id.md5)).isChecked();
		boolean comp = ((CheckBox)findViewById(R.id.compress)).isChecked();
		boolean yaffs = ((CheckBox)findViewById(R.id.checkBox1)).isChecked();
		String name = ((EditText)findViewById(R.id.editText1)).getText().toString();
		boolean dc = ((CheckBox)findViewById(R.id.dk)).isChecked();
		boolean gm = ((CheckBox)findViewById(R.id.gm)).isChecked();
		boolean bk_ifch = ((CheckBox)findViewById(R.id.bk_if_chrg)).isChecked();
		boolean dtName = ((CheckBox)findViewById(R.id.checkBox2)).isChecked();
		final boolean upload = ((CheckBox) findViewById(R.id.CheckBox01)).isChecked();
		boolean delete = ((CheckBox)findViewById(R.id.CheckBox02)).isChecked();
		boolean zip = ((CheckBox)findViewById(R.id.checkBox3)).isChecked();
		boolean uploadCharging = ((CheckBox)findViewById(R.id.checkBox4)).isChecked();
		

		AutoBackup.setBackupDays(day, this);
		// The has-backup flag is cleared first and set true only at the end, after the settings
		// and alarm are in place.
		AutoBackup.setHasBackup(this,false);
		AutoBackup.setBackupMode(this, backup_mode);
		AutoBackup.setBackupType(this, backup_type);
		AutoBackup.setBackupSaveLocation(this, save_path);
		AutoBackup.setBackupNameType(this,backup_name_type);
		AutoBackup.setTimeHour(this, time_hour);
		AutoBackup.setDissableMD5(this, md5);
		AutoBackup.setUseComperssion(this, comp);
		AutoBackup.setUseYaffsOverride(this, yaffs);
		AutoBackup.setTimeMinute(this, time_min);
		AutoBackup.setCustomName(this, name);
		AutoBackup.setExcludeDalvickCache(this, dc);
		AutoBackup.setExcludeGoogleMusic(this, gm);
		AutoBackup.setBackupOnlyWhenCharging(this, bk_ifch);
		AutoBackup.setUseTimeDateInName(this, dtName);
		AutoBackup.setUploadBackup(this, upload);

		// Upload details are stored only when upload is on; otherwise the earlier values stay
		// stored and only the upload flag changes.
		if( upload) {
			AutoBackup.setDeleteBackupAfterUpload(this, delete);
			AutoBackup.setUploadServiceType(	this, adp.getType(selectedUpload));
			AutoBackup.setUploadServiceid(this, adp.getId(selectedUpload));
			AutoBackup.setZipBackupForUpload(this, zip);
			AutoBackup.setNeedsChargingForUpload(this, uploadCharging);
		}
		Intent intent = new Intent(this, AutoBackupService.class);
		// Uses the same service intent and request code 0 as clear, so both refer to one
		// PendingIntent. Cancelling first removes any alarm armed by an earlier save.
		PendingIntent pn = PendingIntent
				.getService(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pn);
		// RTC_WAKEUP fires at a wall-clock time even while the device sleeps, repeating every
		// getInterval milliseconds from getStartTime. Both are read after the new day and time
		// were stored above.
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				AutoBackup.getStartTime(this),
				AutoBackup.getInterval(this), pn);
		
		// The same start time is recorded as the next scheduled backup.
		AutoBackup.setNextSchedluedBackup(this, AutoBackup.getStartTime(this));
		// pts stays null unless partitions were chosen; only a chosen list is saved.
		if(pts!=null)
		{
			AutoBackup.savePartitions(pts, this);
		}
		Toast.makeText(this, "Scheduled backup has been set!", Toast.LENGTH_LONG).show();
		AutoBackup.setHasBackup(this,true);
		this.finish();
		
	}
	/**
	 * Asks for confirmation, then clears the flag and cancels the alarm. The other stored settings
	 * are kept, so the next visit shows them again.
	 */
	public void clear() {
		new AlertDialog.Builder(this)
		.setTitle("Remove Scheduled Backup")
		.setMessage(
				"Are you sure you want to removed current scheduled backup?")
				.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						AutoBackup.setHasBackup(ScheduleBackupActivity.this,false);
						Intent intent = new Intent(	ScheduleBackupActivity.this,	AutoBackupService.class);
						// Matches the PendingIntent built in save, so cancel removes that alarm.
						PendingIntent pn = PendingIntent.getService( ScheduleBackupActivity.this, 0,	intent, 0);
						AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						am.cancel(pn);
						ScheduleBackupActivity.this.finish();
						Toast.makeText(ScheduleBackupActivity.this, "Scheduled backup has been removed!", Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backup_period:
			// The dialog starts from the current day and time. Its callback stores the choice and
			// redraws the labels; nothing is persisted until save.
			new BackupPeriodDialog(this, day, time_hour, time_min,
					new BackupPeriodDialog.BackupPeriodListener() {

						@Override
						public void onChoose(int d, int h, int m) {
							day = d;
							time_hour = h;
							time_min = m;
							update();
						}
					}).show();
			break;

		case R.id.backup_type:
			showTypeDialog();
			break;
		case R.id.backup_mode:
			showModeDialog();
			break;
		case R.id.button1:
			showPartsDialog();
			break;
		case R.id.location:
			showPathsDialog();
			break;
		case R.id.backup_name:
			showNameDialog();
			break;
		case R.id.yaffs_over:
			CheckBox cb = (CheckBox)findViewById(R.id.checkBox1);
			cb.setChecked(!cb.isChecked());
			break;
		case R.id.exclude_dalvik:
			 cb = (CheckBox)findViewById(R.id.dk);
			cb.setChecked(!cb.isChecked());
			break;
		case R.id.exclude_gm:
			 cb = (CheckBox)findViewById(R.id.gm);
			cb.setChecked(!cb.isChecked());
			break;

		case R.id.save:
	//If the user has chosen custom name for backups, they must enter a name for the backup
			String name = ((EditText)findViewById(R.id.editText1)).getText().toString();
			// break leaves the switch before the confirmation dialog, so nothing is saved.
			if(name.length() == 0 && backup_name_type==0)
			{
				Toast.makeText(this, "You must enter a name for your backup!", Toast.LENGTH_SHORT).show();
				break;
			}
			//If the user has chosen to backup selected partitions, there must be at least one selected partition
			if(backup_mode==1 && pts == null)
			{
				Toast.makeText(this, "You must select at least one partition to backup!", Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The confirmation text is built from the pending day and time, and save runs only
			// when Set is tapped.
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_activity_schedule_backup)
			.setMessage(
					"Are you sure you want to set a scheduled backup "+AutoBackup.getStringRepOfDays(day)+" at "+AutoBackup.getStringRepOfTime(this,time_hour, time_min)+"?")
					.setPositiveButton("Set", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							save();
						}
					}).setNegativeButton(R.string.button_cancel, null).show();
			
			break;
		case R.id.clear:
			clear();
			break;
		case R.id.upload:
			// Taps do nothing when no upload service exists. Otherwise the checkbox flips and the
			// options panel follows its new state.
			if(!adp.isEmpty()) {
			CheckBox b = (CheckBox) findViewById(R.id.CheckBox01);
			b.setChecked(!b.isChecked());
			if(b.isChecked())
			{
				findViewById(R.id.upload_options).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.upload_options).setVisibility(View.GONE);
			}
			}
			break;
		}
	}

	private void showPartsDialog() {
		new PartitionChooserDialog().show(this,
						new PartitionChooserDialog.ChooseListener() {

							@Override
							public void onChoose(List<StringPair> s) {
								// An empty choice is ignored, keeping the previous partitions and
								// label.
								if(s.size()==0)
								{
									return;
								}
								pts = s;
								StringBuilder sb = new StringBuilder();
								for(int i=0; i < s.size()-1;i++)
								{
									StringPair p = s.get(i);
									sb.append(p.name+", ");
								}
								sb.append(s.get(s.size()-1).name);
								((EditText)findViewById(R.id.EditText01)).setText(sb.toString());
							}
						});
	}

	/**
	 * The picked index becomes backup_type, so the order of the names array fixes the codes: 0
	 * TWRP, 1 Clockworkmod. backup_mode is left as it was.
	 */
	private void showTypeDialog() {
		final String[] name = { "TWRP", "Clockworkmod" };
		new AlertDialog.Builder(this).setTitle(
				R.string.backup_type).setItems(name,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						backup_type = which;
						((TextView) findViewById(R.id.device))
								.setText(name[which]);
						updateExtraPanels();
					}
				}).show();
	}

	private void showModeDialog() {
		// Built for the current backup_type, so the mode list and the label written from adp.names
		// match the chosen type.
		final BackupModeListAdapter adp = new BackupModeListAdapter(backup_type, this);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.title_backup_mode).setAdapter(adp,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						backup_mode = which;
						((TextView) findViewById(R.id.TextView01))
								.setText(adp.names[which]);
						updateExtraPanels();
					}
				});
		b.show();
	}

	/**
	 * Index 0 is the manual entry, followed by the fixed paths and then the entries under /mnt/
	 * and /storage/. listFiles returns null when a directory cannot be listed, and that group is
	 * then skipped.
	 */
	private void showPathsDialog() {
		final List<String> list = new ArrayList<String>();
		File[] fls = new File("/mnt/").listFiles();
		list.add("Enter Path Manually");
		list.add("/sdcard");
		list.add("/external_sd");
		list.add("/data/media");
		if (fls != null)
			for (File f : fls) {
				list.add(f.getAbsolutePath());
			}

		fls = new File("/storage/").listFiles();
		if (fls != null)
			for (File f : fls) {
				list.add(f.getAbsolutePath());
			}

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.backup_type)
				.setItems(list.toArray(new String[list.size()]),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Index 0 opens the text entry dialog instead of being stored as a
								// path.
								if (which == 0) {
									showEnterPathDialog();
								} else {
									save_path = list.get(which);
									((TextView) findViewById(R.id.TextView03))
											.setText(list.get(which));
								}
							}
						}).show();
	}

	private void showEnterPathDialog() {
		final EditText txt = new EditText(this);
		new AlertDialog.Builder(this).setMessage("Enter your save path.")
				.setView(txt)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = txt.getText().toString();
						// A blank entry shows a message and leaves save_path unchanged; any other
						// text is taken as is.
						if (s.length() == 0) {
							Toast.makeText(ScheduleBackupActivity.this,
									"Path cannot be blank!", Toast.LENGTH_LONG)
									.show();
						} else {
							save_path = s;
							((TextView) findViewById(R.id.TextView03))
									.setText(s);
						}
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}
	/**
	 * The picked index into Keys.BackupNameType.names becomes backup_name_type, and the panels are
	 * updated for it.
	 */
	private void showNameDialog() {

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.backup_type).setItems(Keys.BackupNameType.names,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						backup_name_type = which;
						((TextView) findViewById(R.id.TextView05))
								.setText(Keys.BackupNameType.getStringName(which));
						updateExtraPanels();
					}
				});
		b.show();
	}
	protected CustomBackupActivity.UploadServiceSpinnerAdapter adp;

}
