/*
 * Runs the onandroid backup script in a root shell on a background thread and streams every line
 * it prints into an EditText. The constructor reads the shell choice from default shared
 * preferences. doInBackground builds the command from that choice plus the caller's extra
 * arguments. Output lines pass through publishProgress to onProgressUpdate on the UI thread, and
 * onPostExecute reports to the BackupListener using the hasError flag set in doInBackground.
 */
package com.obnenor.onnandbup.async;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.obnenor.onnandbup.ext.AppLogger;
import com.stericson.RootTools.execution.Shell;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

public class BackupAsync extends AsyncTask<Void, String, String> {
	/**
	 * Preference key holding USE_ASH or USE_SH; InitFirstRunAsync writes it after checking for
	 * ash.
	 */
	public static final String KEY_SHELL = "USE_SHELL";
	public static final int USE_ASH = 0;
	public static final int USE_SH = 1;
	
	private int shell_type;
	private EditText outputView;
	private String extra;
	private boolean isRunning;
	private BackupListener listener;
	/**
	 * Set only on failure, together with hasError, so onPostExecute reads it only when it holds a
	 * stack trace.
	 */
	private StringWriter errorWriter;
	private boolean hasError;
	
	private BufferedReader buf;
	

	private OutputStreamWriter shellWriter;
	
	Runnable echoWriter = new Runnable() {
		
		@Override
		public void run() {
			try {
				while (true) {
					shellWriter.write("echo \"test\"");
					shellWriter.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	
	Runnable outputReader = new Runnable() {
		
		@Override
		public void run() {
			try {
				while (true) {
					String line = buf.readLine();
					if (line != null) {
						publishProgress(line);
					} else 
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	
	public BackupAsync (EditText view, String extra, BackupListener backupListener) {
		this.outputView = view;
		this.extra = extra;
		setRunning(false);
		this.listener = backupListener;
		hasError = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
		// Falls back to USE_ASH when the key was never written.
		shell_type = prefs.getInt(KEY_SHELL, USE_ASH);
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		isRunning = true;

		switch (shell_type) {

		case USE_ASH:
			publishProgress("\nUsing ash Shell\n");
			break;
		case USE_SH:
			publishProgress("\nUsing Default Shell\n");
			break;

		default:
			break;
		}
		
		// USE_ASH passes the script to ash as an argument, and USE_SH runs the path directly; any
		// other stored value keeps the ash form.
		String cmd = "ash /system/bin/onandroid " ;
		if (shell_type == USE_SH)
			cmd = "/system/bin/onandroid ";
			
		
		try {
			Shell s = Shell.startRootShell();

			Command c = new Command(0, cmd + extra) {
				
				@Override
				public void output(int arg0, String arg1) {
					// Each line the root shell prints for this command reaches the output view
					// through publishProgress.
					publishProgress(arg1);
				}
			};
			
			// Blocks this background thread until the command finishes or the very large timeout
			// passes, so onPostExecute follows the end of the backup.
			s.add(c).waitForFinish(10000000);
			
		} catch (Exception e1) {
			publishProgress(String.valueOf(e1.getLocalizedMessage()));
			isRunning = false;
			hasError = true;
			errorWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(errorWriter);
			e1.printStackTrace(writer);
			AppLogger.log(outputView.getContext(), e1);
			return null;
		}

		isRunning = false;
		return null;
	}

	

	@Override
	protected void onCancelled() {
		super.onCancelled();
		isRunning = false;
	}

	@Override
	protected void onPostExecute(String result) {
		if (hasError)
			listener.onError(errorWriter.toString());
		else
			listener.onFinish();
	}

	@Override
	protected void onProgressUpdate(String... values) {
		outputView.append(values[0]);
		outputView.requestFocus();
		// Puts the cursor on the last character so the view keeps the newest output in sight.
		outputView.setSelection(outputView.getText().toString().length() - 1);
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	/**
	 * Both callbacks run on the UI thread from onPostExecute; onError receives the captured stack
	 * trace text.
	 */
	public interface BackupListener {
		public void onFinish();
		public void onError(String msg);
	}
}
