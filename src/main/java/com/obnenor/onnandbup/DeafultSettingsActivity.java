/*
 * Edits the default backup options using the backup form inherited from CustomBackupActivity, with
 * the naming and upload controls hidden and the retention control hidden when a policy is already
 * stored. Saving happens either from the menu item or by confirming the Back prompt. It reads the
 * checkboxes plus the inherited fields, writes them to the default SharedPreferences and the Keys
 * helpers, then closes the screen.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obnenor.onnandbup.ext.Keys;

public class DeafultSettingsActivity extends CustomBackupActivity
{

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.backup_options, menu);
		MenuItem i = menu.findItem(R.id.save);
		MenuItemCompat.setShowAsAction(i, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int code, KeyEvent event)
	{
		// Back is always reported as handled here, whatever the dialog outcome; every other key
		// goes to the superclass.
		boolean handled = true;
		switch(code)
		{
			case KeyEvent.KEYCODE_BACK:
				// Save persists and finishes, and Don't Save finishes without writing anything.
				// The neutral button has no listener, so it only dismisses the dialog and leaves
				// the activity open.
				new AlertDialog.Builder(DeafultSettingsActivity.this)
					.setMessage("Save current default settings?")
					.setPositiveButton("Save", 
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									save();		
								}
							})
					.setNegativeButton("Don't Save", 
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									finish();
								}
							})
					.setNeutralButton(R.string.button_cancel, null).show();
				break;
			default:
				handled = super.onKeyDown(code, event);
		}
		return handled;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.save:
				save();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private void save()
	{
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(this).edit();
		CheckBox md5 = (CheckBox) findViewById(R.id.md5);
		CheckBox compress = (CheckBox) findViewById(R.id.compress);
		CheckBox yaffs = (CheckBox) findViewById(R.id.checkBox1);
		CheckBox dk = (CheckBox) findViewById(R.id.dk);
		CheckBox gm = (CheckBox) findViewById(R.id.gm);
		sp.putBoolean("KEY_INIT_DEFAULT_SETTINGS8", false);
		sp.putString("KEY_SAVE_LOCATION1", save_path);
		sp.putInt("KEY_BACKUP_MODE", backup_mode);
		sp.putInt("KEY_BACKUP_TYPE", backup_type);
		sp.putInt("BACKUP_NAME_TYPE", backup_name_type);
		sp.putBoolean("KEY_BACKUP_DISSABLE_MD5", md5.isChecked());
		sp.putBoolean("KEY_BACKUP_USE_COMPRESSION", compress.isChecked());
		sp.putBoolean("KEY_USE_YAFFS_OVERRIDE", yaffs.isChecked());
		sp.putBoolean("KEY_BACKUP_EXCLUDE_DALVKICK1", dk.isChecked());
		sp.putBoolean("KEY_BACKUP_ECLUDE_GM1", gm.isChecked());
		Keys.BackupNameType.setUseDateTimeForBuildIDName(this, ((CheckBox) findViewById(R.id.checkBox2)).isChecked());
		// commit writes the preference batch synchronously, before the retention policy and
		// partitions are stored through Keys.
		sp.commit();
		Keys.BackupRetentionPolicy.setPolicy(this, bkretn);
		// Partitions are passed to Keys only when pts has been set; otherwise setPartitions is not
		// called at all.
		if(pts != null)
			Keys.setPartitions(this, pts);
		finish(); 
	}

	@Override
	protected void initSpecial()
	{
		final EditText et = (EditText) findViewById(R.id.editText1);
		// The name box is turned into plain read-only text because the name is requested when a
		// backup is created.
		et.setText("You will be asked for a backup name when you create a new backup!");
		et.setFocusable(false);
		et.setClickable(false);
		et.setBackgroundResource(0);
		// When getPolicy returns -1 the retention row stays visible and bkretn starts at 0. Any
		// other value hides the row and is kept in bkretn, so save() writes it back.
		bkretn = Keys.BackupRetentionPolicy.getPolicy(this);
		if(bkretn != -1)
			findViewById(R.id.retention).setVisibility(View.GONE);
		else
			bkretn = 0;
		
		findViewById(R.id.upload).setVisibility(View.GONE);
		findViewById(R.id.upload_options).setVisibility(View.GONE);
	}
}
