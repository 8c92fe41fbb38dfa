/*
 * Builds a quick-backup dialog that shows a summary of the default backup command, lets the user
 * fill in partitions, a name and an upload target depending on saved preferences, and then
 * launches BackupActivity. The constructor inflates the view, builds the AlertDialog, wires clicks
 * and fills the UI, and then loads the saved partitions. The positive button calls startBackup,
 * which rereads the same two preference modes that initUI used to decide which panels to show. The
 * chosen partitions and the spinner position live in fields shared by the click handlers and
 * startBackup.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.onnandbup.BackupActivity;
import com.obnenor.onnandbup.CustomBackupActivity;
import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.BackupCommandsFactory;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.ext.StringPair;

import java.util.List;

public class QuickBackupSettingsDialog implements View.OnClickListener {

	private Context context;
	private AlertDialog dialog;
	private View root;
	/**
	 * Read once in the constructor; it decides both how the upload checkbox is styled and whether
	 * tapping the upload row toggles it.
	 */
	private boolean hasPro;
	/**
	 * Null until setPartitions receives a non-empty list; while it is null, startBackup refuses to
	 * start in custom mode.
	 */
	private List<StringPair> partitions;

	private CustomBackupActivity.UploadServiceSpinnerAdapter uploadAdapter;

	public QuickBackupSettingsDialog(Context context) {
		this.context = context;

		// Must be set before init(), because initUI reads it to style the upload option.
		hasPro = Keys.hasPro(context);

		init();
		// Runs after init() because it writes the partition names into the inflated root view.
		setPartitions(Keys.getPartitions(context));
	}

	private void init() {
		root = LayoutInflater.from(context).inflate(
				R.layout.dialog_quick_backup_settings, null);
		dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.quick_backup)
				.setView(root)
				.setPositiveButton(R.string.button_start_backup,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startBackup();

							}

						}).setNegativeButton(R.string.button_cancel, null)
				.create();

		initClick();
		initUI();
	}

	private String genSum() {
		return "Quick Backup Settings:\n\n"
				+ BackupCommandsFactory.getSummaryOfDefaltCommand(context);
	}

	private void initUI() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Mode 1 means a custom partition selection and name type 0 means a user-typed name,
		// matching the checks in startBackup. The defaults are 0 and 1, so with no saved
		// preferences both the partition panel and the name field are hidden.
		int mode = sp.getInt("KEY_BACKUP_MODE", 0);
		int name_mode = sp.getInt("BACKUP_NAME_TYPE", 1);
		boolean needSpacer = true;

		((TextView) root.findViewById(R.id.textView1)).setText(genSum());

		if (mode != 1) {
			root.findViewById(R.id.parts_pannel).setVisibility(View.GONE);
			needSpacer = false;
		}
		if (name_mode != 0) {
			root.findViewById(R.id.editText1).setVisibility(View.GONE);
			needSpacer = false;
		}
		// The spacer stays only when both the partition panel and the name field are visible;
		// hiding either one hides it.
		if (!needSpacer)
			root.findViewById(R.id.spacer).setVisibility(View.GONE);

		uploadAdapter = new CustomBackupActivity.UploadServiceSpinnerAdapter(context);
		((Spinner) root.findViewById(R.id.spinner1)).setAdapter(uploadAdapter);
		((Spinner) root.findViewById(R.id.spinner1))
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Stored for startBackup, which passes this position to the adapter to get
						// the upload id and type; it stays 0 if the user never changes the
						// spinner.
						selectedupload = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		// Without pro, or with no upload services in the adapter, the upload checkbox is struck
		// through; onClick also refuses to toggle it in both of these cases.
		if (!hasPro) {
			CheckBox b = (CheckBox) root.findViewById(R.id.CheckBox01);
			b.setPaintFlags(b.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			((TextView) root.findViewById(R.id.upload_msg))
					.setText("This is a pro feature!");
		} else if (uploadAdapter.isEmpty()) {
			CheckBox b = (CheckBox) root.findViewById(R.id.CheckBox01);
			b.setPaintFlags(b.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			((TextView) root.findViewById(R.id.upload_msg))
					.setText("Once backup is finished upload to online service.");
		}
		// Upload options start hidden and are shown only when onClick ticks the upload box.
		root.findViewById(R.id.upload_options).setVisibility(View.GONE);

	}

	private void initClick() {
		root.findViewById(R.id.button1).setOnClickListener(this);
		root.findViewById(R.id.upload).setOnClickListener(this);
	}

	public void show() {
		dialog.show();
	}

	private void startBackup() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		int mode = sp.getInt("KEY_BACKUP_MODE", 0);
		int name_mode = sp.getInt("BACKUP_NAME_TYPE", 1);

		boolean upload = ((CheckBox) root.findViewById(R.id.CheckBox01))
				.isChecked();
		boolean deleteOnUpload = ((CheckBox) root.findViewById(R.id.CheckBox02))
				.isChecked();
		boolean zip = ((CheckBox) root.findViewById(R.id.checkBox1))
				.isChecked();

		String name = null;
		String parts = null;

		// In custom mode the partition values are joined with no separator, so two selected pairs
		// with values "a" and "b" give parts "ab"; in any other mode parts stays null.
		if (mode == 1) { // Custom mode
			if (partitions == null) {
				Toast.makeText(context,
						"You must select at least one partition to backup!",
						Toast.LENGTH_LONG).show();
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (StringPair s : partitions)
				sb.append(s.value);
			parts = sb.toString();
		}
		if (name_mode == 0) { // Custom mode
			String s = ((EditText) root.findViewById(R.id.editText1)).getText()
					.toString();
			// Only the length is checked, so an empty field aborts with a toast while
			// whitespace-only text is accepted as the name.
			if (s.length() == 0) {
				Toast.makeText(context,
						"You must specify a name for your backup!",
						Toast.LENGTH_LONG).show();
				return;
			}
			name = s;
		}

		Intent i = new Intent(context, BackupActivity.class);
		// parts and name are still null here unless their custom mode is set.
		i.putExtra("data", BackupCommandsFactory
				.createCommandsFromDefault(context, parts, name));
		// When these were never saved, the path falls back to "/sdcard" and the type to 0.
		i.putExtra("path", sp.getString("KEY_SAVE_LOCATION1", "/sdcard"));
		i.putExtra("type", sp.getInt("KEY_BACKUP_TYPE", 0));

		// Upload extras are added only when the checkbox is ticked; otherwise the zip and delete
		// checkboxes have no effect.
		if (upload) {
			i.putExtra("id", uploadAdapter.getId(selectedupload));
			i.putExtra("upload_type", uploadAdapter.getType(selectedupload));
			i.putExtra("zip", zip);
			i.putExtra("delete", deleteOnUpload);
		}

		context.startActivity(i);
	}

	private int selectedupload = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			new PartitionChooserDialog().show(context,
					new PartitionChooserDialog.ChooseListener() {

						@Override
						public void onChoose(List<StringPair> s) {
							setPartitions(s);
						}
					});
			break;
		case R.id.upload:
			// A tap toggles the checkbox and shows or hides the upload options in step with it;
			// without pro, or with an empty adapter, the tap does nothing.
			if (hasPro && !uploadAdapter.isEmpty()) {
				CheckBox cb = (CheckBox) root.findViewById(R.id.CheckBox01);
				cb.setChecked(!cb.isChecked());
				if (cb.isChecked())
					root.findViewById(R.id.upload_options).setVisibility(
							View.VISIBLE);
				else
					root.findViewById(R.id.upload_options).setVisibility(
							View.GONE);
			}
			break;
		}

	}

	/**
	 * Ignores null or empty lists, so an earlier selection is kept. Otherwise it shows the names
	 * comma-separated: names A, B, C give "A, B, C", since the loop adds each name but the last
	 * with ", " and then appends the last one alone. This last-element read relies on the empty
	 * check above.
	 */
	private void setPartitions(List<StringPair> s) {
		if (s == null || s.size() == 0)
			return;

		partitions = s;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.size() - 1; i++) {
			StringPair p = s.get(i);
			sb.append(p.name + ", ");
		}
		sb.append(s.get(s.size() - 1).name);

		((EditText) root.findViewById(R.id.editText2)).setText(sb.toString());
	}

}
