/*
 * Shows one of two backup logs in a text view and lets the user share its text. onCreate reads the
 * int "type" extra, defaulting to the app backup log, and init picks the matching loader. Each
 * loader resets the shared StringBuilder sb, fills it with the log's lines and puts that text in
 * the view. The share menu item then sends whatever sb holds as plain text.
 */
package com.obnenor.onnandbup;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogViewActivity extends ActionBarActivity {

	/**
	 * Values for the "type" intent extra; any other value matches no case in init and loads
	 * nothing.
	 */
	public static final int APP_BACKUP_LOG = 0;
	public static final int ONANDROID_LOG = 1;
	
	/**
	 * Text of the loaded log, rebuilt by each loader and read again when sharing.
	 */
	private StringBuilder sb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log_view);
		
		Typeface font_light = Typeface.createFromAsset(this.getAssets(), "fonts/Roboto-Light.ttf");
		((TextView) findViewById(R.id.textView1)).setTypeface(font_light);
		
		int type = getIntent().getIntExtra("type", APP_BACKUP_LOG);
		
		init(type);
	}
	
	private void init(int type){
		switch(type){
		case APP_BACKUP_LOG:
			initAppBackupLog();
			break;
		case ONANDROID_LOG:
			initOnandroidLog();
			break;
		}
	}
	
	private void initOnandroidLog(){
		final String log = "/data/local/tmp/onandroid.log";
		
		sb = new StringBuilder();
		
		// If the file is missing, sb stays empty, so sharing sends an empty text.
		if(!(new File(log)).exists()){
			((TextView) findViewById(R.id.textView1)).setText("No log file exists.");
			return;
		}
		
		try {
			// the log is only readable as root, so read it through a root shell
			Command command = new Command(0, new String[]{"cat "+log}) {
		    @Override
		    public void output(int id, String line) {
		    	sb.append(line+"\n");
		    }
			};
			// Blocks until cat finishes so sb holds the lines before they are shown; errors are
			// ignored and whatever was read so far is displayed.
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception ex) {
		}
		
		((TextView) findViewById(R.id.textView1)).setText(sb.toString());
	}
	
	private void initAppBackupLog(){
		
		sb = new StringBuilder();
		
		try {
			// Reads from the app's private file storage; a missing file is logged and the view
			// shows empty text.
			InputStream instream = openFileInput("nandroid.log");
			BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
			String line;
			while ((line = reader.readLine()) != null) {
			   sb.append(line+"\n");		   
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		((TextView) findViewById(R.id.textView1)).setText(sb.toString());
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.log_view, menu);
		MenuItem menuItem = menu.findItem(R.id.share);
		// Keeps the share action on the action bar rather than in the overflow menu.
		MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
		case R.id.share:
			try {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				startActivity(Intent.createChooser(sendIntent, "Share Via"));
			} catch(Exception e){
				// Any failure building or starting the chooser shows this toast instead.
				Toast.makeText(this, R.string.str_alert_not_able_share_with, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
}
