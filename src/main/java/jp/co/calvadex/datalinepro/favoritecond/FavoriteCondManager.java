/*
 * Stores, lists, counts and deletes saved search conditions in the table defined by
 * FavoriteCondDBOpenHelper. Saving copies the current SearchParam held by SearchParamManager into
 * a new row. Listing turns each row into a map keyed by column name. The duplicate check compares
 * stored titles with text built from a SearchParam. Each method builds its own helper from the
 * Context it is given, so calls share no state apart from the database file.
 */
package jp.co.calvadex.datalinepro.favoritecond;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.calvadex.datalinepro.util.LogUtil;

public class FavoriteCondManager {
    public static final Integer MAX_FAV = 100;
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only instance
     * handed out by getInstance.
     */
    private static FavoriteCondManager sInstance = new FavoriteCondManager();
    private FavoriteCondManager() {
        
    }
    public static FavoriteCondManager getInstance() {
        return sInstance;
    }

    /**
     * Returns true only after a row has been inserted. It returns false, with nothing written,
     * when the required fields for the chosen segment are empty. An SQLException from execSQL is
     * not caught and reaches the caller.
     */
    public boolean registCurrentParam(Context ctx) {
        boolean result = false;
        // The 59 named columns are bound by position to the 59 entries of bindArgs, so the column
        // list, the placeholders and bindArgs must be edited together.
        String sql = "INSERT INTO " + FavoriteCondDBOpenHelper.TABLE_NAME + " "
        + "(maker_code, maker_name, car_code, car_name, grade_code, grade_name, maker_model_code, "
        + "type_code, category_code, form_car_code,"
        + " form_grade_code, model_code, get_year, select_seg, min_year, max_year, min_distance,"
        + " max_distance, inspect_ym, select_shift,"
        + " min_exhaust, max_exhaust, select_color_code, select_color_name, selectSr, select_leather,"
        + " select_navi, min_value, max_value, "
        + "inner_value, select_import, select_steer, select_bid,"
        + " min_period, max_period, place_codes, place_names, "
        + "reg_date, title, "
        + "conMakerText, "
        + "conGradeText, "
        + "conMakerModelCdText,"
        + "conTypeText, "
        + "conModelCdText, "
        + "conSYearText, "
        + "conEYearText, "
        + "conSDistanceText, "
        + "conEDistanceText, "
        + "conInspectText, "
        + "conShiftText, "
        + "conSExhaustText, "
        + "conEExhaustText, "
        + "conColorText, "
        + "conSValueText, "
        + "conEValueText, "
        + "conInValueText, "
        + "conSPeriodText, "
        + "conEPeriodText, "
        + "conPlaceText"
        
        + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        FavoriteCondDBOpenHelper helper = new FavoriteCondDBOpenHelper(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Saves the shared current parameters from SearchParamManager, not a SearchParam passed in
        // by the caller.
        SearchParam sp = SearchParamManager.sharedManager().nowParam;
        int complete = 0;
        // selectSeg must be non-null here, because unboxing a null Integer throws. A value of 0
        // needs non-empty maker code and name and car code and name. Any other value needs type
        // and category codes.
        if (sp.selectSeg == 0) {
            if (sp.makerCd != null && sp.makerCd.length() != 0 
                    && sp.makerNm != null && sp.makerNm.length() != 0
                    && sp.carCd != null && sp.carCd.length() != 0 
                    && sp.carNm != null && sp.carNm.length() != 0) {
                complete = 1;
            }
        } else {
            if (sp.typeCd != null && sp.typeCd.length() != 0 
                    && sp.categoryCd != null && sp.categoryCd.length() != 0) {
                complete = 1;
            }
        }
        if (complete == 1){
            // Null fields are bound as SQL NULL. reg_date is whole seconds, for example 1234567 ms
            // / 1000 = 1234, since long division drops the milliseconds. The REAL column then
            // stores it as 1234.0.
            Object[] bindArgs = {sp.makerCd,sp.makerNm,sp.carCd,sp.carNm,sp.gradeCd,sp.gradeNm,
                    sp.makerModelCd,sp.typeCd,sp.categoryCd,
                    sp.formCarCd,sp.formGradeCd,sp.modelCd,sp.getYear,sp.selectSeg,
                    sp.minYear,sp.maxYear,sp.minDistance,sp.maxDistance,
                    sp.inspectYM,sp.selectShift,sp.minExhaust,sp.maxExhaust,
                    sp.selectColorCd,sp.selectColorName,sp.selectSr,sp.selectLeather,sp.selectNavi,
                    sp.minValue,sp.maxValue,sp.innerValue,sp.selectImport,sp.selectSteer,sp.selectBid,
                    sp.minPeriod,sp.maxPeriod,sp.placeCodes,sp.placeNames,
                    (System.currentTimeMillis()/1000),sp.title,
                    sp.conMakerText,
                    sp.conGradeText,
                    sp.conMakerModelCdText,
                    sp.conTypeText,
                    sp.conModelCdText,
                    sp.conSYearText,
                    sp.conEYearText,
                    sp.conSDistanceText,
                    sp.conEDistanceText,
                    sp.conInspectText,
                    sp.conShiftText,
                    sp.conSExhaustText,
                    sp.conEExhaustText,
                    sp.conColorText,
                    sp.conSValueText,
                    sp.conEValueText,
                    sp.conInValueText,
                    sp.conSPeriodText,
                    sp.conEPeriodText,
                    sp.conPlaceText
            }; 
            db.execSQL(sql, bindArgs);
            result = true;
        }
        
        return result; 
    }

    /**
     * Returns one HashMap per row, keyed by column name. An empty table gives an empty list.
     * INTEGER values come back as Integer and REAL as Double. TEXT and NULL go through getString,
     * so a NULL column is a key mapped to null.
     */
    public ArrayList<Object> selectCurrentParam (Context ctx) {
        ArrayList<Object> resultArray = new ArrayList<Object>();
        Cursor cursor = null;
        String sql = "SELECT * FROM " + FavoriteCondDBOpenHelper.TABLE_NAME + ";";
        FavoriteCondDBOpenHelper favCondHelper = new FavoriteCondDBOpenHelper(ctx);
        SQLiteDatabase readableFavCond = favCondHelper.getReadableDatabase();
        // Selects every column of every row, with no ORDER BY.
        cursor = readableFavCond.rawQuery(sql, null);
        // Only when this check passes is a row read, so an empty table returns the empty list.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst() == true) {
                Map<String,Object> resultParam = null;
                int columncount = 0;
                do {
                    // Each row gets a new map, so rows in the result never share entries.
                    columncount = cursor.getColumnCount();
                    resultParam = new HashMap<String,Object>();
                    for (int i=0; i < columncount; i++) {
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            // Covers _id and the integer flag columns, which are read as int.
                            resultParam.put(cursor.getColumnName(i), cursor.getInt(i));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                            // reg_date is REAL, so it arrives here as a Double, which holds the
                            // epoch seconds exactly.
                            resultParam.put(cursor.getColumnName(i), cursor.getDouble(i));
                        } else {
                            resultParam.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                    }
                    resultArray.add(resultParam);
                    
                } while (cursor.moveToNext() == true);
            }
        }
        
