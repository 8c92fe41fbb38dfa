/*
 * Lets the user pick default backup settings (type, mode, save location, naming scheme and two
 * checkboxes) and writes them to the app's default SharedPreferences. The constructor fills the
 * fields with built-in defaults and, when init is true, replaces them and the labels with stored
 * preferences, then shows or hides the TWRP panel. Each row opens a picker whose callback sets one
 * field and its label. Nothing is stored until button1 runs save(), which writes every field and
 * both checkbox states under the keys init() reads.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.adapter.BackupModeListAdapter;
import com.obnenor.onnandbup.ext.Keys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DefaultSettingsDialog extends Dialog implements View.OnClickListener {
	/**
	 * Index of the chosen backup mode, used to look up the names array of a BackupModeListAdapter
	 * for the label.
	 */
	private int backup_mode;
	/**
	 * 0 for TWRP and 1 for Clockworkmod, matching the item order in showTypeDialog.
	 */
	private int backup_type;
	/**
	 * Index into Keys.BackupNameType.names.
	 */
	private int backup_name_type;
	private String save_path;
	
	public DefaultSettingsDialog(Context context,boolean init) {
		super(context);
		setContentView(R.layout.dialog_default_settings);
		// Back presses and outside taps cannot close the dialog, so button1 is its own way out.
		setCancelable(false);
		setFont();
		initOnClick();
		// These defaults match the fallback values init() passes to the preference getters, so a
		// fresh install sees the same values either way.
		backup_mode=0;
		backup_type=1;
		save_path="/sdcard";
		backup_name_type=0;
		// Without init the labels and checkboxes keep whatever the layout gives them.
		if(init)
			init();
		
		// Runs after init so the TWRP panel follows the loaded type; with the default type 1 it is
		// hidden.
		updateExtraPanels();
		
	}
	
	private void init(){
		CheckBox md5 = (CheckBox) findViewById(R.id.md5);
		CheckBox compress = (CheckBox) findViewById(R.id.compress);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
		backup_mode = sp.getInt("KEY_BACKUP_MODE", 0);
		backup_type = sp.getInt("KEY_BACKUP_TYPE", 1);
		save_path = sp.getString("KEY_SAVE_LOCATION1", "/sdcard");
		backup_name_type = sp.getInt("BACKUP_NAME_TYPE", 0);
		md5.setChecked(sp.getBoolean("KEY_BACKUP_DISSABLE_MD5", false));
		compress.setChecked(sp.getBoolean("KEY_BACKUP_USE_COMPRESSION", false));
		((TextView)findViewById(R.id.textView3)).setText(Keys.BackupType.getStringName(backup_type));
		((TextView)findViewById(R.id.textView5)).setText(save_path);
		((TextView)findViewById(R.id.TextView02)).setText((new BackupModeListAdapter(0, getContext())).names[backup_mode]);
		((TextView)findViewById(R.id.TextView04)).setText(Keys.BackupNameType.getStringName(backup_name_type));
	}
	
	private void initOnClick(){
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.type).setOnClickListener(this);
		findViewById(R.id.mode).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.name).setOnClickListener(this);
	}
	
	// The TWRP-only settings are shown only for backup type 0 (TWRP)
	private void updateExtraPanels(){
		if(backup_type==0) 
			findViewById(R.id.twrp_settings).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.twrp_settings).setVisibility(View.GONE);
		
	}
	
	private void setFont(){
		Typeface font_light = Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/Roboto-Light.ttf");
		
		// The asset is loaded once and shared by every TextView reached under R.id.root.
		List<View> vws = getAllChildren(findViewById(R.id.root));
		Log.d("zzz", vws.size()+"");
		for(View v : vws){
			if(v instanceof TextView){
				((TextView)v).setTypeface(font_light);
			}else if(v instanceof Button){
				((Button)v).setTypeface(font_light);
			}
		}
		
	}
	
	private ArrayList<View> getAllChildren(View v) {

	    // A leaf view comes back as a one-element list.
	    if (!(v instanceof ViewGroup)) {
	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        return viewArrayList;
	    }

	    ArrayList<View> result = new ArrayList<View>();

	    ViewGroup vg = (ViewGroup) v;
	    for (int i = 0; i < vg.getChildCount(); i++) {

	        View child = vg.getChildAt(i);

	        // The group itself is added before each child's subtree, so a group with n children
	        // appears n times and a group with no children does not appear at all.
	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        viewArrayList.addAll(getAllChildren(child));

	        result.addAll(viewArrayList);
	    }
	    return result;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button1:
			// Only this button stores anything. The pickers change fields in memory only, so
			// closing the dialog any other way discards those changes.
			save();
			dismiss();
			break;
		case R.id.type:
			showTypeDialog();
			break;
		case R.id.mode:
			showModeDialog();
			break;
		case R.id.location:
			showPathsDialog();
			break;
		case R.id.name:
			showNameDialog();
			break;
		}
	}
	
	private void save(){
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		CheckBox md5 = (CheckBox) findViewById(R.id.md5);
		CheckBox compress = (CheckBox) findViewById(R.id.compress);
		// Alongside the chosen values, KEY_INIT_DEFAULT_SETTINGS8 is set to false. The keys and
		// types here must stay in step with init(), which reads them back.
		sp.putBoolean("KEY_INIT_DEFAULT_SETTINGS8", false);
		sp.putString("KEY_SAVE_LOCATION1", save_path);
		sp.putInt("KEY_BACKUP_MODE", backup_mode);
		sp.putInt("KEY_BACKUP_TYPE", backup_type);
		sp.putInt("BACKUP_NAME_TYPE", backup_name_type);
		sp.putBoolean("KEY_BACKUP_DISSABLE_MD5", md5.isChecked());
		sp.putBoolean("KEY_BACKUP_USE_COMPRESSION", compress.isChecked());
		// commit() writes synchronously, so the values are stored before onClick dismisses the
		// dialog.
		sp.commit();
	}
	
	private void showTypeDialog(){
		// The clicked position becomes backup_type directly, so this order defines the type
		// numbers: picking Clockworkmod stores 1 and hides the TWRP panel.
		final String[] name=new String[]{"TWRP","Clockworkmod"};
		new AlertDialog.Builder(getContext()).setTitle(R.string.backup_type).setItems(name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				backup_type=which;
				((TextView)findViewById(R.id.textView3)).setText(name[which]);
				updateExtraPanels();
			}
		}).show();
	}
	
	
	private void showModeDialog(){
		// Built from the current backup_type, so the mode names offered depend on the type chosen
		// first; the picked index is stored as backup_mode.
		final BackupModeListAdapter adp = new BackupModeListAdapter(backup_type, getContext());
		new AlertDialog.Builder(getContext()).setTitle(R.string.title_backup_mode).setAdapter(
				adp,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						backup_mode=which;
						((TextView)findViewById(R.id.TextView02)).setText(adp
								.names[which]);
					}
				}).show();
	}
	
	private void showPathsDialog(){
		final List<String> list = new ArrayList<String>();
		// listFiles gives null when a directory can't be read, and the null checks skip it. The
		// two fixed paths always come first, so index 0 is /sdcard and index 1 is /external_sd.
		File[] fls = new File("/mnt/").listFiles();
		list.add("/sdcard");
		list.add("/external_sd");
		if (fls != null) {
			for (File f : fls) {
				list.add(f.getAbsolutePath());
			}
		}

		fls = new File("/storage/").listFiles();
		if (fls != null) {
			for (File f : fls) {
				list.add(f.getAbsolutePath());
			}
		}
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.backup_type)
				.setItems(list.toArray(new String[list.size()]),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The callback captures the same list the items came from, so
								// which maps straight to the path shown at that position.
								save_path = list.get(which);
								((TextView) findViewById(R.id.textView5))
										.setText(list.get(which));
							}
						}).show();
	}
	
	private void showNameDialog(){
		// The item position becomes backup_name_type, and the label is derived again from
		// Keys.BackupNameType rather than taken from the clicked text.
		new AlertDialog.Builder(getContext()).setTitle(R.string.backup_type).setItems(Keys.BackupNameType.names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				backup_name_type=which;
				((TextView)findViewById(R.id.TextView04)).setText(Keys.BackupNameType.getStringName(which));
			}
		}).show();
	}
	
	
}
