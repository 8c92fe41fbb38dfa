/*
 * Installs the onandroid script behind a progress dialog that cannot be cancelled. The script is
 * downloaded, made executable, has its line endings converted in a root shell, and then its
 * version is stored in preferences. installOnandroid is static so that InitFirstRunAsync can reuse
 * it without the dialog. It fetches the version text first, and a download happens only when that
 * text is non-null. The task hands its boolean result to an optional InstallListener and then
 * shows an error dialog if errorLog has text. showNewInstallDialog asks the user first.
 */
package com.obnenor.onnandbup.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.ext.Keys;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;

public class DownlaodAndInstallAsync extends
		AsyncTask<Void, String, Boolean>
{

	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Filled only in doInBackground, with one line when installation returns false; read by
	 * showErrorDialog.
	 */
	private StringBuilder errorLog;
	private InstallListener listener;
	

	/**
	 * Leaves listener null, so onPostExecute skips the callback and only the error dialog reports
	 * a failure.
	 */
	public DownlaodAndInstallAsync(Context context)
	{
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.title_please_wait);
		progressDialog.setCancelable(false);
		errorLog = new StringBuilder();
	}
	
	public DownlaodAndInstallAsync(Context context, InstallListener listener)
	{
		this.context = context;
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(R.string.title_please_wait);
		progressDialog.setCancelable(false);
		this.listener = listener;
		errorLog = new StringBuilder();
	}

	
	@Override
	protected void onPostExecute(Boolean b)
	{
		// Any exception from dismiss is swallowed so that the listener and error dialog still run.
		if (progressDialog != null && progressDialog.isShowing())
			try
			{
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e)
			{

			}
		
		
		if (listener != null)
			listener.onInstall(b);
		
		// Called after the listener, so a failure reaches both the caller and the user.
		showErrorDialog();
	}

	private void showErrorDialog()
	{
		String err = errorLog.toString();
		// An empty log means success, and no dialog is shown.
		if (err.length() > 0)
		{
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle("Error")
			.setMessage("The following errors occured while trying to install the script:\n\n"+err)
			.setPositiveButton(R.string.button_close, null);
			
			builder.show();
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(String... values)
	{
		progressDialog.setMessage(values[0]);
	}

	public static boolean installOnandroid(Context context)
	{
		// A null version means the version fetch failed; nothing is downloaded and the method
		// returns false.
		String version = getVersion();
		if (version != null)
		{
			
			if (downloadOnandroid(context))
			{
				try
				{
					// Both commands run in order in one root shell: first the file is made
					// executable, then busybox converts its line endings in place. waitForFinish
					// blocks until both complete.
					RootTools.getShell(true).add(new CommandCapture(0,
							"chmod 0755 /data/data/com.obnenor.onnandbup/files/onandroid",
							"busybox dos2unix /data/data/com.obnenor.onnandbup/files/onandroid")).waitForFinish();

					SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context).edit();
					// Reached only when both shell commands completed without an exception; commit
					// writes the version synchronously.
					sp.putString("key_script_version", version);
					sp.commit();
					Keys.setInstalledLatest(context);
					return true;
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return false;
	}
		
		/**
		 * Copies the response in 1024-byte chunks until read returns -1. Any exception during
		 * connect, read, write or close returns false, so installOnandroid skips the shell step.
		 */
		private static boolean downloadOnandroid(Context context)
		{
			try{
				URL url = new URL(
						"https://scripts.example/OnlineNandroid/master/onandroid");
				URLConnection connection = url.openConnection();
				connection.connect();
				InputStream input = new BufferedInputStream(url.openStream());
				// written beside the script and put in its place once whole
				OutputStream output= context.openFileOutput("onandroid.part", Context.MODE_WORLD_READABLE);

				byte data[] = new byte[1024];
				long total = 0;
				int count = 0;
				while ((count = input.read(data)) != -1)
				{
					total += count;
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
				new File(context.getFilesDir(), "onandroid.part").renameTo(new File(context.getFilesDir(), "onandroid"));
			}
			catch (Exception e) {
				return false;
			}
			
			return true;
		}

		private void copyError(Exception e)
		{
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			errorLog.append(sw.toString() + "\n");
		}

		/**
		 * Returns only the first line of the version file, or null on any failure; unlike the
		 * instance variant in InitFirstRunAsync, it records nothing.
		 */
		private static String getVersion()
		{
			String version = null;
			try
			{
				URL url = new URL(
						"https://scripts.example/OnlineNandroid/master/version");
				URLConnection connection = url.openConnection();
				connection.connect();


				BufferedReader buf = new BufferedReader(
						new InputStreamReader(url.openStream()));
				version = buf.readLine();


				buf.close();

			} catch (Exception e)
			{
			}
			return version;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Shown in the progress dialog through onProgressUpdate.
			publishProgress("Installing onandroid script...");
			if (installOnandroid(context))
				return true;
			errorLog.append("The script could not be downloaded or installed.\n");
			return false;
		}
		
		/**
		 * No calls only onCancel. Yes starts a new task with the same listener, and that task's
		 * onInstall later reports the result.
		 */
		public static void showNewInstallDialog(final Context context, final InstallListener listener)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(R.string.title_install_onanroid);
			b.setMessage(R.string.msg_install_onandroid);
			b.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					listener.onCancel();
				}
			});
			
			b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					new DownlaodAndInstallAsync(context, listener).execute();
				}
			});
			b.show();
		}
		
		/**
		 * onInstall comes from onPostExecute with the install result; onCancel comes only from the
		 * dialog's no button.
		 */
		public static interface InstallListener
		{
			public void onInstall(boolean success);
			public void onCancel();
		}
}
