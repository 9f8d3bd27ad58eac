/*
 * Base screen that downloads a feed on a worker thread and lists its items; subclasses supply the
 * feed location, the list mapping and the texts through the protected hook methods. onCreate runs
 * a GetRunnable, and mStartRunnable polls it every 200 ms, showing the percentage in the title
 * until loading ends, then binds its list to a SimpleAdapter. Tapping an item passes its link,
 * headline, description and logo to the player screen. The GetRunnable is retained across
 * configuration changes, so a rotation does not start a new download.
 */
package calsalia.rss.glocken;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.HashMap;
import java.util.concurrent.Executor;

public class RssActivity extends MyActivity
{
	private final String TAG = this.getClass().getName();
	private SimpleAdapter mElements 					= null;
	private ListView mListView 							= null;
	private ThreadPerTaskExecutor mTask;
	private ProgressBar mLaden 							= null;
	private ImageView mLogo			 					= null;
	private GetRunnable mGet							= null;
	
	/**
	 * Starts a new thread for each task it is given.
	 */
	class ThreadPerTaskExecutor implements Executor 
	{
		public void execute(Runnable r) 
		{
			new Thread(r).start();
		}
	}
   
    /**
     * These are hooks for subclasses; the base versions return null, false or 0.
     */
    protected String GetUrl() {return null;}
    protected String GetIso() {return null;}
    protected boolean FillItem(HashMap<String, String> item, Item items) {return false;}
    protected String[] GetStringIDs() {return null;}
    protected int[] GetIntIDs() {return null;}
    protected String GetHeadline(HashMap<String, String> item) {return null;}
	protected String GetDescription(HashMap<String, String> item) {return null;}
	protected int GetLogo() {return 0;}

	private final Handler mStartHandler = new Handler();
    /**
     * Polls the loader: if it is loaded or at 100 percent, it builds the list; a negative
     * percentage reports an error and closes the screen; any other value updates the title and
     * polls again in 200 ms.
     */
    private final Runnable mStartRunnable = new Runnable()
    {
		@Override
		public void run()
		{
			if (mGet != null) {
				if (mGet.mIsLoaded) {
					SetTitle(-1);
					CreateList();
					mLaden.setVisibility(View.INVISIBLE);
					mLogo.setVisibility(View.INVISIBLE);
			    } else {
					if (mGet.mProzent < 0) {
						Error();
						mLaden.setVisibility(View.INVISIBLE);
						mLogo.setVisibility(View.INVISIBLE);
					} else if (mGet.mProzent < 100) {
						SetTitle(mGet.mProzent);
						mStartHandler.postDelayed(mStartRunnable, 200);
					} else {
						SetTitle(-1);
						CreateList();
						mLaden.setVisibility(View.INVISIBLE);
						mLogo.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
    };
	
    private void SetTitle(int s)
    {
        // Non-negative values show loading progress, such as 42 filled into the format_loaded
        // string; negative values restore the app name.
        if (s >= 0)
        {
            String format = getResources().getString(R.string.format_loaded);
            setTitle(String.format(format, s));
        } else
        	setTitle(R.string.app_name);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mListView = (ListView)findViewById(R.id.list);
        mLaden = (ProgressBar)findViewById(R.id.progress_laden);
    	mLogo = (ImageView)findViewById(R.id.logo);
    	mLogo.setImageResource(GetLogo());
    	mLaden.setVisibility(View.INVISIBLE);
    	mLogo.setVisibility(View.INVISIBLE);

    	// A loader retained from before a configuration change is reused, so the download does not
    	// restart and the loading views stay hidden.
    	Object data = getLastNonConfigurationInstance();
        if (data == null)
        {
            mGet = new GetRunnable(this, GetIso(), GetUrl());
        	mLaden.setVisibility(View.VISIBLE);
        	mLogo.setVisibility(View.VISIBLE);
        	mTask = new ThreadPerTaskExecutor();
        	mTask.execute(mGet);
        } else
        	mGet = (GetRunnable)data;
        
        mStartHandler.postDelayed(mStartRunnable, 200);
	}

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		return mGet;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops polling, so the runnable no longer touches the views of this instance.
		mStartHandler.removeCallbacks(mStartRunnable);
		// Leaving the list releases the player shared with Mp3Player; a configuration change keeps it.
		if (isFinishing())
			Mp3Player.Destroy();
	}
   
	private void CreateList()
	{
		if (mGet != null) {
	        // GetStringIDs names the map keys and GetIntIDs the matching view ids in the item
	        // layout, in the same order.
	        mElements = new SimpleAdapter(this, mGet.mList, R.layout.item, GetStringIDs(), GetIntIDs());
			mListView.setAdapter(mElements);
			mListView.setOnItemClickListener(Select);
		}
	}

	private AdapterView.OnItemClickListener Select = new AdapterView.OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> lv, View v, int position, long id) {
    		// The row position indexes mGet.mList directly, because the adapter was built from
    		// that list.
    		HashMap<String, String> item = mGet.mList.get(position);
	    	String link = item.get("link");
	    	Select(link, GetHeadline(item), GetDescription(item));
		}
	};
	
    private void Select(String link, String headline, String description)
    {
    	Log.i(TAG, "Select(String link): " + link);
    	Intent intent = new Intent();
		intent.putExtra(Mp3Player.KEX_LINK, link);
		intent.putExtra(Mp3Player.KEX_HEADLINE, headline);
		intent.putExtra(Mp3Player.KEX_DESCRIPTION, description);
		intent.putExtra(Mp3Player.KEX_LOGO, GetLogo());
		
        // Check if OpenGL ES 2.0 is supported on the current device.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means 2.0;
        // devices at or above it get ActivityGalerie, and the rest get Mp3Player.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        if (supportsEs2)
        	intent.setClass(this,ActivityGalerie.class);
        else
    		intent.setClass(this,Mp3Player.class);
    	startActivity(intent);
	}

    private void Select0(String link)
    {
    	Log.i(TAG, "Select(String link): " + link);
		// Hands the link to any installed app that accepts audio/mp3; if none exists, the
		// exception is caught and nothing happens.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri data = Uri.parse(link);
		intent.setDataAndType(data, "audio/mp3");
		try {
			startActivity(intent);
		} 
		catch (ActivityNotFoundException e)
		{
			
		}
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}

    private void Error()
	{
		Context context = getApplicationContext();
		String string = getResources().getString(R.string.error);
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, string, duration);
		toast.show();
		// Clearing mGet makes a pending poll do nothing and keeps the failed loader from being
		// retained.
		mGet = null;
		finish();
	}

   
}
