/*
 * Shows a closable alert, titled with the info string, whose message comes from the given string
 * resource id.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.obnenor.onnandbup.R;

public class InfoDialog  {
	public static void show(Context c,int str) {
		AlertDialog.Builder b = new AlertDialog.Builder(c);
		b.setTitle(R.string.title_info);
		b.setMessage(str);
		b.setPositiveButton(R.string.button_close, null);
		b.show();
	}
}
