/*
 * Background task whose work, progress and result steps all do nothing yet, with an empty listener
 * interface.
 */
package com.obnenor.onnandbup.async;

import android.os.AsyncTask;

public class FtpUploadAsync extends AsyncTask<Void, Integer, String> {

	@Override
	protected String doInBackground(Void... params) {
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(String result) {
	}
	
	public static interface FtpUploadListener{
		
	}

}
