package calsalia.rss.glocken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One feed entry, parsed from the text that GetRunnable cuts out between <item> and </item>.
 * Fields missing from the entry stay null.
 */
public class Item {
	private static final Pattern CDATA = Pattern.compile("<!\\[CDATA\\[(.*?)\\]\\]>", Pattern.DOTALL);
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);");
	/**
	 * Only the url attribute of the first <enclosure> tag is taken; its entities are decoded
	 * afterwards.
	 */
	private static final Pattern ENCLOSURE = Pattern.compile("<enclosure\\s[^>]*url\\s*=\\s*[\"']([^\"']*)[\"']");

	public String mTitle = null;
	public String mLink = null;
	public String mDescription = null;
	public String mDate = null;
	public String mDuration = null;

	Item (RssActivity context, String text) {
		mTitle = Tag(text, "title");
		mDescription = Tag(text, "description");
		mDate = Tag(text, "pubDate");
		mDuration = Tag(text, "itunes:duration");
		Matcher m = ENCLOSURE.matcher(text);
		if (m.find())
			mLink = Entities(m.group(1));
	}

	/** The decoded text of the first <tag>...</tag>, or null. */
	private static String Tag (String text, String tag) {
		// The optional attribute group must start with whitespace, so <titles> does not match
		// <title; the lazy .*? stops at the first closing tag.
		Matcher m = Pattern.compile("<" + tag + "(\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(text);
		if (!m.find())
			return null;
		// CDATA sections are taken as they are, the text around them has its entities decoded.
		String value = m.group(2);
		StringBuilder sb = new StringBuilder();
		Matcher c = CDATA.matcher(value);
		int last = 0;
		while (c.find()) {
			sb.append(Entities(value.substring(last, c.start())));
			sb.append(c.group(1));
			last = c.end();
		}
		sb.append(Entities(value.substring(last)));
		// Trimmed after joining, so whitespace around a CDATA section is dropped too.
		return sb.toString().trim();
	}

	/** Decodes the five XML entities and character references in one pass, so "&amp;lt;" gives "&lt;". */
	private static String Entities (String text) {
		Matcher m = ENTITY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#x"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else if (e.startsWith("#"))
				r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else if (e.equals("lt"))
				r = "<";
			else if (e.equals("gt"))
				r = ">";
			else if (e.equals("quot"))
				r = "\"";
			else if (e.equals("apos"))
				r = "'";
			else
				r = "&";
			// quoteReplacement keeps a decoded $ or \ from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
