/*
 * Shows a one-button info dialog explaining how to use the app as a Tasker plugin; the constructor
 * only prepares the builder, and each call to show() creates and displays a new dialog from it.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.obnenor.onnandbup.R;

public class TaskerInfoDialog {

	private AlertDialog.Builder builder;

	public TaskerInfoDialog(Context c) {
		builder = new AlertDialog.Builder(c);

		builder.setTitle(R.string.takser_support)
				.setMessage(
						"This app has built in Tasker pluging support. To use this app"
								+ " as a Tasker plugin select Plugin when adding an action"
								+ " in Tasker and select Online Nandroid Backup.\n\nNote: This feature is a pro feature!")
				.setPositiveButton(R.string.button_close, null);
	}

	public void show() {
		builder.show();
	}

}
