package calsalia.rss.glocken;

import java.util.HashMap;

/**
 * The launcher: the feed list of bell recordings, filling RssActivity's hooks. The feed is the
 * stub feed server on this machine (stubs/glocken.xml), as no real feed ships with these sources.
 */
public class GlockenActivity extends RssActivity
{
	/**
	 * The two arrays pair up by position, title with R.id.title and so on; keep their order and
	 * length equal.
	 */
	private static final String[] mStringIDs = {"title", "date", "duration", "description"};
	private static final int[] mIntIDs = {R.id.title, R.id.date, R.id.duration, R.id.description};

	@Override
	protected String GetUrl() {return "http://localhost:8808/glocken.xml";}

	@Override
	protected String GetIso() {return "UTF-8";}

	/** Only items with an audio link are listed. */
	@Override
	protected boolean FillItem(HashMap<String, String> item, Item items)
	{
		// An entry with no enclosure url leaves mLink null and is left out of the list.
		if (items.mLink == null)
			return false;
		item.put("link", items.mLink);
		item.put("title", items.mTitle);
		item.put("date", items.mDate);
		item.put("duration", items.mDuration);
		item.put("description", items.mDescription);
		return true;
	}

	@Override
	protected String[] GetStringIDs() {return mStringIDs;}

	@Override
	protected int[] GetIntIDs() {return mIntIDs;}

	@Override
	protected String GetHeadline(HashMap<String, String> item) {return item.get("title");}

	@Override
	protected String GetDescription(HashMap<String, String> item) {return item.get("description");}

	@Override
	protected int GetLogo() {return R.drawable.icon;}
}
