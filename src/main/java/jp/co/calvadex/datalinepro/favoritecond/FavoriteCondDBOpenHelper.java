/*
 * Defines the SQLite file that holds saved search conditions as a single table with one row per
 * saved condition. The table is created when the database is first opened. Any version change
 * drops the table and builds it again, so all saved rows are lost. Callers build the helper with a
 * Context and then ask it for a readable or writable database.
 */
package jp.co.calvadex.datalinepro.favoritecond;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteCondDBOpenHelper extends SQLiteOpenHelper {
    private static final String DB_FNAME = "favorite_cond.sqlite";
    /**
     * Raising this value makes Android call onUpgrade on the next open, which throws away every
     * saved condition instead of migrating it.
     */
    private static final int DB_VERSION = 1;
    /**
     * Public so that FavoriteCondManager builds its SQL against the same table name.
     */
    public static final String TABLE_NAME = "condition";
    /**
     * _id is assigned by SQLite, and reg_date is NOT NULL, so every insert must supply it. Column
     * names here must match the names in FavoriteCondManager's INSERT list, and the keys callers
     * read from SELECT * rows.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
        + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "maker_code TEXT, "
        + "maker_name TEXT, "
        + "car_code TEXT, "
        + "car_name TEXT, "
        + "grade_code TEXT, "
        + "grade_name TEXT, "
        + "maker_model_code TEXT, "
        + "type_code TEXT, "
        + "category_code TEXT, "
        + "form_car_code TEXT, "
        + "form_grade_code TEXT, "
        + "model_code TEXT, "
        + "get_year INTEGER, "
        + "select_seg INTEGER, "
        + "min_year TEXT, "
        + "max_year TEXT, "
        + "min_distance TEXT, "
        + "max_distance TEXT, "
        + "inspect_ym TEXT, "
        + "select_shift TEXT, "
        + "min_exhaust TEXT, "
        + "max_exhaust TEXT, "
        + "select_color_code TEXT, "
        + "select_color_name TEXT, "
        + "selectSr INTEGER, "
        + "select_leather INTEGER, "
        + "select_navi INTEGER, "
        + "min_value TEXT, "
        + "max_value TEXT, "
        + "inner_value TEXT, "
        + "select_import INTEGER, "
        + "select_steer INTEGER, "
        + "select_bid INTEGER, "
        + "min_period TEXT, "
        + "max_period TEXT, "
        + "place_codes TEXT, "
        + "place_names TEXT, "
        + "reg_date REAL NOT NULL, "
        + "title TEXT, "
        + "conMakerText TEXT, "
        + "conGradeText TEXT, "
        + "conMakerModelCdText TEXT,"
        + "conTypeText TEXT, "
        + "conModelCdText TEXT, "
        + "conSYearText TEXT, "
        + "conEYearText TEXT, "
        + "conSDistanceText TEXT, "
        + "conEDistanceText TEXT, "
        + "conInspectText TEXT, "
        + "conShiftText TEXT, "
        + "conSExhaustText TEXT, "
        + "conEExhaustText TEXT, "
        + "conColorText TEXT, "
        + "conSValueText TEXT, "
        + "conEValueText TEXT, "
        + "conInValueText TEXT, "
        + "conSPeriodText TEXT, "
        + "conEPeriodText TEXT, "
        + "conPlaceText TEXT"
        + ");";
    /**
     * Names the table literally instead of using TABLE_NAME, so a change to TABLE_NAME has to be
     * repeated here.
     */
    private static final String DROP_TABLE = "drop table condition;";

    public FavoriteCondDBOpenHelper(Context context) {
        // A null cursor factory gives the default cursors, and DB_VERSION decides whether onCreate
        // or onUpgrade runs on open.
        super(context, DB_FNAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this again without failing on an existing table.
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop has to come before onCreate; otherwise IF NOT EXISTS would keep the old table
        // and its old columns.
        db.execSQL(DROP_TABLE);
        onCreate(db);
    }
}