        // The cursor, the database and the helper are all closed before returning. The maps hold
        // plain values copied out of the cursor, so they stay usable afterwards.
        if (cursor != null) { cursor.close(); }
        if (readableFavCond != null) { readableFavCond.close(); }
        if (favCondHelper != null) { favCondHelper.close(); }
        return resultArray;
    }
    
    /**
     * _id has INTEGER affinity, so the string id is compared as a number, and "5" matches row 5.
     * An id that matches no row deletes nothing and raises no error.
     */
    public void deleteCurrentParam(Context ctx,String id) {
        String sql = "DELETE FROM " + FavoriteCondDBOpenHelper.TABLE_NAME + " WHERE _id = ?;";
        FavoriteCondDBOpenHelper favCondHelper = new FavoriteCondDBOpenHelper(ctx);
        SQLiteDatabase db = favCondHelper.getWritableDatabase();
        String[] bindArgs = {id};
        db.execSQL(sql, bindArgs);
    }
    
    /**
     * Removes every row but keeps the table. A failure is only printed, and the database is closed
     * either way.
     */
    public void deleteAllParam (Context ctx) {
        String sql = "DELETE FROM " + FavoriteCondDBOpenHelper.TABLE_NAME + ";";
        FavoriteCondDBOpenHelper favCondHelper = new FavoriteCondDBOpenHelper(ctx);
        SQLiteDatabase db = favCondHelper.getWritableDatabase();
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) { db.close(); }
        }
    }
    
    /**
     * COUNT(*) is read back as text and then parsed. If SQLiteDoneException is thrown, the count
     * stays 0. The statement and the database are closed in finally.
     */
    public int getFavoriteCondCount(Context ctx) {
        int dataCount = 0;
        FavoriteCondDBOpenHelper favCondHelper = new FavoriteCondDBOpenHelper(ctx);
        SQLiteDatabase db = favCondHelper.getReadableDatabase();

        String sql = "SELECT COUNT(*) from " + FavoriteCondDBOpenHelper.TABLE_NAME + ";";
        SQLiteStatement cstmt = db.compileStatement(sql);
        try {
            dataCount = Integer.parseInt(cstmt.simpleQueryForString());
            LogUtil.d("aida", String.format("data count = %d", dataCount));
        } catch (SQLiteDoneException sde) {
            sde.printStackTrace();
        } finally {
            cstmt.clearBindings();
            cstmt.close();
            db.close();        
        }
        return dataCount;
    }
    
    /**
     * Loads every saved row and returns true at the first row whose title equals the text that
     * SearchParamManager.buildTextWithParam builds from sp. Rows with a null title never match,
     * and a table with no match returns false.
     */
    public boolean checkCondDuplicate(Activity act,SearchParam sp){
        boolean result = false;
        Context ctx = act.getApplicationContext();
        ArrayList<Object> savedParams = selectCurrentParam(ctx); 
        String savedTitle;
        LogUtil.d("aida", "  now title=" + SearchParamManager.buildTextWithParam(act, sp));
        for (Object savedParam : savedParams) {
            if (((Map<String,Object>)savedParam).containsKey("title") == false) {
                continue;
            }
            // title has TEXT affinity, so selectCurrentParam hands it back as a String or null,
            // which makes this cast hold.
            savedTitle = ((Map<String,String>)savedParam).get("title");
            LogUtil.d("aida", savedTitle==null?"title=null": "saved title="+savedTitle);
            if (savedTitle != null) {
                // The comparison text is built again for each row, and the loop stops at the first
                // match.
                if (savedTitle.equals(SearchParamManager.buildTextWithParam(act, sp))) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
