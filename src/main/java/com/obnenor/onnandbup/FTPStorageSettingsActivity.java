/*
 * Adds or edits one FTP upload service. An "id" intent extra of -1, or no extra, starts a blank
 * form for a new entry; any other value loads that entry's address, port, credentials, protocol
 * index and remote folder. The protocol index and folder live in fields changed through dialogs,
 * while the text boxes are read only when testing or saving. The test button runs a background
 * connect, login and directory change against the server. The save menu item writes a new row or
 * updates the existing one before finishing.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnenor.onnandbup.database.UploadFTPServiceDatabase;
import com.obnenor.onnandbup.database.UploadServiceDatabase;
import com.obnenor.onnandbup.ext.Keys;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FTPStorageSettingsActivity extends ActionBarActivity implements View.OnClickListener
{
	/**
	 * Index into Keys.FTP.protcols. The connection test maps 1 to FTPS and 2 to FTPES, and leaves
	 * the client's security setting unchanged for any other value.
	 */
	private int protocol = 0;
	private String upload_location = "/";
	/**
	 * -1 means the screen is creating a new service rather than editing a stored one.
	 */
	private int id = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_storage_settings);
		// Runs after setContentView because setFont and init both look up views in the inflated
		// layout.
		this.setFont();
		this.initOnClick();
		this.init();
	}

	private void initOnClick()
	{
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.protocol).setOnClickListener(this);
		findViewById(R.id.save_location).setOnClickListener(this);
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
	
	private void init()
	{
		// Reads the id passed by the caller; for a stored entry the form fields are filled from
		// the FTP record returned by getFTP.
		id = getIntent().getIntExtra("id", -1);
		if(id != -1)
		{
			UploadFTPServiceDatabase.FTP f = UploadFTPServiceDatabase.getFTP(this, id);
			((EditText) findViewById(R.id.address)).setText(f.address);
			((EditText) findViewById(R.id.port)).setText(f.port);
			((EditText) findViewById(R.id.username)).setText(f.user);
			((EditText) findViewById(R.id.password)).setText(f.pass);
			upload_location = f.location;
			((TextView) findViewById(R.id.TextView07)).setText(upload_location);
			protocol = f.protocol;
			((TextView) findViewById(R.id.TextView04)).setText(Keys.FTP.protcols[protocol]);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch(item.getItemId())
		{
			case R.id.save:
				save();
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.cancel:
				// For a stored service Cancel becomes a delete prompt; for a new one it just
				// closes without saving.
				if(id != -1)
				{
					new AlertDialog.Builder(this)
						.setTitle("Delete")
						.setMessage("Are you sure you want to delete this FTP upload service?")
						.setPositiveButton("Delete", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								UploadServiceDatabase.removeFTP(FTPStorageSettingsActivity.this, id);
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
	
	private void setFont()
	{
		Typeface font_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		// Applies the light Roboto font to every TextView in the list returned for the root view.
		List<View> vws = getAllChildren(findViewById(R.id.root));
		for(View v : vws)
		{
			if(v instanceof TextView)
				((TextView) v).setTypeface(font_light);
			else if(v instanceof Button)
				((Button) v).setTypeface(font_light);
		}
	}
	
	/**
	 * Walks the view tree recursively. A non-group returns a one-element list holding itself. A
	 * group returns, for each child, itself followed by that child's whole subtree, so a group
	 * with no children yields an empty list.
	 */
	private ArrayList<View> getAllChildren(View v)
	{
		if(!(v instanceof ViewGroup))
		{
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			return viewArrayList;
		}
		ArrayList<View> result = new ArrayList<View>();
		ViewGroup vg = (ViewGroup) v;
		for(int i = 0; i < vg.getChildCount(); i++)
		{
			View child = vg.getChildAt(i);
			ArrayList<View> viewArrayList = new ArrayList<View>();
			viewArrayList.add(v);
			viewArrayList.addAll(getAllChildren(child));
			result.addAll(viewArrayList);
		}
		return result;
	}

	private class FTPConnectTest extends AsyncTask<Void, Void, String>
	{
		private String address, username, pass;
		private int port;
		private Context c;
		private ProgressDialog prj;

		/**
		 * Falls back to the standard FTP port 21.
		 */
		public FTPConnectTest(String address, String username, String pass)
		{
			this(address, 21, username, pass);
		}

		public FTPConnectTest(String address, int port, String username,
				String pass)
		{
			this.address = address;
			this.port = port;
			this.username = username;
			this.pass = pass;
			this.c = FTPStorageSettingsActivity.this;
			// The progress dialog is shown from the constructor, so the task must be built on the
			// UI thread; onPostExecute dismisses it.
			prj = new ProgressDialog(c);
			prj.setTitle(R.string.test_connection);
			prj.setCancelable(false);
			prj.setMessage("Testing FTP connection...");
			prj.show();
		}

		@Override
		protected String doInBackground(Void... arg0)
		{
			FTPClient f = new FTPClient();
			// protocol and upload_location are read from the activity when the task runs, so they
			// reflect the latest dialog choices. The address and credentials, by contrast, were
			// captured at construction.
			if (protocol == 1)
				f.setSecurity(FTPClient.SECURITY_FTPS);
			else if (protocol == 2)
				f.setSecurity(FTPClient.SECURITY_FTPES);
			String s;
			try
			{
				f.connect(address, port);
				f.login(username, pass);
				f.changeDirectory(upload_location);
				f.disconnect(true);
				// A null result signals success to onPostExecute; each caught failure returns the
				// exception's localized message instead.
				s = null;
			} catch (IllegalStateException e)
			{
				e.printStackTrace();
				s = e.getLocalizedMessage();
			} catch (IOException e)
			{
				e.printStackTrace();
				s = e.getLocalizedMessage();
			} catch (FTPIllegalReplyException e)
			{
				e.printStackTrace();
				s = e.getLocalizedMessage();
			} catch (FTPException e)
			{
				e.printStackTrace();
				s = e.getLocalizedMessage();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				// Any exception from dismissing is ignored so the result dialog is still shown.
				prj.dismiss();
			} catch (Exception e)
			{
			}
			if (result == null)
				new AlertDialog.Builder(c).setTitle(R.string.test_connection)
						.setMessage("Connection to FTP server successful!")
						.setPositiveButton(R.string.button_close, null).show();
			else
				new AlertDialog.Builder(c)
						.setTitle(R.string.test_connection)
						.setMessage(
								"The following error occured when trying to connect to FTP server: \n\n"
										+ result)
						.setPositiveButton(R.string.button_close, null).show();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.button1:
				String address = ((EditText) findViewById(R.id.address)).getText().toString();
				String port = ((EditText) findViewById(R.id.port)).getText().toString();
				String user = ((EditText) findViewById(R.id.username)).getText().toString();
				String pass = ((EditText) findViewById(R.id.password)).getText().toString();
				
				
				// A blank port uses the three-argument constructor and thus port 21. Non-numeric
				// text makes Integer.parseInt throw NumberFormatException here.
				if(port.length() == 0)
					new FTPConnectTest(address, user, pass).execute();
				else
					new FTPConnectTest(address, Integer.parseInt(port), user, pass).execute();
				break;
			case R.id.protocol:
				showProtocolDialog();
				break;
			case R.id.save_location:
				// The typed folder replaces upload_location and its label only on OK; Close leaves
				// both unchanged.
				final EditText txt = new EditText(this);
				txt.setText(upload_location);
				new AlertDialog.Builder(this)
					.setTitle(R.string.upload_location)
					.setMessage("This is the location on the server where the backups will be uploaded to.")
					.setView(txt)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							upload_location = txt.getText().toString();
							((TextView) findViewById(R.id.TextView07)).setText(txt.getText().toString());
						}
					})
					.setNegativeButton(R.string.button_close, null).show();
				break;
		}
	}
	
	private void showProtocolDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.protocol)
			.setItems(Keys.FTP.protcols, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// which is the tapped row's position in protcols, so it is the same index the
					// connection test and save use.
					FTPStorageSettingsActivity.this.protocol = which;
					((TextView) findViewById(R.id.TextView04)).setText(Keys.FTP.protcols[which]);
				}
			}).show();
	}
	
	private void save()
	{
		String address = ((EditText) findViewById(R.id.address)).getText().toString();
		String portt = ((EditText) findViewById(R.id.port)).getText().toString();
		String user = ((EditText) findViewById(R.id.username)).getText().toString();
		String pass = ((EditText) findViewById(R.id.password)).getText().toString();
		// Port defaults to 21 when the box is empty, matching the connection test.
		int port = 21;
		
		if(portt.length() != 0)
			port = Integer.parseInt(portt);
		// New services go through UploadServiceDatabase.addFTPService. Existing ones update the
		// FTP table, then refresh the upload-service entry's extra with the address.
		if(id == -1)
		{
			UploadServiceDatabase db = new UploadServiceDatabase(this);
			db.open();
			db.addFTPService(this, address, port, protocol, user, pass, upload_location);
			db.close();
		}
		else
		{
			UploadFTPServiceDatabase db = new UploadFTPServiceDatabase(this);
			db.open();
			db.update(id, address, port, protocol, user, pass, upload_location);
			db.close();
			// 0 marks an FTP service entry
			UploadServiceDatabase.updateEntryExtra(this, id, 0, address);
		}
	}
}
