/*
 * Downloads an RSS feed over HTTP on whichever thread runs it and turns each item into a map row
 * in mList. The text is split on item tags into Item objects, and RssActivity.FillItem decides
 * which rows to keep. mProzent reports progress: 0 to 80 while reading, 80 to 90 while parsing, 90
 * to 100 while filling, and -1 on failure. mIsLoaded turns true only after the whole run succeeds.
 */
package calsalia.rss.glocken;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetRunnable implements Runnable {
	private RssActivity mContext;
	private String mIso;
	private String mUrl = null;
	private Item mItems[] = null;

	public int mProzent = 0;
	public boolean mIsLoaded = false;
	public ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();

	GetRunnable (RssActivity context, String iso, String url) {
		mContext = context;
		mIso = iso;
		mUrl = url;
	}

	@Override
	public void run() {
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			URI uri = new URI (mUrl);
			HttpGet method = new HttpGet (uri);
			HttpResponse res = client.execute (method);

			InputStream stream = res.getEntity().getContent(); 

			// An unknown length, reported as -1, is taken as 200000 characters so progress still
			// moves; the cap keeps it at 80.
			long effectiveSize = res.getEntity().getContentLength();
			if (effectiveSize <= 0)
				effectiveSize = 200000; 

			InputStreamReader reader;
			// A null charset name uses the platform default.
			if (mIso == null)
				reader = new InputStreamReader (stream);
			else
				reader = new InputStreamReader (stream, mIso);
			BufferedReader br = new BufferedReader (reader);
			StringBuilder sb = new StringBuilder();
			String line;
			long readSize = 0;  

			while ((line = br.readLine()) != null) {
				sb.append (line + "\n");
				// The +1 counts the newline that readLine strips; with 50000 of 200000 characters
				// read, progress is 80 * 50000 / 200000 = 20.
				readSize += line.length() + 1; 
				int proz = (int)((80L * readSize) / effectiveSize); 
				if (proz > 80)
					proz = 80;
				mProzent = proz; 
			}
			mProzent = 80;

			stream.close();

			// Element 0 is the feed header before the first item, so there are length - 1 items.
			String entrys[] = sb.toString().split("<item>");

			mItems = new Item[entrys.length - 1];
			for (int i = 1; i < entrys.length; i++) {
				mProzent = ((i * 10) / entrys.length) + 80;
				String[] tmp = entrys[i].split ("<\\/item>");
				mItems[i-1] = new Item (mContext, tmp[0]);
			}
			mProzent = 90;

			mList.clear();
			for (int i = 0; i < mItems.length; i++) {
				// Dividing by entrys.length, one more than the item count, keeps this below 100;
				// with 4 items, i = 3 gives 30 / 5 + 90 = 96.
				mProzent = ((i * 10) / entrys.length) + 90;
				HashMap<String, String> item = new HashMap<String, String>();
				// Items for which FillItem returns false are left out of the list.
				if (mContext.FillItem(item, mItems[i])) {
					mList.add(item);
				}
			}
			mProzent = 100;

			mIsLoaded = true;

		} catch (Exception e) {
			Log.e ("HONI", e.toString());
			mProzent = -1;
		}
	}
}
