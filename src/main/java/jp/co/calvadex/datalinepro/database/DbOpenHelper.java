/*
 * Finds database files under the app's data directory, opens them directly by path, and runs raw
 * SQL on one stored connection, on top of the standard SQLiteOpenHelper lifecycle. setDatabasePath
 * builds the path that isExists checks and getDatabasePath returns. openDatabase or
 * createAndroidMetadata put their connection in mDatabase, which executeQuery and attachDatabase
 * then use. createAndroidMetadata closes its connection before returning, so openDatabase is the
 * call that leaves mDatabase open for queries. close() shuts both the helper-managed database and
 * mDatabase.
 */
package jp.co.calvadex.datalinepro.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import java.io.File;

import jp.co.calvadex.datalinepro.util.LogUtil;

public class DbOpenHelper extends SQLiteOpenHelper
{
	/**
	 * Directory set by setDatabasePath; read only by the log message in isExists.
	 */
	private String saveDir;
	/**
	 * Full path saveDir + "/" + fileName; null until setDatabasePath runs.
	 */
	private String databasePath;
	public static final int DB_VERSION = 1;
	/**
	 * Connection opened by path and shared by executeQuery and attachDatabase; null until
	 * openDatabase or createAndroidMetadata succeeds.
	 */
	private SQLiteDatabase mDatabase;
	private Context mContext;
	/**
	 * IF NOT EXISTS makes running this on a file that already has the table a no-op.
	 */
	public static final String CREATE_ANDROID_METADATA = "CREATE TABLE IF NOT EXISTS android_metadata(locale text default 'ja_JP');";

	/**
	 * The given version is ignored; DB_VERSION is always used.
	 */
	public DbOpenHelper( Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version )
	{
		super( context, name, factory, DbOpenHelper.DB_VERSION );
		mContext = context;
	}

	/**
	 * Called when the database is created for the first time.
	 */
	@Override
	public void onCreate( SQLiteDatabase db )
	{}

	/**
	 * Called when the database needs to be upgraded.
	 */
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion,
			int newVersion )
	{}

	/**
	 * Overwrites databasePath as a side effect, e.g. "Auction.dldb" becomes
	 * <dataDir>/databases/Auction.dldb, so a later getDatabasePath returns the checked path.
	 */
	public boolean isExists( String fileName )
	{
		setDatabasePath( fileName );
		File database = new File( databasePath );
		boolean isExist = database.exists();
		if( !isExist ){
			LogUtil.d( "DbOpenHelper", fileName + " is not exist at " + saveDir );
			return false;
		}
		return isExist;
	}

	public void setDatabasePath( String fileName )
	{
		saveDir = mContext.getApplicationInfo().dataDir + "/databases";
		databasePath = saveDir + "/" + fileName;
		LogUtil.d( "DbOpenHelper", databasePath );
	}
	
	public String getDatabasePath()
	{
		// An empty path is treated the same as one never set.
		if( databasePath == null || databasePath.equals( "" ) ){
			return null;
		}
		return databasePath;
	}

	public boolean openDatabase( String filePath )
	{
		try{
			// On failure this returns false and leaves mDatabase unchanged.
			SQLiteDatabase database = SQLiteDatabase.openDatabase( filePath, null, SQLiteDatabase.OPEN_READONLY );
			setSqliteDatabase( database );
		}catch( SQLiteException e ){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean createAndroidMetadata( String filePath )
	{
		LogUtil.d( "DbOpenHelper", filePath );
		SQLiteDatabase database = null;
		SQLiteStatement sqlStatement = null;
		try {
			// Read-write mode is needed because the CREATE statement writes to the file.
			database = SQLiteDatabase.openDatabase( filePath, null, SQLiteDatabase.OPEN_READWRITE );
			setSqliteDatabase( database );
			sqlStatement = mDatabase.compileStatement( CREATE_ANDROID_METADATA );
			sqlStatement.execute();
		} catch ( SQLiteException e ) {
			e.printStackTrace();
			return false;
		} finally{
			if( sqlStatement != null ){
				sqlStatement.close();
			}
			// Runs on success as well, so mDatabase refers to a closed connection afterwards and
			// openDatabase must be called before querying.
			if( database != null ){
				database.close();
			}
		}
		return true;
	}

	private void setSqliteDatabase( SQLiteDatabase sqliteDatabase )
	{
		this.mDatabase = sqliteDatabase;
	}

	public Cursor executeQuery( String sql, String[] selectionArgs )
	{
		// Throws NullPointerException if no connection has been stored; the caller owns the
		// returned cursor.
		return mDatabase.rawQuery( sql, selectionArgs );
	}

	public void attachDatabase( String filePath )
	{
		String attachSql = SQLStatement.ATTACH;
		// The path text replaces the quoted ?, e.g. a path /x/Master.dldb gives ATTACH DATABASE
		// '/x/Master.dldb' AS Master; and its tables become reachable as Master.name.
		attachSql = attachSql.replaceFirst( "\\?", filePath );
		LogUtil.d( "DbOpenHelper", attachSql );
		if( mDatabase != null ){
			mDatabase.execSQL( attachSql );
		}else{
			LogUtil.d( "DbOpenHelper", "attachDatabase failed" );
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase()
	{
		LogUtil.d( "DbOpenHelper", "DbOpenHelper#getWritableDatabase" );
		SQLiteDatabase db = super.getWritableDatabase();
		// Write-ahead logging and synchronous=OFF are applied again on each call, trading
		// durability on power loss for write speed.
		db.enableWriteAheadLogging();
		db.execSQL( "PRAGMA synchronous=OFF" );
		return db;
	}

	@Override
	public SQLiteDatabase getReadableDatabase()
	{
		LogUtil.d( "DbOpenHelper", "DbOpenHelper#getReadableDatabase" );
		SQLiteDatabase db = null;
		// Above API 15 the superclass handles opening; on older versions with a name set, the name
		// is opened directly as a read-only path and null is returned if that fails.
		if( Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
			db = super.getReadableDatabase();
			LogUtil.d( "DbOpenHelper", "db path = " + db.getPath() );
		}else if( this.getDatabaseName() != null ){
			LogUtil.d( "DbOpenHelper", "db name = " + getDatabaseName() );
			try{
				db = SQLiteDatabase.openDatabase( this.getDatabaseName(), null, SQLiteDatabase.OPEN_READONLY );
			}catch( SQLiteException e ){
				e.printStackTrace();
			}
		}else{
			db =  super.getReadableDatabase();
		}
		return db;
	}

	@Override
	public synchronized void close()
	{
		super.close();
		if( mDatabase != null ){
			mDatabase.close();
		}
	}
}
