/*
 * Starts the backup service with the extras from this activity's launch intent plus a Messenger
 * that wraps the handler, then shows the service's log and an elapsed-time clock. The service
 * sends INIT with its log StringBuilder, SET_CALLBACK with a Messenger to reply to, and FINISH to
 * close the screen. Two Runnables repost themselves every 500 ms on the same handler: Updater
 * copies the shared log into the text view and TimeElapsed redraws the clock. The stop menu item
 * asks for confirmation and then sends a message back through the stored callback.
 */
package com.obnenor.onnandbup;

import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obnenor.onnandbup.service.NandroidBackupService;

public class BackupActivity extends ActionBarActivity {

	/**
	 * Created on the main thread, so every message and every reposted Runnable runs there and may
	 * touch views directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NandroidBackupService.INIT:
				// log
				sb = (StringBuilder) msg.obj;
				((EditText) findViewById(R.id.txt)).setText(sb.toString());
				break;

			case NandroidBackupService.FINISH:
				finish();
				// Setting the stop flags ends the repost chains, and removing pending posts keeps
				// a queued tick from touching views after finish.
				updater.stop();
				timer.stop();
				handler.removeCallbacks(updater);
				handler.removeCallbacks(timer);
				// done
				break;

			case NandroidBackupService.SET_CALLBACK:
				// Until this arrives callback is null, so a stop request made earlier is dropped.
				callback = msg.replyTo;
				break;

			default:
				break;
			}
		}
	};
	private TimeElapsed timer;
	private Updater updater;
	private StringBuilder sb;
	private Messenger callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup);
		
		String data = getIntent().getStringExtra("data");
		if (data == null)
			data = "";

		Intent i = new Intent(this, NandroidBackupService.class);
		Messenger messenger = new Messenger(handler);
		i.putExtra("msg", messenger);
		i.putExtra("data", data);
		i.putExtra("path", getIntent().getStringExtra("path"));
		i.putExtra("type", getIntent().getIntExtra("type", 0));
		i.putExtra("id", getIntent().getIntExtra("id", -1));
		i.putExtra("upload_type", getIntent().getIntExtra("upload_type", -1));
		i.putExtra("delete", getIntent().getBooleanExtra("delete", false));
		i.putExtra("zip", getIntent().getBooleanExtra("zip", true));
		startService(i);

		Typeface font_light = Typeface.createFromAsset(getAssets(),
				"fonts/Roboto-Light.ttf");
		((EditText) findViewById(R.id.txt)).setTypeface(font_light);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (updater != null) {
			// Only the log updater is unposted here; its stop flag stays false, so the run in
			// onResume starts its chain again.
			handler.removeCallbacks(updater);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (updater == null)
			updater = new Updater();
		if (timer == null)
			timer = new TimeElapsed();
		// Each run both draws once and schedules the next tick.
		updater.run();
		timer.run();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Consumes the back key so the screen cannot be left while a backup runs; the stop menu
		// item is the exit path.
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private class Updater implements Runnable {

		private boolean stop = false;

		@Override
		public void run() {
			if (sb != null) {
				((EditText) findViewById(R.id.txt)).setText(sb.toString());
				((ScrollView) findViewById(R.id.scrollView1))
						.fullScroll(ScrollView.FOCUS_DOWN);
			}
			if (!stop) {
				handler.postDelayed(updater, 500);
			}
		}

		public void stop() {
			stop = true;
		}

	}

	private class TimeElapsed implements Runnable {

		private boolean stop = false;
		private long elapsedTime = 0;
		private long lastTime = 0;

		@Override
		public void run() {

			// The first tick only records a start instant, so the clock counts from the first
			// resume and then adds the gap between ticks.
			if (lastTime == 0) {
				lastTime = System.currentTimeMillis();
			} else {
				elapsedTime += (System.currentTimeMillis() - lastTime);
				lastTime = System.currentTimeMillis();

				StringBuilder sb = new StringBuilder("Elapsed Time ");
				// Example: elapsedTime 125400 ms gives 125 seconds, so minutes 2 and seconds 5,
				// shown as "Elapsed Time 2:05".
				long minutes = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) / 60;
				long seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60;
				sb.append(minutes).append(":");
				String sec = new StringBuilder().append(seconds).toString();
				// Pads a single-digit seconds value with a leading zero.
				if (sec.length() == 1) {
					sb.append("0" + sec);
				} else {
					sb.append(sec);
				}
				((TextView) findViewById(R.id.etime)).setText(sb.toString());
			}

			if (!stop) {
				handler.postDelayed(timer, 500);
			}
		}

		public void stop() {
			stop = true;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		getMenuInflater().inflate(R.menu.backup, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.stop), MenuItemCompat.SHOW_AS_ACTION_ALWAYS); 
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.stop:
			new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to stop backup?")
					.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Message m = Message.obtain();
							// The INIT code is reused as the request sent to the service.
							m.what = NandroidBackupService.INIT;
							try {
								// null until the service has sent its Messenger
								if (callback != null)
									callback.send(m);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.button_cancel, null).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
