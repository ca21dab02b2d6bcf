/*
 * Stores, checks, lists and deletes bookmarked auction listings in the BookmarkDBOpenHelper table,
 * through one shared instance. Each method builds its own helper, opens the database, runs one
 * statement and closes it again, so no connection is kept between calls. selectAllBookmark is the
 * exception: it leaves the database open so the returned Cursor stays readable, and closing the
 * Cursor is left to the caller. Listings arrive as maps whose values are converted to strings and
 * bound to the columns.
 */
package jp.co.calvadex.datalinepro.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.Map;

import jp.co.calvadex.datalinepro.util.LogUtil;

public class BookmarkManager {
	
	/** インスタンス */
	private static BookmarkManager sInstance = new BookmarkManager();
	/** インスタンス取得 */
	public static BookmarkManager getInstance() {
		return sInstance;
	}
	/** プライベートコンストラクタ */
	private BookmarkManager() {}
	
	public static final Integer MAX_FAV = 100;
	
	/**
	 * The nineteen placeholders are bound by position, so the array built in registBookmark must
	 * list its values in exactly this column order.
	 */
	public static final String INSERT = "INSERT INTO "+ BookmarkDBOpenHelper.TABLE_NAME + " (" +
			"AUCID, ARYUSATSUFLG, AVALUENM, COLORNM, DISTANCENUM, DOORNM, EXHAUSTNM, GRADENM, IVALUE, OPENDATE," +
			" OPTIONS, OPTIONTEXT, PLACENAME, PRICENUM, SYEARNUM, TYPENM, INSPECTNM, MAKERNM, CARNM) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	
	/**
	 * Removes every row with the given auction id, since inserts do not prevent duplicates.
	 */
	public static final String DELETE =	"DELETE FROM " + BookmarkDBOpenHelper.TABLE_NAME + " WHERE AUCID = ?;";
	
	// ブックマークの登録
	public boolean registBookmark(Context app, Map<String, Object> map) {
		boolean result = false;
		BookmarkDBOpenHelper helper = new BookmarkDBOpenHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// The insert is committed only if setTransactionSuccessful is reached; otherwise
		// endTransaction rolls it back and false is returned.
		db.beginTransaction();
		
		SQLiteStatement insertStmt = db.compileStatement(INSERT);
		// A null or empty map inserts nothing: the transaction ends without being marked
		// successful and the method returns false.
		if (map != null && map.size() > 0) {
			try {
				// A missing key or a null value becomes an empty string, so AUCID's NOT NULL
				// constraint holds even without auc_id. Some keys differ from their columns, for
				// example shift goes into OPTIONS and brand_name into MAKERNM.
				insertStmt.bindAllArgsAsStrings(new String[]{
						map.containsKey("auc_id") && map.get("auc_id") != null ?   map.get("auc_id").toString() : "",					//AUCID, 
						map.containsKey("a_ryusatsu_flg") && map.get("a_ryusatsu_flg") != null ? map.get("a_ryusatsu_flg").toString() : "",	//ARYUSATSUFLG,
						map.containsKey("a_value") && map.get("a_value") != null ? map.get("a_value").toString() : "",						//AVALUENM, 
						map.containsKey("color") && map.get("color") != null ? map.get("color").toString() : "",							//COLORNM, 
						map.containsKey("distance") && map.get("distance") != null ? map.get("distance").toString() : "",					//DISTANCENUM, 
						map.containsKey("door") && map.get("door") != null ? map.get("door").toString() : "",								//DOORNM, 
						map.containsKey("exhaust") && map.get("exhaust") != null ? map.get("exhaust").toString() : "",						//EXHAUSTNM, 
						map.containsKey("grade_nm") && map.get("grade_nm") != null ? map.get("grade_nm").toString() : "",					//GRADENM, 
						map.containsKey("i_value") && map.get("i_value") != null ? map.get("i_value").toString() : "",						//IVALUE, 
						map.containsKey("open_date") && map.get("open_date") != null ? map.get("open_date").toString() : "",				//OPENDATE,
						map.containsKey("shift") && map.get("shift") != null ? map.get("shift").toString() : "",							//OPTIONS,
						map.containsKey("option") && map.get("option") != null ? map.get("option").toString() : "",							//OPTIONTEXT,
						map.containsKey("place_nm") && map.get("place_nm") != null ? map.get("place_nm").toString() : "",					//PLACENAME,
						map.containsKey("price") && map.get("price") != null ? map.get("price").toString() : "",							//PRICENUM, 
						map.containsKey("syear_num") && map.get("syear_num") != null ? map.get("syear_num").toString() : "",				//SYEARNUM, 
						map.containsKey("type") && map.get("type") != null ? map.get("type").toString() : "",								//TYPENM,
						map.containsKey("inspect") && map.get("inspect") != null ? map.get("inspect").toString() : "",						//INSPECTNM,
						map.containsKey("brand_name") && map.get("brand_name") != null ? map.get("brand_name").toString() : "",				//MAKERNM, 
						map.containsKey("car_name") && map.get("car_name") != null ? map.get("car_name").toString() : ""						//CARNM
				});
				long rowId = insertStmt.executeInsert();
				LogUtil.d("devA", String.format("result=%d", rowId));
				db.setTransactionSuccessful();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// endTransaction commits or rolls back the pending insert, so it runs before the
				// database is closed.
				db.endTransaction();
				insertStmt.clearBindings();
				insertStmt.close();
				db.close();
			}
		} else {
			db.endTransaction();
			insertStmt.close();
			db.close();
		}
		
		return result;
	}
	
