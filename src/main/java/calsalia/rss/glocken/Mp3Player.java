/*
 * Plays one audio stream, named by the link extra, in a single MediaPlayer kept in a static field
 * so that it outlives a screen rotation. onCreate starts a Prepare worker thread, which resets the
 * player, sets the source and prepares it. The worker reports a result code through mHandler on
 * the UI thread, which then either offers a restart button or starts playback. While the player
 * prepares, mUpdateRunnable animates the title, and while it plays, mPlayRunnable moves the
 * progress bar. One image button swaps its handlers among start, pause, replay and restart as the
 * state changes.
 */
package calsalia.rss.glocken;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class Mp3Player extends MyActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * These are intent extra keys, and RssActivity fills all four when it opens this screen.
	 */
	public static final String KEX_HEADLINE		= "HEADLINE";
	public static final String KEX_DESCRIPTION	= "DESCRIPTION";
	public static final String KEX_LINK			= "LINK";
	public static final String KEX_LOGO			= "LOGO";

	private final String TAG = this.getClass().getName();
	
	/**
	 * Every instance shares this player, and it is kept across configuration changes; onCreate
	 * creates it and only Destroy releases it.
	 */
	private static MediaPlayer mMP              = null;
	
	private TextView mHeadline					= null;
	private TextView mDescription				= null;
	private ImageView mButton					= null;
	private ProgressBar mPB_Laden				= null;
	private ProgressBar mPB_Play				= null;
	private ImageView mLogo						= null;
	private String mError                       = null;
	
	private View.OnClickListener mClickStart = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Start();
		}
	};

	private View.OnClickListener mClickPause = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Pause();
		}
	};

	private View.OnLongClickListener mLongClickPause = new View.OnLongClickListener()
	{
		public boolean onLongClick(View v)
		{
			LongPause();
			return true;
		}
	};

	private View.OnClickListener mClickRestart = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Restart();
		}
	};

	private View.OnClickListener mClickReplay = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Replay();
		}
	};

	private View.OnClickListener mClickAbout = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			About();
		}
	};
	
	private View.OnLongClickListener mLongClickExit = new View.OnLongClickListener()
	{
		public boolean onLongClick(View v)
		{
			Exit();
			return true;
		}
	};

	/**
	 * Index of the next title frame in mUpdateAnim; it cycles 0, 1, 2, 3 and then wraps.
	 */
	private static int mUpdateToggle                 = 0;
	private static long mUpdateDelay                 = 200;
	/**
	 * True while no Prepare is pending; it is static so a recreated activity sees a load that is
	 * still running and does not start a second one.
	 */
	private static boolean mUpdateFinished           = true;
	/** The running or last Prepare, so a recreated activity can take over its result. */
	private static Prepare mPrepare                  = null;
	private final Handler mUpdateHandler             = new Handler();
	/**
	 * Shows the next loading frame every mUpdateDelay ms and reposts itself until mHandler sets
	 * mUpdateFinished; at 200 ms the four frames repeat every 800 ms.
	 */
	private final Runnable mUpdateRunnable           = new Runnable()
	{
		@Override
		public void run()
		{
			if (!mUpdateFinished) {
				SetTitle(mUpdateToggle);
				mUpdateToggle = (mUpdateToggle + 1) % mUpdateAnim.length;
				mUpdateHandler.postDelayed(mUpdateRunnable, mUpdateDelay);
			}
		}
	};

	private static long mPlayDelay                   = 200;
	private final Handler mPlayHandler               = new Handler();
	/**
	 * Moves the bar to the current position every mPlayDelay ms; it stops reposting once playback
	 * pauses or ends, so Start and Replay have to post it again.
	 */
	private final Runnable mPlayRunnable             = new Runnable()
	{
		@Override
		public void run()
		{
			if (mMP != null && mMP.isPlaying())	{
				int current = mMP.getCurrentPosition();
				mPB_Play.setProgress(current);
				mPlayHandler.postDelayed(mPlayRunnable, mPlayDelay);
			}
		}
	};

	private final String[] mUpdateAnim = {"|/|\\", "/|\\|", "|\\|/", "\\|/|"};
	
	/**
	 * Created on the UI thread, so the Prepare message is handled there and the views can be
	 * touched.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// A result sent before a recreated activity took the Prepare over goes on to that one.
			if (mPrepare.mHandler != this) {
				mPrepare.mHandler.handleMessage(msg);
				return;
			}
			mUpdateFinished = true;
			// arg1 is 0 on success, 1001 if setDataSource failed and 1002 if prepare failed.
			int rc = msg.arg1;
			if (rc != 0) {
				Error(5, TAG + "Prepare result: " + String.valueOf(rc));
				mButton.setVisibility(View.VISIBLE);
				mPB_Laden.setVisibility(View.INVISIBLE);
				mPB_Play.setVisibility(View.INVISIBLE);
				// After a failure the button runs Restart, which starts a new Prepare for the same
				// link.
				mButton.setOnClickListener(mClickRestart);
				mButton.setImageResource(R.drawable.start);
				mButton.setOnLongClickListener(null);
			} else {
				Ready();
			}
			// A long press on the logo exits only after a load has finished, because onCreate and
			// Restart clear that listener while preparing.
			int logo = Mp3Player.this.getIntent().getExtras().getInt(Mp3Player.KEX_LOGO);
			if (logo != 0) 
				mLogo.setOnLongClickListener(mLongClickExit);
		}
	};
	
	/**
	 * onCompletion posts here; the handler resets the bar and makes the button replay the track
	 * from the start.
	 */
	private Handler mHandlerCompletition = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			mPB_Play.setProgress(0);
			mPB_Play.setVisibility(View.INVISIBLE);
			mButton.setOnClickListener(mClickReplay);
			mButton.setImageResource(R.drawable.start);
			mButton.setOnLongClickListener(null);
			mButton.setVisibility(View.VISIBLE);
		}
	};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name) + " - " + getString(R.string.mediaplayer));
        setContentView(R.layout.mp3player);
        mHeadline           = (TextView)findViewById(R.id.headline);
        mDescription        = (TextView)findViewById(R.id.description);
        mButton             = (ImageView)findViewById(R.id.button);
        mPB_Laden           = (ProgressBar)findViewById(R.id.progress_laden);
        mPB_Play            = (ProgressBar)findViewById(R.id.progress_play);
    	mLogo               = (ImageView)findViewById(R.id.logo);
    	// konfiguration
    	int logo = getIntent().getExtras().getInt(Mp3Player.KEX_LOGO);
    	mLogo.setOnLongClickListener(null);
    	if (logo != 0) {
    		mLogo.setImageResource(logo);
    		mLogo.setOnClickListener(mClickAbout);
    	}
    	// Until the player is ready, the button is hidden and has no handlers, and only the
    	// loading bar shows.
    	mButton.setOnClickListener(null);
    	mButton.setOnLongClickListener(null);
    	mButton.setVisibility(View.INVISIBLE);
    	mPB_Laden.setVisibility(View.VISIBLE);
    	mPB_Play.setVisibility(View.INVISIBLE);

    	// headline erzeugen
    	String headline = getIntent().getExtras().getString(KEX_HEADLINE);
        if (headline != null)
        	mHeadline.setText(headline);
        else
        	mHeadline.setText("");
        
    	// description erzeugen
    	String description = getIntent().getExtras().getString(KEX_DESCRIPTION);
        if (description != null)
        	mDescription.setText(description);
        else
        	mDescription.setText("");
        
		// Holds the player returned by onRetainNonConfigurationInstance when the activity is
		// recreated; it is null on a fresh start.
		Object data = getLastNonConfigurationInstance();
        // The static player is reused when it exists, and a new one is built only when none
        // exists.
        if (mMP == null) {
	        if (data == null) {
		        try {
					mMP = new MediaPlayer();
				} catch (Exception e) {
					Error(1, e.toString());
					return;
				}
	        } else
	        	mMP = (MediaPlayer)data;
        }
        if (mMP == null) {
        	Error(2, "mMP == null");
        	return;
        }
		
		// The listeners are attached to this instance because onDestroy of the previous instance
		// cleared them.
		mMP.setOnCompletionListener(this);
        mMP.setOnErrorListener(this);
        
        // wir prüfen, ob die lautstärke zu niedrig ist, dann erhöhen wir bis auf 50% von max
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int ist = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Integer division applies: with a maximum of 15, a volume of 0 or 1 (at most 15/10 = 1)
        // is raised to 15/2 = 7.
        if (ist <= max / 10)
			am.setStreamVolume(AudioManager.STREAM_MUSIC, max / 2, 0);
        
        if (mUpdateFinished && data != null && mMP.isPlaying())
        {
        	// After a configuration change the playing track goes on; this screen only shows it.
        	Ready();
        	if (logo != 0)
        		mLogo.setOnLongClickListener(mLongClickExit);
        }
        else if (mUpdateFinished)
        {
            // No load is running and nothing is playing here, so a fresh Prepare loads the link;
            // this also covers a recreated activity whose player was paused or stopped.
            mLogo.setOnLongClickListener(null);
        	mPrepare = new Prepare(mHandler, getIntent().getExtras().getString(KEX_LINK));
            mPrepare.start();
			mUpdateToggle = 0;
			mUpdateFinished = false;
			// Frame 0 shows at once, and the runnable continues from frame 1.
			SetTitle(mUpdateToggle++);
			mUpdateHandler.postDelayed(mUpdateRunnable, mUpdateDelay);
        }
        else if (data != null)
        {
        	// The Prepare still running for the replaced activity reports to this one.
        	mPrepare.mHandler = mHandler;
        	// Restarts the title animation, whose callbacks the old activity removed in onDestroy.
        	mUpdateHandler.postDelayed(mUpdateRunnable, mUpdateDelay);
        }
    }

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// Hands the static player to the next instance, so onCreate can tell a configuration
		// change from a fresh start.
		return mMP;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The shared player and the handlers keep no hold on this activity once it is gone.
		mPlayHandler.removeCallbacks(mPlayRunnable);
		mUpdateHandler.removeCallbacks(mUpdateRunnable);
		if (mMP != null) {
			mMP.setOnCompletionListener(null);
			mMP.setOnErrorListener(null);
		}        
	}

	public void onCompletion(MediaPlayer mp) 
	{
		Log.d(TAG,"onCompletion called");
		// The player callback is relayed to mHandlerCompletition, which changes the views.
		mHandlerCompletition.sendMessage(new Message());
	}

	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
    	String tmp = "onError: " + mp.toString() + "\r\n" + what + "\r\n" + extra;
    	Error(2000, tmp);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}
	
	private void Error(int id, String msg)
	{
		// Appends the code and the text to the running error log kept in mError.
		mError = mError + "\r\n" + String.valueOf(id) + ": " + msg;
		Log.e(TAG, msg);
		String string = getResources().getString(R.string.error);
		Context context = getApplicationContext();
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, string, duration);
		toast.show();
		setTitle(R.string.error);
	}

	/**
	 * A mode of -2 shows the error title; any other mode picks an animation frame by mode modulo
	 * four.
	 */
	private void SetTitle(int mode)
	{
		switch (mode) {
		case -2:
			// error
			setTitle(R.string.error);
			break;
		default:
			String warten = String.format(getResources().getString(R.string.loading), mUpdateAnim[mode % mUpdateAnim.length]);
			setTitle(warten);
			break;
		}
	}

	/**
	 * Switches from the loading view to the player view and begins playback.
	 */
	private void Ready()
	{
		setTitle(getString(R.string.app_name) + " - " + getString(R.string.mediaplayer));
		mButton.setVisibility(View.VISIBLE);
		mPB_Laden.setVisibility(View.INVISIBLE);
		mPB_Play.setVisibility(View.VISIBLE);
		Start();
	}
	
	private void Start() {
		try {
			mMP.start();
			// The range of the bar is the track length in ms, as reported after start.
			mPB_Play.setMax(mMP.getDuration());
			mPB_Play.setProgress(mMP.getCurrentPosition());
			mPlayHandler.postDelayed(mPlayRunnable, mPlayDelay);
			Log.i(TAG, "getDuration: " + String.valueOf(mMP.getDuration()));
		} catch (Exception e) {
			Error(6, e.toString());
			return;
		}
		mButton.setOnClickListener(mClickPause);
		mButton.setImageResource(R.drawable.pause);
		mButton.setOnLongClickListener(mLongClickPause);
		mPB_Play.setVisibility(View.VISIBLE);
	}

	private void Pause() {
		try {
			mMP.pause();
		} catch (Exception e) {
			Error(6, e.toString());
			return;
		}
		mButton.setOnClickListener(mClickStart);
		mButton.setImageResource(R.drawable.start);
		mButton.setOnLongClickListener(null);
	}

	private void LongPause() {
		try {
			mMP.pause();
			// Seeking to 0 after the pause makes a long press act as a stop: the next Start plays
			// from the beginning.
			mMP.seekTo(0);
			mPB_Play.setProgress(0);
		} catch (Exception e) {
			Error(6, e.toString());
			return;
		}
		mButton.setOnClickListener(mClickStart);
		mButton.setImageResource(R.drawable.start);
		mButton.setOnLongClickListener(null);
	}

	private void Restart()
	{
        // Ignored while a Prepare is still running, so only one worker touches the player at a
        // time.
        if (mUpdateFinished)
        {
            mLogo.setOnLongClickListener(null);
        	mPrepare = new Prepare(mHandler, getIntent().getExtras().getString(KEX_LINK));
            mPrepare.start();
			mUpdateToggle = 0;
			mUpdateFinished = false;
			SetTitle(mUpdateToggle++);
			mUpdateHandler.postDelayed(mUpdateRunnable, mUpdateDelay);
			mButton.setVisibility(View.INVISIBLE);
			mPB_Laden.setVisibility(View.VISIBLE);
			mPB_Play.setVisibility(View.INVISIBLE);
        }
	}

	private void Replay() {
		// Acts only when no load is pending and the player is idle; it plays the already prepared
		// track again from 0 without a new Prepare.
		if (mUpdateFinished) {
			if (mMP != null && !mMP.isPlaying()) {
				mButton.setImageResource(R.drawable.pause);
				mButton.setOnLongClickListener(mLongClickPause);
				mButton.setOnClickListener(mClickPause);
				mButton.setVisibility(View.VISIBLE);
				mPB_Play.setMax(mMP.getDuration());
				mPB_Play.setProgress(0);
				mPB_Play.setVisibility(View.VISIBLE);
				mMP.seekTo(0);
				mMP.start();
				Log.i(TAG, "getDuration: " + String.valueOf(mMP.getDuration()));
				mPlayHandler.postDelayed(mPlayRunnable, mPlayDelay);
			}
		}
	}
	
	/**
	 * Stops and frees the shared player; a later onCreate builds a new one because mMP is then
	 * null.
	 */
	public static void Destroy() {
    	if (mMP != null) 
        {            
        	if (mMP.isPlaying())
        		mMP.stop();
            mMP.release();
            mMP = null;
        }
	}
	
	/**
	 * Stops and resets a playing player but keeps it for reuse, then closes the screen; it does
	 * nothing when no player exists.
	 */
	public void Exit()
	{
    	if (mMP != null) 
        {            
        	if (mMP.isPlaying()) {
				mMP.stop();
				mMP.reset();
        	}
    		finish();
        }
	}


	/**
	 * Runs the blocking prepare off the UI thread and sends one result message; the link travels
	 * as the thread name and is read back with getName.
	 */
	public class Prepare extends Thread {
		private final String TAG = this.getClass().getName();
		/**
		 * This field is not final, because onCreate points it at the handler of a recreated
		 * activity so the result reaches the live screen.
		 */
		private Handler mHandler;

		public Prepare(Handler handler, String link) {
			super(link);
			mHandler = handler;
		}

		public void run() {
			Message msg = new Message();
			// The player is reset before a new data source is set, whatever state it was in.
			if (mMP.isPlaying())
				mMP.stop();
			mMP.reset();
			try {
				mMP.setDataSource(getName());
			} catch (Exception e) {
				mError = mError + "\r\n" + "1001: " + e.toString();
				msg.arg1 = 1001;
				mHandler.sendMessage(msg);
				return;
			}
			try {
				mMP.prepare();
			} catch (Exception e) {
				mError = mError + "\r\n" + "1002: " + e.toString();
				msg.arg1 = 1002;
				mHandler.sendMessage(msg);
				return;
			}
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}
	}
}
