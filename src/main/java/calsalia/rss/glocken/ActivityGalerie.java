/*
 * Runs a full-screen landscape screen that shows the shared GL view, plays the audio stream named
 * by the intent's "LINK" extra and feeds compass headings into the GL view. onCreate sets up the
 * GL view only on a fresh start and posts mRunnable to move that view into this layout. It then
 * wires the static MediaPlayer and starts a Prepare thread that resets and prepares the player off
 * the UI thread. Prepare reports to mHandler, which starts playback on success. Progress counts
 * from the GL view arrive at mMsgHandler, and a count of zero or less starts the game. Static
 * fields carry the player, wake lock and preparation flag across activity re-creation.
 */
package calsalia.rss.glocken;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class ActivityGalerie extends GlKompass implements OnCompletionListener, OnErrorListener {
	private final String TAG = this.getClass().getName();
	/**
	 * Collects the text of Prepare failures, one entry per line with its code.
	 */
	private String mError = null;
	private int mYear = Calendar.getInstance().get(Calendar.YEAR);
	/**
	 * Static so mRunnable and update reach the newest instance; onCreate sets it.
	 */
	private static Activity mContext;
	/**
	 * Static so the same player, and its playback, survives re-creation of the activity.
	 */
	private static MediaPlayer mMP = null;
	private static WakeLock mWakeLock = null;
	/**
	 * True only if the player was playing at the last onPause, so onResume restarts only in that
	 * case.
	 */
	private boolean mPaused = false;

	/**
	 * Passed to GlSurfaceView.init; arg1 carries the count shown by update.
	 */
	private final Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			update (msg.arg1);
		}
	};

	private final Handler mHandlerGl = new Handler();
	/**
	 * A view can have only one parent and addView throws if it still has one, so the view is first
	 * detached from any earlier layout, such as the one left by a rotated instance.
	 */
	private final Runnable mRunnable = new Runnable() {
		public void run() {
			if (GlSurfaceView.mGlSurfaceView != null) {
				RelativeLayout p = (RelativeLayout) GlSurfaceView.mGlSurfaceView.getParent();
				if (p != null)
					p.removeAllViews();
			}

			RelativeLayout rl = (RelativeLayout) mContext.findViewById(R.id.main);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			GlSurfaceView.mGlSurfaceView.setLayoutParams(params);
			rl.addView(GlSurfaceView.mGlSurfaceView);
		}
	}; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// requestWindowFeature must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_galerie);

		// Opens the shared read-only database, copying it from assets on the first run.
		DBAdapter.Check(this);
		
		// A non-null value means a configuration change; the GL view is then not re-created, but
		// moved onto this screen.
		Object data = getLastNonConfigurationInstance();
		if (data == null) {
			GlSurfaceView.init(this, mMsgHandler);
		}
		// Posted, not run at once, so the move happens after onCreate has returned.
		mHandlerGl.postDelayed(mRunnable, 200);

		if (mMP == null) {
			if (data == null) {
				try {
					mMP = new MediaPlayer();
				} catch (Exception e) {
					Error (1, e.toString());
					return;
				}
			} else {
				mMP = (MediaPlayer)data;
			}
		}

		if (mMP == null) {
			Error (2, "mMP == null");
		} else {
			mMP.setOnCompletionListener (this);
			mMP.setOnErrorListener (this);

			final AudioManager am = (AudioManager)getSystemService (AUDIO_SERVICE);
			int max = am.getStreamMaxVolume (AudioManager.STREAM_MUSIC);
			int ist = am.getStreamVolume (AudioManager.STREAM_MUSIC);
			// A volume at or below a tenth of the maximum is raised to half; with a maximum of 15,
			// levels 0 and 1 become 7.
			if (ist <= max / 10)
				am.setStreamVolume (AudioManager.STREAM_MUSIC, max / 2, 0);

			// Starts a preparation only when no earlier Prepare is outstanding; mHandler sets the
			// flag back when its result arrives.
			if (mUpdateFinished) {
				// The link becomes the Prepare thread's name and then the player's data source.
				String file = getIntent().getExtras().getString("LINK");
				new Prepare (mHandler, file).start();
				mUpdateFinished = false;
			}

			View v = findViewById(R.id.logo);
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					about();
				}
			});
			v = findViewById(R.id.ok);
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ok();
				}
			});

			TextView tv = (TextView)findViewById(R.id.copyright);
			tv.setText(String.format(getString(R.string.about_copyright), mYear));
		}
	}

	/**
	 * Any non-null value makes the next instance skip GlSurfaceView.init.
	 */
	public Object onRetainNonConfigurationInstance() {
		return new Object[0];
	}

	@Override
	protected void onResume() {
		super.onResume();
		GlSurfaceView.mGlSurfaceView.onResume();

		PowerManager pm = (PowerManager)getSystemService (Context.POWER_SERVICE);
		// A new lock is made on each resume and released in onPause, keeping the screen on while
		// this screen is visible.
		mWakeLock = pm.newWakeLock (PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName());
		mWakeLock.acquire();

		if (mPaused)
			mMP.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		GlSurfaceView.mGlSurfaceView.onPause();

		mWakeLock.release();

		// pause() keeps the player prepared, so onResume starts it again where it left off.
		mPaused = mMP.isPlaying();
		if (mPaused)
			mMP.pause();
	}

	/**
	 * Receives the smoothed heading in degrees from GlKompass.
	 */
	@Override
	protected void show(float degree) {
		GlSurfaceView.mGlSurfaceView.Kompass(degree);
	}

	private void update (int count) {
		String txt;
		// Counts above zero show progress text; zero or less clears it and starts the game.
		if (count > 0) {
			txt = String.format(getString(R.string.gl_update), count);
		} else {
			txt = "";
			GlSurfaceView.mGlSurfaceView.StartTheGame();
		}
		TextView tv = (TextView)mContext.findViewById(R.id.text);
		tv.setText (txt);
	}

	private void Error (int code, String txt) {
		Log.e (TAG, String.format ("%d : %s", code, txt));
	}

	private static boolean mUpdateFinished = true;
	/**
	 * Created on the UI thread, so Prepare's result is handled there; arg1 0 means prepared, 1001
	 * or 1002 name the failing step.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			mUpdateFinished = true;
			int rc = msg.arg1;
			if (rc != 0) {
				Error (5, TAG + "Prepare result: " + String.valueOf(rc));
			} else {
				Ready();
			}
		}
	};

	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.d(TAG, "onCompletion called");
	}

	/**
	 * Returning true marks the error handled, so MediaPlayer does not go on to call onCompletion.
	 */
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		String tmp = "onError: " + mediaPlayer.toString() + "\r\n"
						+ what + "\r\n"
						+ extra;
		Error (2000, tmp);
		return true;
	}

	/**
	 * The thread name holds the link; prepare() blocks, which is why this runs on its own thread.
	 */
	public class Prepare extends Thread {
		private final String TAG = this.getClass().getName();
		private Handler mHandler;
		public Prepare (Handler handler, String link) {
			super (link);
			mHandler = handler;
		}

		@Override
		public void run() {
			Message msg = new Message();
			if (mMP.isPlaying())
				mMP.stop();

			// reset returns the player to the idle state, where setDataSource is allowed whatever
			// state it was in.
			mMP.reset();
			try {
				mMP.setDataSource(this.getName());
			} catch (Exception e) {
				mError += "\r\n" + 1001 + ": " + e.toString();
				msg.arg1 = 1001;
				mHandler.sendMessage (msg);
				return;
			}

			try {
				mMP.prepare();
			} catch (Exception e) {
				mError += "\r\n" + 1002 + ": " + e.toString();
				msg.arg1 = 1002;
				mHandler.sendMessage (msg);
				return;
			}
			msg.arg1 = 0;
			mHandler.sendMessage (msg);
		}
	}

	private void Ready() {
		Start();
	}

	/**
	 * Exceptions such as starting an unprepared player are logged with code 6 instead of ending
	 * the activity.
	 */
	private void Start() {
		try {
			mMP.start();
			Log.i (TAG, "getDuration: " + String.valueOf(mMP.getDuration()));
		} catch (Exception e) {
			Error (6, e.toString());
		}
	}

	/**
	 * Toggles the about panel; ok only hides it.
	 */
	private void about() {
		View v = findViewById(R.id.about);
		if (v.getVisibility() == View.VISIBLE) {
			findViewById(R.id.about).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.about).setVisibility(View.VISIBLE);
		}
	}

	private void ok() {
		findViewById(R.id.about).setVisibility(View.INVISIBLE);
	}
}
