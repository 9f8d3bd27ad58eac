/*
 * Gives the app one shared read-only SQLite database copied from an asset. The static Check
 * creates the singleton mDB once and opens it whenever it is not open. Creating a DBAdapter builds
 * a DatabaseHelper, which computes the file path and copies the asset when no file is there.
 * select runs raw SQL on the opened handle.
 */
package calsalia.rss.glocken;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DBAdapter {
	private static final String DATABASE_NAME = "datenbank";
	private final String TAG = this.getClass().getName();

	/**
	 * Static, so the path is computed and the file checked once per process; null means not yet
	 * done.
	 */
	private static String database_path = null;
	private final Context mContext;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db = null;

	public DBAdapter (Context ctx){
		mContext = ctx;
		DBHelper = new DatabaseHelper(mContext);
	}

	public static DBAdapter mDB = null;

	public static boolean Check (Context ctx) {
		if (mDB == null) {
			try {
				mDB = new DBAdapter (ctx);
			} catch (Exception e) {
				Log.e ("DBAdapter:Check", e.toString());
				return false;
			}
		}

		return mDB.Check();
	}

	/**
	 * Opens through the singleton mDB; returns true unless open throws.
	 */
	public boolean Check() {
		if ((db == null) || (!db.isOpen())) {
			mDB.open();
		}
		return true;
	}

	public class DatabaseHelper {
		private SQLiteDatabase database;
		public DatabaseHelper (Context ctx) {
			if (database_path == null) {
				// For a package named p this gives /data/data/p/datenbank.
				database_path = String.format("%sdata/%s/", "/data/", ctx.getPackageName());
				database_path += DATABASE_NAME;
				if (!new File (database_path).exists()) {
					update(ctx);
				}
			}
		}

		public void close() {
			DBUtil.safeCloseDataBase(database);
		}

		public SQLiteDatabase getReadableDatabase() {
			// Each call opens a new handle and replaces the field, so close closes only the latest
			// one.
			database = SQLiteDatabase.openDatabase(database_path, null, SQLiteDatabase.OPEN_READONLY);
			return database;
		}
	}

	public DBAdapter open() throws SQLException {
		Log.i(TAG, "open()");
		db = DBHelper.getReadableDatabase();
		Log.i(TAG, "Its open? " + db.isOpen());
		return this;
	}

	public void close() {
		Log.i(TAG, "close()");
		DBHelper.close();
	}

	/**
	 * Needs open first; the caller closes the returned cursor.
	 */
	public Cursor select(String sql){
		return db.rawQuery(sql, null);
	}

	/**
	 * Overwrites any existing file, copying in 1 KB chunks.
	 */
	public static void update (Context ctx) {
		try {
			InputStream checkInput = ctx.getAssets().open(DATABASE_NAME);
			database_path = String.format("%sdata/%s/", "/data/", ctx.getPackageName());
			database_path += DATABASE_NAME;
			OutputStream checkOutput = new FileOutputStream(database_path);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the asset, which stops the loop.
			while ((length = checkInput.read(buffer))>0){
				checkOutput.write(buffer, 0, length);
			}
			checkOutput.flush();
			checkOutput.close();
			checkInput.close();
		} catch (Exception e) {
			Log.e ("DBAdapter:update", e.toString());
			// A partial copy is removed, so the next start copies the database again.
			new File(database_path).delete();
		}
	}
}
