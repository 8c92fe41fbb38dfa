/*
 * Reads a fixed log file through a root shell and shows it in a dialog with share, copy and close
 * buttons. show() displays a placeholder, runs readLog() on a background thread and stores the
 * text in data before putting it into the dialog; both buttons act on data. readLog() can also be
 * called on its own and returns the log, an exception message or a not-found notice.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.obnenor.onnandbup.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;

public class LogDialog implements DialogInterface.OnClickListener {
	private static final String log = "/data/local/tmp/onandroid.log";
	private Context context;
	/**
	 * Null until the background read finishes, so sharing or copying before then passes null.
	 */
	private String data;

	public LogDialog(Context c) {
		context = c;
	}

	public void show() {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.title_log);
		b.setCancelable(true);
		b.setPositiveButton(R.string.share, this);
		b.setNeutralButton(R.string.copy, this);
		b.setNegativeButton(R.string.button_close, null);
		b.setMessage("Loading...");
		final AlertDialog d = b.show();
		// the root shell read runs off the UI thread and fills the dialog when done
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return readLog();
			}

			@Override
			protected void onPostExecute(String result) {
				data = result;
				d.setMessage(data);
			}
		}.execute();
	}

	public static String readLog() {
		// Existence is checked from the app's own process before root is used to read the file.
		if (new File(log).exists()) {
			final StringBuilder sb = new StringBuilder();
			try {

				Command c = new Command(0, "cat " + log) {

					@Override
					public void output(int arg0, String line) {
						// Each line gets its newline back, so the result ends with one.
						sb.append(line + "\n");

					}
				};
				// Blocks the calling thread until cat finishes, so the whole log is returned.
				RootTools.getShell(true).add(c).waitForFinish();
			} catch (Exception e) {
				// The exception text is returned in place of the log, so the dialog shows it as
				// the content.
				return e.getLocalizedMessage();
			}
			return sb.toString();
		} else {
			return "No log file found!";
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Share and copy both use the text read for show(), not a fresh read.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			try {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, data);
				// Wrapped in a chooser; if starting it fails, a toast reports it.
				context.startActivity(Intent.createChooser(i, "Share Via"));
			} catch (Exception e) {
				Toast.makeText(context,
						R.string.str_alert_not_able_share_with,
						Toast.LENGTH_LONG).show();
			}

			break;
		case DialogInterface.BUTTON_NEUTRAL:
			ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cb.setText(data);
			Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
			break;
		}

	}
}
