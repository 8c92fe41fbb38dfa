/*
 * Builds a screen of backup options, checks them and hands them to the backup screen as one
 * command string plus extras. onCreate loads saved preferences into fields and views. Dialogs and
 * clicks change those fields, and updateExtraPanels shows or hides panels to match. startBackup
 * reads the checkboxes and fields, builds commands through BackupCommandsFactory and starts
 * BackupActivity. The nested spinner adapter holds an open database and cursor of upload services;
 * the activity asks it for the chosen row's id and type, and closes it in onDestroy.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.onnandbup.adapter.BackupModeListAdapter;
import com.obnenor.onnandbup.database.UploadServiceDatabase;
import com.obnenor.onnandbup.dialog.PartitionChooserDialog;
import com.obnenor.onnandbup.ext.BackupCommandsFactory;
import com.obnenor.onnandbup.ext.Keys;
import com.obnenor.onnandbup.ext.StringPair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomBackupActivity extends ActionBarActivity implements View.OnClickListener
{

	/**
	 * Created in initSettings and closed in onDestroy, so it is null until initSettings has run.
	 */
	protected UploadServiceSpinnerAdapter adp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_backup);
		// Stored once here; initSpecial and the upload click read it later.
		hasPro = Keys.hasPro(this);
		setFont();
		initOnClick();
		// initSettings must run before initSpecial, because initSpecial calls adp.isEmpty() and
		// adp is only created in initSettings; reversing the order would throw a
		// NullPointerException.
		initSettings();
		initSpecial();
		((TextView)(findViewById(R.id.build_id_text))).setText(Build.DISPLAY.replace(' ', '_'));
	}
	
	
	/**
	 * Index picked in the retention dialog: 0 for keep all, 1 to 10 for that many backups.
	 */
	protected int bkretn = 0;
	protected boolean hasPro;
	/**
	 * Spinner position of the chosen upload service, updated by the spinner listener; it starts at
	 * 0, the first row.
	 */
	protected int selectedupload = 0;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.custom_backup, menu);
	    MenuItemCompat.setShowAsAction(menu.findItem(R.id.start_backup),
	    MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	protected void initSpecial()
	{
		// Hides the message, retention row and upload options panel at start; the upload options
		// panel only reappears when the upload row is toggled on.
		findViewById(R.id.msg).setVisibility(View.GONE);
		findViewById(R.id.retention).setVisibility(View.GONE);
		findViewById(R.id.upload_options).setVisibility(View.GONE);
		// Without pro, or with no saved upload services, the upload checkbox is drawn struck
		// through; the same two conditions gate the upload row's click in onClick.
		if (!hasPro)
		{
			CheckBox b = ((CheckBox)(findViewById(R.id.CheckBox01)));
			b.setPaintFlags(b.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			((TextView)(findViewById(R.id.upload_msg))).setText("This is a pro feature!");
		}
		else
		{
			if (adp.isEmpty())
			{
				CheckBox b = ((CheckBox)(findViewById(R.id.CheckBox01)));
				b.setPaintFlags(b.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else
			{
				((TextView)(findViewById(R.id.upload_msg))).setText("Once backup is finished upload to online service.");
			}
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.start_backup:
			startBackup();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Aborts with a toast if partition mode has no partitions or a custom name is blank, so
	 * BackupActivity is only started with a complete set of options.
	 */
	private void startBackup()
	{
		boolean compress = ((CheckBox)(findViewById(R.id.compress))).isChecked();
		boolean md5 = ((CheckBox)(findViewById(R.id.md5))).isChecked();
		boolean ex_gm = ((CheckBox)(findViewById(R.id.gm))).isChecked();
		boolean ex_dc = ((CheckBox)(findViewById(R.id.dk))).isChecked();
		boolean yaffs = ((CheckBox)(findViewById(R.id.checkBox1))).isChecked();
		boolean useTimeDateInName = ((CheckBox)(findViewById(R.id.checkBox2))).isChecked();
		boolean upload = ((CheckBox)findViewById(R.id.CheckBox01)).isChecked();
		boolean deleteOnUpload = ((CheckBox)findViewById(R.id.CheckBox02)).isChecked();
		boolean zip = ((CheckBox)findViewById(R.id.checkBox3)).isChecked();
		String parts = null;
		// Mode 1 is the partition-list mode, the same mode for which updateExtraPanels shows the
		// parts panel.
		if (backup_mode == 1)
		{
			// pts stays null until setPartitions receives a non-empty list, either from
			// Keys.getPartitions at start or from the chooser dialog.
			if (pts == null)
			{
				Toast.makeText(this, "You must select at least one partition to backup!", Toast.LENGTH_LONG).show();
				return;
			}
			StringBuilder sb = new StringBuilder();
			// Each partition's value is appended with no separator, so values "x" and "y" give
			// "xy".
			for (StringPair s : pts)
				sb.append(s.value);
			parts = sb.toString();
		}
		String name = null;
		// Name type 0 is the custom-name type, whose text field is only visible in that case.
		if (backup_name_type == 0)
		{
			String s = ((EditText)(findViewById(R.id.editText1))).getText().toString();
			if (s.length() == 0)
			{
				Toast.makeText(this, "You must specify a name for your backup!", Toast.LENGTH_LONG).show();
				return;
			}
			name = s;
		}
		String data = BackupCommandsFactory.createCommands(parts, name, compress, md5, backup_mode, backup_type, backup_name_type, save_path, ex_gm, ex_dc, yaffs, useTimeDateInName, this);
		Intent i = new Intent(this, BackupActivity.class);
		i.putExtra("data", data);
		i.putExtra("path", save_path);
		i.putExtra("type", backup_type);
		// Upload extras are only added when the upload checkbox is ticked, and that box can only
		// be ticked through the click gate that needs pro and at least one service.
		if (upload)
		{
			i.putExtra("id", adp.getId(selectedupload));
			i.putExtra("upload_type", adp.getType(selectedupload));
			i.putExtra("zip", zip);
			i.putExtra("delete", deleteOnUpload);
		}
		startActivity(i);
		// Closes this screen so going back from the backup screen does not return to the options.
		finish();
	}

	protected int backup_mode;
	protected int backup_type;
	protected String save_path;
	protected int backup_name_type;
	
	/**
	 * Reads saved defaults: mode 0, type 1, path "/sdcard", name type 1, then mirrors them into
	 * labels and checkboxes.
	 */
	private void initSettings()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		backup_mode = sp.getInt("KEY_BACKUP_MODE", 0);
		backup_type = sp.getInt("KEY_BACKUP_TYPE", 1);
		save_path = sp.getString("KEY_SAVE_LOCATION1", "/sdcard");
		backup_name_type = sp.getInt("BACKUP_NAME_TYPE", 1);
		((TextView)(findViewById(R.id.TextView03))).setText(save_path);
		((TextView)(findViewById(R.id.TextView01))).setText(new BackupModeListAdapter(0, this).names[backup_mode]);
		((TextView)(findViewById(R.id.device))).setText(Keys.BackupType.getStringName(backup_type));
		((TextView)(findViewById(R.id.TextView05))).setText(Keys.BackupNameType.getStringName(backup_name_type));
		((CheckBox)(findViewById(R.id.md5))).setChecked(sp.getBoolean("KEY_BACKUP_DISSABLE_MD5", false));
		((CheckBox)(findViewById(R.id.compress))).setChecked(sp.getBoolean("KEY_BACKUP_USE_COMPRESSION", false));
		((CheckBox)(findViewById(R.id.checkBox1))).setChecked(sp.getBoolean("KEY_USE_YAFFS_OVERRIDE", false));
		((CheckBox)(findViewById(R.id.dk))).setChecked(sp.getBoolean("KEY_BACKUP_EXCLUDE_DALVKICK1", false));
		((CheckBox)(findViewById(R.id.gm))).setChecked(sp.getBoolean("KEY_BACKUP_ECLUDE_GM1", false));
		((CheckBox)(findViewById(R.id.checkBox2))).setChecked(Keys.BackupNameType.getUseDateTimeForBuildIDName(this));
		// The adapter keeps a database and cursor open until onDestroy closes it.
		adp = new UploadServiceSpinnerAdapter(this);
		((Spinner)findViewById(R.id.spinner1)).setAdapter(adp);
		((Spinner)findViewById(R.id.spinner1)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				selectedupload = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
		// Shows the stored partition list in the text field and sets pts; an empty or null list
		// leaves pts null.
		setPartitions(Keys.getPartitions(this));
		updateExtraPanels();
	}

	private void updateExtraPanels()
	{
		// Type 0 matches the first entry, "TWRP", in showTypeDialog, so its settings panel is
		// shown only for that type.
		if (backup_type == 0)
		{
			findViewById(R.id.twrp_settings).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.twrp_settings).setVisibility(View.GONE);
		}
		if (backup_name_type == 0)
		{
			findViewById(R.id.custom_name).setVisibility(View.VISIBLE);
			findViewById(R.id.buid_id_name).setVisibility(View.GONE);
		}
		else if (backup_name_type == 3)
		{
			findViewById(R.id.custom_name).setVisibility(View.GONE);
			findViewById(R.id.buid_id_name).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.custom_name).setVisibility(View.GONE);
			findViewById(R.id.buid_id_name).setVisibility(View.GONE);
		}
		if (backup_mode == 1)
			findViewById(R.id.parts).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.parts).setVisibility(View.GONE);
	}

	/**
	 * Clicks on these rows all go to onClick, which branches on the view id.
	 */
	private void initOnClick()
	{
		findViewById(R.id.backup_period).setOnClickListener(this);
		findViewById(R.id.backup_mode).setOnClickListener(this);
		findViewById(R.id.backup_type).setOnClickListener(this);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.yaffs_over).setOnClickListener(this);
		findViewById(R.id.exclude_dalvik).setOnClickListener(this);
		findViewById(R.id.exclude_gm).setOnClickListener(this);
		findViewById(R.id.retention).setOnClickListener(this);
		findViewById(R.id.upload).setOnClickListener(this);
	}

	/**
	 * Every TextView in the tree under root gets the Roboto Light asset font.
	 */
	private void setFont()
	{
		Typeface font_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		List<View> vws = getAllChildren(findViewById(R.id.root));
		for (View v : vws)
		{
			if (v instanceof TextView)
			{
				((TextView) v).setTypeface(font_light);
			}
			else if (v instanceof Button)
			{
				((Button) v).setTypeface(font_light);
			}
		}
	}

	/**
	 * Walks the view tree recursively; a view that is not a ViewGroup comes back as a one-element
	 * list.
	 */
	private ArrayList<View> getAllChildren(View v)
	{
		if (!(v instanceof ViewGroup))
		{
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}

		ArrayList<View> result = new ArrayList<View>();

		ViewGroup vg = (ViewGroup) v;
		for (int i = 0; i < vg.getChildCount(); i++)
		{

			View child = vg.getChildAt(i);

			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			viewArrayList.addAll(getAllChildren(child));
			result.addAll(viewArrayList);
		}
		return result;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the adapter's cursor and database opened in initSettings.
		adp.close();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.backup_period:
			showNameDialog();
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
		case R.id.upload:
			if(hasPro && !adp.isEmpty())
			{
			CheckBox cb = ((CheckBox) findViewById(R.id.CheckBox01));
			// Toggles the box and shows the upload options panel only while it is ticked.
			cb.setChecked(cb.isChecked() ? false : true);
			if(cb.isChecked())
			{
				findViewById(R.id.upload_options).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.upload_options).setVisibility(View.GONE);
			}
			}
			break;
		case R.id.retention:
			showRetentionDialog();
			break;
		// Rows for these options toggle their checkbox so the whole row acts as the control.
		case R.id.yaffs_over:
		{
			CheckBox cb = ((CheckBox) findViewById(R.id.checkBox1));
			cb.setChecked(cb.isChecked() ? false : true);
			break;
		}
		case R.id.exclude_dalvik:
		{
			CheckBox cb = ((CheckBox) findViewById(R.id.dk));
			cb.setChecked(cb.isChecked() ? false : true);
			break;
		}
		case R.id.exclude_gm:
		{
			CheckBox cb = ((CheckBox) findViewById(R.id.gm));
			cb.setChecked(cb.isChecked() ? false : true);
			break;
		}
		default:
			break;
		}
	}

	private void showRetentionDialog()
	{
		List<CharSequence> ch = new ArrayList<CharSequence>();
		ch.add("Keep All Nandroid Backups");
		ch.add("Keep 1 Nandroid Backup");
		// Adds entries 2 to 10, giving eleven choices whose index equals the number kept, with 0
		// meaning keep all.
		for (int i = 2; i <= 10; i++)
		{
			ch.add("Keep " + i + " Nandroid Backups");
		}
		// The current bkretn is pre-selected; choosing an entry stores its index and updates the
		// label, then closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.backup_retention).setSingleChoiceItems(ch.toArray(new CharSequence[ch.size()]), bkretn, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				bkretn = which;
				((TextView) findViewById(R.id.TextView09)).setText(Keys.BackupRetentionPolicy.getStringRepresentation(which));
				dialog.dismiss();
			}
		}).show();
	}

	protected List<StringPair> pts;

	private void showPartsDialog()
	{
		new PartitionChooserDialog().show(this, new PartitionChooserDialog.ChooseListener()
		{

			@Override
			public void onChoose(List<StringPair> s)
			{
				setPartitions(s);
			}

		});
	}

	/**
	 * Ignores null or empty input, so the previous selection and text stay in place.
	 */
	private void setPartitions(List<StringPair> s)
	{
		if (s == null || s.size() == 0)
			return;
		this.pts = s;
		StringBuilder sb = new StringBuilder();
		// Joins names with ", " before all but the last; names "boot", "system" give "boot,
		// system".
		for (int i = 0; i < s.size() - 1; i++)
		{
			StringPair p = s.get(i);
			sb.append(p.name + ", ");
		}
		sb.append(s.get(s.size() - 1).name);
		((EditText) (findViewById(R.id.EditText01))).setText(sb.toString());
	}

	private void showTypeDialog()
	{
		final String[] name =
		{ "TWRP", "Clockworkmod" };
		new AlertDialog.Builder(this).setTitle(R.string.backup_type).setItems(name, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				backup_type = which;
				((TextView) findViewById(R.id.device)).setText(name[which]);
				updateExtraPanels();
			}
		}).show();
	}

	private void showModeDialog()
	{
		// Mode names come from an adapter built for the current backup type, so a later type
		// change can change the names offered.
		final BackupModeListAdapter adp = new BackupModeListAdapter(backup_type, this);
		new AlertDialog.Builder(this).setTitle(R.string.title_backup_mode).setAdapter(adp, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The chosen index becomes backup_mode directly, so list order must match the mode
				// numbers used in startBackup and updateExtraPanels.
				backup_mode = which;
				((TextView) findViewById(R.id.TextView01)).setText(adp.names[which]);
				updateExtraPanels();
			}
		}).show();
	}

	private void showPathsDialog()
	{
		final List<String> list = new ArrayList<String>();
		// listFiles returns null when the path is not a readable directory, hence the null checks
		// before each loop.
		File[] fls = (new File("/mnt/").listFiles());
		list.add("Enter Path Manually");
		list.add("/sdcard");
		list.add("/external_sd");
		list.add("/data/media");
		if (fls != null)
			for (File s : fls)
			{
				list.add(s.getAbsolutePath());
			}
		 fls = (new File("/storage/").listFiles());
		if (fls != null)
			for (File s : fls)
			{
				list.add(s.getAbsolutePath());
			}
		new AlertDialog.Builder(this).setTitle(R.string.backup_type).setItems(list.toArray(new String[list.size()]), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Index 0 is the "Enter Path Manually" entry; every other index is a path string
				// used as is.
				if (which == 0)
				{
					showEnterPathDialog();
				}
				else
				{
					save_path = list.get(which);
					((TextView) findViewById(R.id.TextView03)).setText(list.get(which));
				}
			}
		}).show();
	}
	
	private void showEnterPathDialog()
	{
		final EditText txt = new EditText(this);
		new AlertDialog.Builder(this).setMessage("Enter your save path.").setView(txt).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String s = txt.getText().toString();
				// A blank entry only shows a toast and keeps the previous save_path.
				if (s.length() == 0)
				{
					Toast.makeText(CustomBackupActivity.this, "Path cannot be blank!", Toast.LENGTH_LONG).show();
				}
				else
				{
					save_path = s;
					((TextView) findViewById(R.id.TextView03)).setText(s);
				}
			}
		}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private void showNameDialog()
	{
		new AlertDialog.Builder(this).setTitle(R.string.backup_type).setItems(Keys.BackupNameType.names, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The chosen index is both the stored name type and the key for the label shown.
				backup_name_type = which;
				((TextView) findViewById(R.id.TextView05)).setText(Keys.BackupNameType.getStringName(which));
				updateExtraPanels();
			}
		}).show();

	}
	

	/**
	 * One cursor is shared by every method, and each read first moves it to the requested row, so
	 * callers must not rely on its position between calls.
	 */
	public static class UploadServiceSpinnerAdapter implements SpinnerAdapter
	{

		private UploadServiceDatabase db;
		private Cursor data;
		/**
		 * The database is opened and queried at construction; the cursor stays open until close is
		 * called.
		 */
		public UploadServiceSpinnerAdapter(Context c)
		{
			db = new UploadServiceDatabase(c);
			db.open();
			data = db.getServices();
		}
		
		public void close()
		{
			data.close();
			db.close();
		}
		
		/**
		 * Returns the row position whose "type" and "dbid" match, or -1 when the cursor is empty
		 * or no row matches. For rows (0, 5) and (1, 2), asking for type 1, id 2 fails on row 0,
		 * moves to row 1, matches and returns 1.
		 */
		public int getPositionForTypeAndId(int type, int id)
		{
			if(data.getCount() == 0)
				return -1;
			if(!data.moveToFirst())
				return -1;
			int pos = -1;
			if(data.getInt(data.getColumnIndex("type")) == type && data.getInt(data.getColumnIndex("dbid")) == id)
				return data.getPosition();
			do
			{
				if(!data.moveToNext())
					return pos;
				if(data.getInt(data.getColumnIndex("type")) == type && data.getInt(data.getColumnIndex("dbid")) == id)
				{
					pos = data.getPosition();
					break;
				}
			}
			while (true);
			return pos;
		}
		
		/**
		 * Returns -1 for an empty cursor; otherwise reads the "type" column of the row at pos.
		 */
		public int getType(int pos)
		{
			if(data.getCount() == 0)
				return -1;
			data.moveToPosition(pos);
			return data.getInt(data.getColumnIndex("type"));

		}
		
		/**
		 * Returns -1 for an empty cursor; otherwise reads the "dbid" column, which startBackup
		 * sends as the "id" extra.
		 */
		public int getId(int position)
		{
			if(data.getCount() == 0)
				return -1;
			data.moveToPosition(position);
			return data.getInt(data.getColumnIndex("dbid"));
		}
		
		@Override
		public int getCount()
		{
			return data.getCount();
		}

		/**
		 * Rows are not exposed as objects; the activity reads them through getId and getType by
		 * position.
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		/**
		 * Reuses the passed view when there is one, then fills the name from
		 * Keys.Online.service_names indexed by the row's type, the "extra1" column as the second
		 * line, and an icon for types 0 and 1.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			if(v == null)
			{
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_upload_service, null);
			}
			data.moveToPosition(position);
			int type = data.getInt(data.getColumnIndex("type"));
			((TextView)v.findViewById(R.id.textView1)).setText(Keys.Online.service_names[type]);
			((TextView)v.findViewById(R.id.textView2)).setText(data.getString(data.getColumnIndex("extra1")));
			switch(type)
			{
			case 0:
				((ImageView)v.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_ftp);
				break;
			case 1:
				((ImageView)v.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_google_dirve);
			}
			return v;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 0;
		}

		@Override
		public boolean isEmpty()
		{
			return data.getCount() == 0;
		}

		/**
		 * No observers are kept, so the spinner is never told of changes; the rows are those the
		 * cursor returned at construction.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{		
		}

		/**
		 * Fills drop-down rows the same way as getView.
		 */
		@Override
		public View getDropDownView(int position, View v, ViewGroup parent)
		{
			if(v == null)
			{
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_upload_service, null);
			}
			data.moveToPosition(position);
			int type = data.getInt(data.getColumnIndex("type"));
			((TextView)v.findViewById(R.id.textView1)).setText(Keys.Online.service_names[type]);
			((TextView)v.findViewById(R.id.textView2)).setText(data.getString(data.getColumnIndex("extra1")));
			switch(type)
			{
			case 0:
				((ImageView)v.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_ftp);
				break;
			case 1:
				((ImageView)v.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_google_dirve);
			}
			return v;
		}
		
	}
	
}
