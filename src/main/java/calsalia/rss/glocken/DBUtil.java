package calsalia.rss.glocken;

import android.database.sqlite.SQLiteDatabase;

public class DBUtil {
	/** Closes an open database; null or an already closed one is left alone. */
	public static void safeCloseDataBase (SQLiteDatabase db) {
		// Null is tested first, so isOpen is never called on null.
		if ((db != null) && db.isOpen())
			db.close();
	}
}
