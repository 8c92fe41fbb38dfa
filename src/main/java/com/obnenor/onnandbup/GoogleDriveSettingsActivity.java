/*
 * Adds or edits a Google Drive upload service. With no "id" extra it opens the Google account
 * picker and, once an account is chosen, builds a Drive client for it. With an id it loads the
 * stored account and folder title and builds the client straight away. Either path ends in init,
 * which shows the account and loads the Drive storage quota in the background. The save menu item
 * inserts or updates the entry, and cancel deletes a stored entry after confirmation.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.obnenor.onnandbup.database.GoogleDriveServiceDatabase;
import com.obnenor.onnandbup.database.UploadServiceDatabase;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("deprecation")
public class GoogleDriveSettingsActivity extends ActionBarActivity implements View.OnClickListener
{
	/**
	 * Request codes that onActivityResult switches on to tell the account picker apart from an
	 * authorization retry.
	 */
	private final static int CODE_ACCOUNT_SELECT = 0, RESOLVE_CONNECTION_REQUEST_CODE = 1, CODE_SELECT_FOLDER = 2;
	
	private String accountName;
	private String saveTitle = "<>";
	private Drive service;
	/**
	 * -1 marks a new service; any other value is the stored entry's id taken from the intent.
	 */
	private int id = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_drive_settings);
		findViewById(R.id.save_loc).setOnClickListener(this);
		id = getIntent().getIntExtra("id", -1);
		if(id == -1)
		{
			try
			{
				// Restricts the picker to accounts of type com.google. If no activity can handle
				// the intent, the exception is swallowed and the screen stays open with no account
				// set.
				Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
				startActivityForResult(intent, CODE_ACCOUNT_SELECT);
			}
			catch (ActivityNotFoundException e){}
		}
		else
		{
			GoogleDriveServiceDatabase.GDrive d = GoogleDriveServiceDatabase.getGDriveEntry(this, id);
			accountName = d.account;
			saveTitle = d.fname;
			Collection<String> scopes = new ArrayList<String>();
            // Full Drive scope; the credential authorizes requests for the selected account
            // through OAuth2.
            scopes.add(DriveScopes.DRIVE); 
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, scopes); 
            credential.setSelectedAccountName(accountName);
            service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Online Nandroid Backup").build();
            init();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    getMenuInflater().inflate(R.menu.tasker_settings_menu, menu);
	    MenuItem i = menu.findItem(R.id.save);
		MenuItemCompat.setShowAsAction(i, MenuItem.SHOW_AS_ACTION_ALWAYS);
		i = menu.findItem(R.id.cancel);
		MenuItemCompat.setShowAsAction(i, MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.save:
				setResult(RESULT_OK);
				save();
				finish();
				break;
			case R.id.cancel:
				if(id != -1)
				{
					new AlertDialog.Builder(this)
						.setTitle("Delete")
						.setMessage("Are you sure you want to delete this Google Drive upload service?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								UploadServiceDatabase.removeGoogleDrive(GoogleDriveSettingsActivity.this, id);
								finish();
							}
						})
						.setNegativeButton(R.string.button_cancel, null).show();
				}
				else
					finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	private void save()
	{
		// New entries go through UploadServiceDatabase. Stored ones update the Drive table, then
		// the upload-service entry's extra with the account name. Both paths store accountName and
		// saveTitle.
		if(id == -1)
		{
			UploadServiceDatabase db = new UploadServiceDatabase(this);
			db.open();
			db.addGoogleDriveService(this, accountName, "asdf", saveTitle);
			db.close();
		}
		else
		{
			GoogleDriveServiceDatabase d = new GoogleDriveServiceDatabase(this);
			d.open();
			d.update(id, accountName, "asdf", saveTitle);
			d.close();
			// 1 marks a Google Drive service entry
			UploadServiceDatabase.updateEntryExtra(this, id, 1, accountName);
		}
		finish();
	}
	
    private void selectFolder()
    {
    }
	
	private void init()
	{
		((TextView) findViewById(R.id.textView1)).setText(accountName);
		new DriveInfoLoad().execute();
	}

	@Override
	protected void onActivityResult(int code, int result, Intent data)
	{
		// A non-OK result closes the screen only for the account picker request or code -1; non-OK
		// results for other requests are ignored.
		if(result == RESULT_OK)
		{
			switch (code)
			{
				case CODE_ACCOUNT_SELECT:
					Collection<String> scopes = new ArrayList<String>();
		            scopes.add(DriveScopes.DRIVE); 
		            // The picker returns the chosen name in the authAccount extra, and the Drive
		            // client is rebuilt for that account before init queries Drive.
		            accountName = data.getStringExtra("authAccount");
		            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, scopes); 
		            credential.setSelectedAccountName(accountName);
		            service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("Online Nandroid Backup").build();
					init();
					break;
				// After the user grants access, init runs the quota load again.
				case RESOLVE_CONNECTION_REQUEST_CODE:
					init();
					break;
			}
		}
		else
		{
			if(code == CODE_ACCOUNT_SELECT || code == -1)
				finish();
		}
	}
	
	private class DriveInfoLoad extends AsyncTask<Void, Void, Void>
	{
		private long total;
		private long used;
		private int p;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			((ProgressBar) findViewById(R.id.progressBar1)).setIndeterminate(true);
			((TextView) findViewById(R.id.textView5)).setText("Loading...");
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Quota values come from the About resource. p is the used share truncated to a
				// whole percent: 1 GB used of 4 GB total gives 25.
				About about = service.about().get().execute();
				total = about.getQuotaBytesTotal();
				used = about.getQuotaBytesUsedAggregate();
				p = (int) (((float) used / (float) total) * 100);
			} catch (UserRecoverableAuthIOException e)
			{
				// When the account still needs consent, the consent screen is launched with
				// RESOLVE_CONNECTION_REQUEST_CODE. On this path, as on an IOException, the quota
				// fields keep their previous values, 0 on the first run.
				startActivityForResult(e.getIntent(), RESOLVE_CONNECTION_REQUEST_CODE);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground, switching the bar from indeterminate to the
		 * computed percentage.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			((ProgressBar) findViewById(R.id.progressBar1)).setIndeterminate(false);
			((ProgressBar) findViewById(R.id.progressBar1)).setProgress(p);
			((TextView) findViewById(R.id.textView5)).setText(format(used) + " (" + p + "%) of " + format(total) + " used");
		}
		
		/**
		 * Picks a 1024-based unit from the number of digit groups. For 1536, log base 1024 is
		 * about 1.06, giving group 1 and "1.5 KB". Zero or negative sizes print "0".
		 */
		public String format(long size)
		{
		    if(size <= 0) return "0";
		    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
		    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.save_loc:
				selectFolder();
				break;
		}
	}
}
