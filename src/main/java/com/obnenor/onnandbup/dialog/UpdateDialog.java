/*
 * Shows an update-required dialog as soon as it is constructed and reports the outcome through
 * UpdateListener. Close calls onCancel; Update starts DownlaodAndInstallAsync and forwards its
 * install result to onUpdate.
 */
package com.obnenor.onnandbup.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obnenor.onnandbup.R;
import com.obnenor.onnandbup.async.DownlaodAndInstallAsync;

public class UpdateDialog {

	private UpdateListener listener;
	private Context context;

	public interface UpdateListener {
		public void onUpdate(boolean success);

		public void onCancel();
	}

	public UpdateDialog(Context context, UpdateListener listener) {
		this.listener = listener;
		this.context = context;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_update_req);
		builder.setMessage(R.string.msg_update_req);
		builder.setNegativeButton(R.string.button_close,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						UpdateDialog.this.listener.onCancel();
					}
				});
		builder.setPositiveButton(R.string.button_update,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new DownlaodAndInstallAsync(UpdateDialog.this.context,
								new DownlaodAndInstallAsync.InstallListener() {

									@Override
									public void onInstall(boolean success) {
										UpdateDialog.this.listener
												.onUpdate(success);
									}

									// A cancel from the download task is not passed on, so in that
									// case the listener receives neither callback.
									@Override
									public void onCancel() {
									}
								}).execute();
					}
				});
		// The dialog is shown from the constructor itself; this class has no separate show method.
		builder.show();
	}

}
