/*
 * Connects to an FTP server in the background and, on success, opens a dialog for choosing a
 * directory. show() starts an FTPConnect task whose constructor puts up a progress dialog, so it
 * must be called on the UI thread. The task connects with the chosen security, logs in and lists
 * the remote working directory, keeping only directories. Its result is null on success, when the
 * logged-in client is handed to the outer object and the chooser layout is shown, and otherwise
 * holds the error message, which appears in an alert.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import com.obnenor.onnandbup.R;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FTPDirectroryChooserDialog {
	private String currentDir = "/";
	private AlertDialog dialog;
	private View root;
	private Context context;
	private String address, username, pass;
	private int port, protocol;
	private FTPClient client;
	private ProgressDialog progressDialog;

	public FTPDirectroryChooserDialog(String address, int port,
			String username, String pass, final Context c, int protocol) {
		this.address = address;
		this.port = port;
		this.username = username;
		this.pass = pass;
		context = c;
		this.protocol = protocol;
	}

	public void show() {
		// The task keeps its own copies of the connection details and reads protocol from the
		// outer field.
		FTPConnect con = new FTPConnect(address, port, username, pass);
		con.execute();
	}

	private void showDialog(final List<FTPFile> fls) {
		root = LayoutInflater.from(context).inflate(
				R.layout.dialog_ftp_dir_chooser, null);

		dialog = new AlertDialog.Builder(context).setView(root).create();
		dialog.show();
	}

	private class FTPConnect extends AsyncTask<Void, Void, String> {
		private Context context;
		/**
		 * Shadows the outer client and is copied out only when the task succeeds.
		 */
		private FTPClient client;
		private String address, username, pass;
		private int port;
		private ProgressDialog progressDialog;
		private List<FTPFile> files;

		public FTPConnect(String address, int port, String username, String pass) {
			this.address = address;
			this.port = port;
			this.username = username;
			this.pass = pass;
			this.context = FTPDirectroryChooserDialog.this.context;
			files = new ArrayList<FTPFile>();
			this.progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("FTP");
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Connecting to FTP server...");
			// Shown from the constructor, before execute(), so progress is visible at once; it
			// cannot be cancelled.
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			client = new FTPClient();
			// Protocol 1 selects FTPS and 2 FTPES. Any other value leaves the client's default
			// security.
			if (protocol == 1) {
				client.setSecurity(FTPClient.SECURITY_FTPS);
			} else if (protocol == 2) {
				client.setSecurity(FTPClient.SECURITY_FTPES);
			}

			try {
				client.connect(address, port);
				client.login(username, pass);
				// Lists the working directory reached after login; entries other than directories
				// are dropped.
				FTPFile[] ff = client.list();
				for (FTPFile f : ff) {
					if (f.getType() == FTPFile.TYPE_DIRECTORY) {
						files.add(f);
					}
				}
			} catch (IllegalStateException e) {
				// Each failure returns its message, so onPostExecute shows the alert instead of
				// the chooser.
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (IOException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (FTPException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (FTPDataTransferException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (FTPAbortedException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			} catch (FTPListParseException e) {
				e.printStackTrace();
				return e.getLocalizedMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// dismiss can throw if the window is already gone. That is ignored so the result
				// is still handled.
				progressDialog.dismiss();
			} catch (Exception e) {
			}
			if (result == null) {
				// The client stays logged in for use by the chooser.
				FTPDirectroryChooserDialog.this.client = client;
				FTPDirectroryChooserDialog.this.showDialog(files);
			} else {
				new AlertDialog.Builder(context)
						.setTitle(R.string.test_connection)
						.setMessage(
								"The following error occured when trying to connect to FTP server: \n\n"
										+ result).setPositiveButton(R.string.button_close, null)
						.show();
			}
		}

	}
}
