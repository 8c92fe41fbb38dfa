/*
 * Shows the screen that follows a backup. The backup's path arrives as the "path" intent extra and
 * is displayed. Two tappable text views either hand that path to an external restore activity or
 * open the app's backup log. onCreate applies the light typeface across the layout, wires both
 * views to this activity's onClick, and keeps the path in a field so onClick can forward it later.
 */
package com.obnenor.onnandbup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PostBackupActivity extends ActionBarActivity implements View.OnClickListener {

	/**
	 * Backup location read from the launching intent's "path" extra. It is null when the extra is
	 * absent, and it is forwarded unchanged as NANDROID_PATH.
	 */
	private String path;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_backup);
		setFont();
		
		findViewById(R.id.textView4).setOnClickListener(this);
		findViewById(R.id.textView5).setOnClickListener(this);
		
		path = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.textView3)).setText(path);
		
		
	}
	
	/**
	 * Loads the Roboto Light asset font once per call and applies it to each view collected under
	 * R.id.root that is a TextView.
	 */
	private void setFont() {
		Typeface font_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		List<View> vws = getAllChildren(findViewById(R.id.root));
		for (View v : vws)
			if (v instanceof TextView)
				((TextView) v).setTypeface(font_light);
			else if (v instanceof Button)
				((Button) v).setTypeface(font_light);
	}
	
	/**
	 * Recursively flattens a view tree. A non-group view returns a one-element list holding
	 * itself. A ViewGroup adds, for each child, itself followed by that child's subtree, so a
	 * group with two leaf children gives [group, a, group, b]. A group with no children gives an
	 * empty list, without even the group itself.
	 */
	private ArrayList<View> getAllChildren(View v) {

	    if (!(v instanceof ViewGroup)) {
	        ArrayList<View> viewArrayList = new ArrayList<View>();
	        viewArrayList.add(v);
	        return viewArrayList;
	    }

	    ArrayList<View> result = new ArrayList<View>();

	    ViewGroup vg = (ViewGroup) v;
	    for (int i = 0; i < vg.getChildCount(); i++) {

	        View child = vg.getChildAt(i);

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
		case R.id.textView4:
			try {				
				// This implicit action is handled by another app. If nothing resolves it,
				// startActivity throws ActivityNotFoundException, and the catch below turns that
				// into a dialog offering to fetch that app.
				Intent i = new Intent("android.intent.action.NANDROID_RESTORE");
				i.putExtra("NANDROID_PATH", path);
				i.putExtra("decomp", true);
				startActivity(i);
			} catch (Exception e) {
				new AlertDialog.Builder(this)
						.setTitle("Get Nandroid Manager")
						.setMessage(
								"So what is Nandroid Manager? Well its an app that allows you to view, explore, and edit your nandroid backups!\n\nCurrent features:\n"
										+ "* Support for TWRP and Clockworkmod (v5 & v6) backups.\n"
										+ "* Delete and rename backups.\n"
										+ "* Verify MD5 of backups.\n"
										+ "* Compress backups to zip.\n"
										+ "* Extract files from backup files.\n"
										+ "* Restore SMS data from nandroid backup.\n"
										+ "* Restore Wifi data from nandroid backup.\n"
										+ "* Restore Bluetooth data from nandroid backup.\n"
										+ "* Restore call logs.\n"
										+ "* Restore apps+data from nandroid backup.\n"
										+ "* Flash Recovery.\n"
										+ "* Explore contents of backup files.")
						.setNegativeButton(R.string.button_close, null)
						.setPositiveButton("Get Nandroid Manager",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The market: URI opens the device's store app on a
										// package search for the app that handles the restore
										// action above.
										Intent browserIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("market://search?q=pname:com.example.bkrestore"));
										startActivity(browserIntent);

									}
								}).show();
			}
			break;
		case R.id.textView5:
			// Opens the log viewer on the app backup log rather than on a specific backup.
			Intent i = new Intent(this, LogViewActivity.class);
			i.putExtra("type", LogViewActivity.APP_BACKUP_LOG);
			startActivity(i);
			break;
		}
		
	}
	
	


}
