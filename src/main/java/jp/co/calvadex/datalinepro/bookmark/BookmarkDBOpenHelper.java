/*
 * Defines the SQLite file and its single bookmark table, which holds one row per saved auction
 * listing with every field except the generated _ID stored as TEXT. The framework calls onCreate
 * on first open and onUpgrade when DB_VERSION rises above the stored version.
 */
package jp.co.calvadex.datalinepro.bookmark;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class BookmarkDBOpenHelper extends SQLiteOpenHelper {

	private static final String DB_FNAME = "bookmark.sqlite";
	private static final int DB_VERSION = 1;
	
	public static final String TABLE_NAME = "bookmark";
	
	/**
	 * AUCID has no UNIQUE constraint, so the same auction id can be stored in several rows.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("	+ 
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			"AUCID TEXT NOT NULL, " +
			"ARYUSATSUFLG TEXT, " +
			"AVALUENM TEXT, " +
			"COLORNM TEXT, " +
			"DISTANCENUM TEXT, " +
			"DOORNM TEXT, " +
			"EXHAUSTNM TEXT, " +
			"GRADENM TEXT, " +
			"IVALUE TEXT, " +
			"OPENDATE TEXT, " +
			"OPTIONS TEXT, " +
			"OPTIONTEXT TEXT, " +
			"PLACENAME TEXT, " +
			"PRICENUM TEXT, " +
			"SYEARNUM TEXT, " +
			"TYPENM TEXT, " +
			"INSPECTNM TEXT,"+
			"MAKERNM TEXT, " +
			"CARNM TEXT"+ ");";
	
	/**
	 * Used only by onUpgrade, so raising DB_VERSION drops the table and deletes every stored
	 * bookmark.
	 */
	private static final String DROP_TABLE = "drop table " + TABLE_NAME + ";";	
	
	public BookmarkDBOpenHelper(Context context) {
		super(context, DB_FNAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(DROP_TABLE);
		onCreate(db);
	}
	
}