	// ブックマークに指定のauction idが登録してあるか確認
	public boolean isExistAuctionId(Context app, String aucId) {
		boolean result = false;
		int count = 0;
		BookmarkDBOpenHelper helper = new BookmarkDBOpenHelper(app);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		// COUNT(*) always yields exactly one row, so simpleQueryForString returns the count as
		// text, e.g. "2" when the id was saved twice, which gives true; if SQLiteDoneException is
		// caught, count stays 0 and the result is false.
		final String SELECT ="SELECT COUNT(*) FROM " + BookmarkDBOpenHelper.TABLE_NAME + " WHERE AUCID = ?;";
		SQLiteStatement selectStatement = db.compileStatement(SELECT);
		selectStatement.bindAllArgsAsStrings(new String[]{aucId});		
		try {
			count = Integer.parseInt(selectStatement.simpleQueryForString());
			LogUtil.d("devA", String.format("dataCount=%d", count));
		} catch (SQLiteDoneException e) {
			e.printStackTrace();
		} finally {
			selectStatement.clearBindings();
			selectStatement.close();
			db.close();
		}
		if (count > 0) {
			result = true;
		}
		return result;
	}

	// ブックマークデータ全件取得
	public Cursor selectAllBookmark(Context app) {

		BookmarkDBOpenHelper helper = new BookmarkDBOpenHelper(app);
		SQLiteDatabase db = helper.getReadableDatabase();

		String SQL =  "SELECT * FROM " + BookmarkDBOpenHelper.TABLE_NAME + ";";

		// The database is left open because the Cursor reads through it; columns come in table
		// order, starting with _ID.
		return db.rawQuery(SQL, null);
	}
	
	// 指定のauction idのブックマークの削除
	public boolean deleteBookmarkByAuctionId(Context app, String aucId) {
		boolean result = false;
		BookmarkDBOpenHelper helper = new BookmarkDBOpenHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Runs without error even when no row matches, so true only means the DELETE did not
		// throw.
		db.execSQL(BookmarkManager.DELETE, new Object[]{aucId});		
		result = true;
		db.close();
		return result;
	}
	
	// ブックマークのデータを全件削除
	public void deleteAllBookmark(Context app) {
		
		BookmarkDBOpenHelper helper = new BookmarkDBOpenHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Empties the table; because _ID uses AUTOINCREMENT, new rows still do not reuse ids
		// handed out earlier.
		db.execSQL("DELETE FROM " + BookmarkDBOpenHelper.TABLE_NAME + ";");		
		db.close();
	}
	
	// ブックマークに登録されている件数を取得
	public int getBookmarkCount(Context app) {
		int count = 0;
		BookmarkDBOpenHelper helper = new BookmarkDBOpenHelper(app);
		SQLiteDatabase db = helper.getReadableDatabase();

		final String SELECT = "SELECT COUNT(*) FROM "	+ BookmarkDBOpenHelper.TABLE_NAME + ";";
		SQLiteStatement selectStatement = db.compileStatement(SELECT);
		try {
			// Same single-row COUNT(*) read as in isExistAuctionId; 0 is returned for an empty
			// table.
			count = Integer.parseInt(selectStatement.simpleQueryForString());
			LogUtil.d("devB", String.format("dataCount=%d", count));
		} catch (SQLiteDoneException e) {
			e.printStackTrace();
		} finally {
			selectStatement.clearBindings();
			selectStatement.close();
			db.close();
		}
		return count;
	}
}
