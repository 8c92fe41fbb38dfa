/*
 * Shows the outcome of a backup upload from the starting intent's extras and offers a retry on
 * failure. The "data" extra fills the message text. A missing "path" extra is treated as success,
 * which hides the retry button and shows a success title. Retry hands the same extras to
 * UploadBackupService and closes the screen.
 */
package com.obnenor.onnandbup;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obnenor.onnandbup.service.UploadBackupService;

import java.util.ArrayList;
import java.util.List;

public class UploadBackupErrorActivity extends ActionBarActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_backup_error);
		// Without a path there is nothing to upload again, so the retry button is hidden.
		if(getIntent().getStringExtra("path") == null)
		{
			findViewById(R.id.button1).setVisibility(View.GONE);
			((TextView)findViewById(R.id.textView1)).setText("Upload Successful!");
		}
		setFont();
		((TextView)findViewById(R.id.txt)).setText(getIntent().getStringExtra("data"));
		findViewById(R.id.button1).setOnClickListener(this);
	}
	private void setFont()
	{
    	Typeface font_light = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		// Applies Roboto Light to each view found under root.
		List<View> vws = getAllChildren(findViewById(R.id.root));
		for(View v : vws)
    	{
    		if(v instanceof TextView)
    		{
    			((TextView)v).setTypeface(font_light);
    		}
    		else if(v instanceof Button)
    		{
    			((Button)v).setTypeface(font_light);
    		}
    	}
		
		
	}
	 /**
	  * A plain view returns itself; a group yields itself before each child's flattened views, so
	  * a group with children a and b gives [group, a, group, b], and an empty group gives an empty
	  * list.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed with no further action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.button1:
			// Retry forwards the upload's extras (type, id, zip) with the same path and delete flag
			// to UploadBackupService. The delete flag defaults to false.
			Intent i = new Intent(this,UploadBackupService.class);
			i.putExtras(getIntent());
			i.putExtra("path", getIntent().getStringExtra("path"));
			i.putExtra("delete", getIntent().getBooleanExtra("delete", false));
			startService(i);
			// finish closes this screen once the retry has been handed to the service.
			finish();
			break;
		}
		
	}
}
