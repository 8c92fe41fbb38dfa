/*
 * Edits the nandroid backup retention settings stored through Keys.BackupRetentionPolicy. show
 * inflates the layout, preloads the spinner with the stored number of backups to keep and the
 * radio pair with when the policy is enforced, then opens an alert. Only Save writes both values
 * back; Cancel leaves the stored settings untouched.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.Keys;

import java.util.ArrayList;

public class BackupRetentionDialog {
	private View root;
	private Context context;
	
	public BackupRetentionDialog (Context context) {
		this.context = context;
	}
	
	public void show () {
		root = LayoutInflater.from(context).inflate(R.layout.dialog_backup_retention, null);
		
		initSpinner();
		initRadio ();
		
		new AlertDialog.Builder (context)
		.setTitle(R.string.backup_retention)
		.setView(root)
		.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				save ();
			}
		})
		.setNegativeButton(R.string.button_cancel, null)
		.show();
	}
	
	private void save () {
		// The spinner position is stored directly as the policy: 0 means keep all, and position n,
		// for n from 1 to 10, means keep n backups.
		int policy = ((Spinner)root.findViewById(R.id.spinner1)).getSelectedItemPosition();
		Keys.BackupRetentionPolicy.setPolicy(context, policy );
		boolean isChecked = ((RadioButton)root.findViewById(R.id.radio0)).isChecked();
		
		// A checked radio0 is saved as enforce time 0, and any other state is saved as 1.
		if (isChecked)
			Keys.BackupRetentionPolicy.setEnforceTime(context, 0);
		else
			Keys.BackupRetentionPolicy.setEnforceTime(context, 1);
	}
	
	private void initRadio () {
		RadioButton r0 = (RadioButton) root.findViewById (R.id.radio0);
		RadioButton r1 = (RadioButton) root.findViewById (R.id.radio1);
		
		boolean state = Keys.BackupRetentionPolicy.enforceAfterBackup(context);
		
		// Only the false case changes the buttons, so when enforceAfterBackup is true the radio
		// pair keeps the checked state the layout gives it.
		if (state == false) {
			r0.setChecked(false);
			r1.setChecked(true);
		}
	}
	
	private void initSpinner () {
		Spinner spinner = (Spinner) root.findViewById(R.id.spinner1);	
		ArrayList<String> data = new ArrayList<String> ();
		data.add("Keep All Nandroid Backups");
		data.add("Keep 1 Nandroid Backup");
		
		// Appending 2 to 10 after the two fixed entries keeps each entry's position equal to the
		// number of backups it keeps.
		for (int i = 2; i <= 10; i++) {
			data.add("Keep " + i + " Nandroid Backups");
		}
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (context, android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);	
		
		int policy = Keys.BackupRetentionPolicy.getPolicy(context);
		// A stored policy of -1 skips setSelection, so the spinner stays on its first entry, keep
		// all.
		if (policy == -1)
			return;
		
		spinner.setSelection(policy);
	}
	
}
