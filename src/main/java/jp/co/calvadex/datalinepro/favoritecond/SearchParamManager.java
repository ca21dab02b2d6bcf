/*
 * Turns a SearchParam of auction search criteria into SQL text for the auction table, and into a
 * one-line readable summary of the chosen criteria. A single shared instance holds nowParam, the
 * criteria currently applied. buildNowParam and getValueFromSearchParam read nowParam, while
 * buildConditionWithParam, buildConditionForModelYear, buildConditionForCheckAvalue and
 * buildTextWithParam read the SearchParam they are given. Every field is looked up by its name as
 * a string. A name that no longer exists prints a stack trace and yields null, which most steps
 * treat as unset. Values enter SQL through sqlText and sqlNumber, and the summary also reads two
 * string-array resources and a master database file through the Activity.
 */
package jp.co.calvadex.datalinepro.favoritecond;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.common.JapaneseDateFormat;
import jp.co.calvadex.datalinepro.database.DbOpenHelper;
import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * Holds the applied criteria in nowParam behind one eagerly created instance. The builders read a
 * SearchParam field by field and return strings without writing to it; only cloneNowParam writes,
 * and only into a fresh SearchParam.
 */
public class SearchParamManager {

    /**
     * Created when the class loads, and public and non-final. Reassigning it changes what
     * sharedManager returns and therefore what every nowParam-based lookup reads.
     */
    public static SearchParamManager mInstance = new SearchParamManager();

    // 現在指定しているパラメータ
    public SearchParam nowParam = new SearchParam();


    /**
     * Private, so no code outside this class can create a second manager; mInstance is the only
     * one made here.
     */
    private SearchParamManager() {

    }

    /**
     * Returns mInstance. getValueFromSearchParam and cloneNowParam both go through it, so they
     * follow whatever mInstance references at the moment of the call.
     */
    public static SearchParamManager sharedManager() {
        return mInstance;
    }

    /**
     * Builds a new SearchParam whose declared fields take the values currently in nowParam, copied
     * by reflection one name at a time. checkFlg keeps whatever a new SearchParam starts with. A
     * field that cannot be found or written prints a stack trace and keeps its default, and the
     * loop continues, so these reflection errors never reach the caller.
     */
    public SearchParam cloneNowParam() {
        SearchParam cloneSearchParam = new SearchParam();
        SearchParam sp = SearchParamManager.sharedManager().nowParam;

        // The clone's declared fields supply the list of names to copy. Each name is then looked
        // up again on nowParam's class to read the source value.
        Field[] fields = cloneSearchParam.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                // setAccessible lets private fields of the clone be written.
                field.setAccessible(true);

                Field fld = sp.getClass().getDeclaredField(field.getName());
                fld.setAccessible(true);

                // checkFlg is resolved on nowParam before this test, but it is then skipped, so
                // the clone keeps its own initial value for it.
                if (fld.getName().equals("checkFlg")) {
                    continue;   // checkFlgはコピーしない
                }

                if (field.getClass().getSimpleName().equals("String")) {
                    if (fld.get(sp) != null && fld.get(sp).toString().length() > 0) {
                        field.set(cloneSearchParam, new String(fld.get(sp).toString()));
                    }
                } else {
                    // Assigns the value read from nowParam directly, so an object-typed field that
                    // goes through here refers to the same object in both SearchParams.
                    field.set(cloneSearchParam, fld.get(sp));
                }
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return cloneSearchParam;
    }

    // 現在のパラメータから検索用SQL文字列を生成する
    public String buildNowParam() {
        // sbCondition collects the filters and sbAfterwords the ORDER BY, LIMIT and OFFSET text.
        // Both are spliced into the fixed SELECT at the end, filters first.
        StringBuilder sbAfterwords = new StringBuilder();
        StringBuilder sbCondition = new StringBuilder();
        String dateString = "";
        // The display text for no choice. minYear, maxYear, minExhaust and maxExhaust equal to it
        // are turned into the -1 sentinel before their range tests.
        String notSet = "指定無し";
        boolean isFirst = true;

        // isFirst stays true unless nowParam holds a non-null value for it. A missing field or a
        // null value therefore gives the first-time query, which has sorting and paging but no
        // filter at all.
        Object objectIsFirst = SearchParamManager.getValueFromSearchParam("isFirst");
        if (objectIsFirst != null) {
            isFirst = (boolean) objectIsFirst;
        }
        // 初回指定モード
        if (isFirst == true) {
            LogUtil.d("touma", "isFirstmode");

            String orderString = null;
            Object object = SearchParamManager.getValueFromSearchParam("mOrderString");
            if (object != null) {
                orderString = object.toString();
            }
            // orderString is appended straight after ORDER BY with no space between, so it has to
            // begin with a space, as in " a.price_num ASC". That leading space is why the
            // comparison below trims it.
            if (orderString != null) {
                // ソート指定あり
                sbAfterwords.append(" ORDER BY");
                sbAfterwords.append(orderString);
                // Any sort other than open date alone gets open date descending as a tie-breaker.
                // " a.price_num ASC" yields ORDER BY a.price_num ASC, a.open_date DESC, while "
                // a.open_date ASC" is left unchanged.
                if (!orderString.trim().equals("a.open_date ASC") &&
                        !orderString.trim().equals("a.open_date DESC")) {
                    sbAfterwords.append(", a.open_date DESC");
                }
            } else {
                // ソート指定なし
                sbAfterwords.append(" ORDER BY a.open_date DESC");
            }

            // LIMIT句の設定
            sbAfterwords.append(" LIMIT ");
            Integer offsetNum = 0;
            // mOffsetNum is cast to Integer, so the field must hold an Integer. A null value
            // leaves offsetNum at 0.
            if (SearchParamManager.getValueFromSearchParam("mOffsetNum") != null) {
                offsetNum = (Integer) SearchParamManager.getValueFromSearchParam("mOffsetNum");
            }
            // The first page, at offset 0, fetches up to 1500 rows. Later pages fetch
            // SQLStatement.DATA_LIMIT rows from the offset: an offset of 1500 gives LIMIT
            // DATA_LIMIT OFFSET 1500.
            if (offsetNum != null && offsetNum == 0) {
                sbAfterwords.append(String.valueOf(1500));
            } else {
                sbAfterwords.append(String.valueOf(SQLStatement.DATA_LIMIT));

            }

            // OFFSET句の設定
            sbAfterwords.append(" OFFSET ");
            // offsetNum cannot be null here: it starts at 0 and is only replaced after a non-null
            // check.
            sbAfterwords.append(String.valueOf(offsetNum));

        } else {
            LogUtil.d("touma", "build");

            // selectSeg chooses the criteria set. Segment 0 uses carCd, makerModelCd and gradeCd;
            // any other value uses formCarCd, modelCd and formGradeCd. The grade step below
            // compares it with 0 directly, so this branch needs selectSeg to be non-null.
            Integer selectSeg = null;

            Object objectSelectSeg = SearchParamManager.getValueFromSearchParam("selectSeg");
            if (objectSelectSeg != null) {
                selectSeg = (Integer) objectSelectSeg;
            }

            String carCd = null;
            Object objectCarCd = SearchParamManager.getValueFromSearchParam("carCd");
            if (objectCarCd != null) {
                carCd = objectCarCd.toString();
            }

            String formCarCd = null;

            Object objectFormCarCd = SearchParamManager.getValueFromSearchParam("formCarCd");
            if (objectFormCarCd != null) {
                formCarCd = objectFormCarCd.toString();
            }

            // This car-code step is the only one that writes WHERE. Every later condition starts
            // with AND, so all of them presume that a car code for the current segment was set.
            if (selectSeg != null && selectSeg == 0 && carCd != null) {

                sbCondition.append(" WHERE a.car_cd = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(carCd));
                sbCondition.append("'");
            } else if (selectSeg != null && selectSeg != 0 && formCarCd != null) {
                sbCondition.append(" WHERE a.car_cd = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(formCarCd));
                sbCondition.append("'");
            }

            // In segment 0 the maker model is matched against type_nm as a whole. An empty value
            // and the no-choice text both add nothing.
            if (selectSeg != null && selectSeg == 0) {
                Object objectMakerModelCd = SearchParamManager.getValueFromSearchParam("makerModelCd");
                if (objectMakerModelCd != null) {
                    String makerModelCd = objectMakerModelCd.toString();
                    if (!makerModelCd.equals("") && !makerModelCd.equals("指定無し")) {
                        sbCondition.append(" AND a.type_nm = ");
                        sbCondition.append("'");
                        sbCondition.append(sqlText(makerModelCd));
                        sbCondition.append("'");
                    }
                }
            } else {
                String modelCd = null;
                Object objectmodelCd = SearchParamManager.getValueFromSearchParam("modelCd");
                // A model code of -1, or the no-choice text, counts as unset and leaves modelCd
                // null.
                if (objectmodelCd != null && !objectmodelCd.toString().equals("-1") &&
                        !objectmodelCd.equals("指定無し")) {
                    modelCd = objectmodelCd.toString();
                }
                LogUtil.d("touma", "modelCd:" + modelCd);
                // A form model code carries the type name after a hyphen. The text between the
                // first and second hyphen is used, so "12-ABC" filters on type_nm 'ABC'. A code
                // with no hyphen adds no type filter.
                if (modelCd != null && modelCd.length() > 0 && modelCd.indexOf("-") != -1) {
                    String targetCd = modelCd.split("-")[1];

                    sbCondition.append(" AND a.type_nm = ");
                    sbCondition.append("'");
                    sbCondition.append(sqlText(targetCd));
                    sbCondition.append("'");
                }
            }

            // グレードコード
            String gradeCd = null;
            // The grade list comes from gradeCd in segment 0 and from formGradeCd otherwise. A
            // value of -1 means every grade and leaves gradeCd null, so no grade filter is added.
            if (selectSeg == 0) {
                Object objectGradeCd = SearchParamManager.getValueFromSearchParam("gradeCd");
                if (objectGradeCd != null && !objectGradeCd.toString().equals("-1")) {
                    gradeCd = objectGradeCd.toString();
                }
            } else {
                Object objectGradeCd = SearchParamManager.getValueFromSearchParam("formGradeCd");
                if (objectGradeCd != null && !objectGradeCd.toString().equals("-1")) {
                    gradeCd = objectGradeCd.toString();
                }
            }
            if (gradeCd != null && gradeCd.length() > 0 && gradeCd != "-1") {
                // A comma-separated list becomes an IN list, each item going through sqlNumber.
                // "12,15" gives AND a.grade_cd in (12,15), and non-numeric codes are quoted.
                String[] gradeCdArr = gradeCd.split(",");
                StringBuilder sbConditiongrade = new StringBuilder();
                int size = gradeCdArr.length;

                sbConditiongrade.append(" AND a.grade_cd in (");

                for (int i = 0; i < size; i++) {
                    sbConditiongrade.append(sqlNumber(gradeCdArr[i]));
                    sbConditiongrade.append(",");
                    LogUtil.d("aida", sbConditiongrade.toString());
                }
                // Removes the comma left after the last item before the list is closed.
                sbConditiongrade.deleteCharAt(sbConditiongrade.toString().length() - 1);
                sbConditiongrade.append(")");
                // A single code is rewritten as equality against a quoted text literal instead, so
                // "7" yields AND a.grade_cd ='7' rather than in (7).
                if (size == 1) {
                    sbConditiongrade.delete(0, sbConditiongrade.length());
                    sbConditiongrade.append(" AND a.grade_cd ='");
                    sbConditiongrade.append(sqlText(gradeCdArr[0]));
                    sbConditiongrade.append("'");
                }
                sbCondition.append(sbConditiongrade.toString());
            }

            // 年式（from）
            String minYear;
            // A null field or the no-choice text both become -1, which the range test below treats
            // as an open end.
            Object objectMinYear = SearchParamManager.getValueFromSearchParam("minYear");
            if (objectMinYear != null) {
                minYear = objectMinYear.toString();
                if (minYear.equals(notSet)) {
                    minYear = "-1";
                }
            } else {
                minYear = "-1";
            }

            // 年式（to）
            String maxYear;
            Object objectMaxYear = SearchParamManager.getValueFromSearchParam("maxYear");
            if (objectMaxYear != null) {
                maxYear = objectMaxYear.toString();
                if (maxYear.equals(notSet)) {
                    maxYear = "-1";
                }
            } else {
                maxYear = "-1";
            }

            // Both ends set gives BETWEEN, one end gives >= or <=, and neither end adds nothing.
            // Each case also drops rows whose year is null or empty. Values go in as quoted
            // literals: min 2010 and max 2015 give BETWEEN '2010' AND '2015'.
            if (minYear != null && !minYear.equals("-1") &&
                    maxYear != null && !maxYear.equals("-1")) {
                sbCondition.append(" AND a.syear_num BETWEEN ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minYear));
                sbCondition.append("'");
                sbCondition.append(" AND ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxYear));
                sbCondition.append("'");
                sbCondition.append(" AND a.syear_num NOT NULL AND a.syear_num != '' ");
            } else if (minYear != null && !minYear.equals("-1") &&
                    maxYear != null && maxYear.equals("-1")) {
                sbCondition.append(" AND a.syear_num >= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minYear));
                sbCondition.append("'");
                sbCondition.append(" AND a.syear_num NOT NULL AND a.syear_num != '' ");
            } else if (minYear != null && minYear.equals("-1") &&
                    maxYear != null && !maxYear.equals("-1")) {
                sbCondition.append(" AND a.syear_num <= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxYear));
                sbCondition.append("'");
                sbCondition.append(" AND a.syear_num NOT NULL AND a.syear_num != '' ");
            }

            // Distance starts at -1, and only a non-null field value replaces it. Limits are
            // written through sqlNumber, so 50000 appears unquoted, while non-numeric text becomes
            // a quoted literal.
            String minDistance = "-1";
            String maxDistance = "-1";
            Object objectMinDistance = SearchParamManager.getValueFromSearchParam("minDistance");
            if (objectMinDistance != null) {
                minDistance = objectMinDistance.toString();
            }

            Object objectMaxDistance = SearchParamManager.getValueFromSearchParam("maxDistance");
            if (objectMaxDistance != null) {
                maxDistance = objectMaxDistance.toString();
                LogUtil.d("aida", "maxDistance : " + maxDistance);
            }
            // The same three-way choice as the year: both limits give BETWEEN 10000 AND 50000, one
            // limit gives a single bound, and rows with null or empty distance are excluded.
            if (!minDistance.equals("-1") && !maxDistance.equals("-1")) {
                sbCondition.append(" AND a.distance_num BETWEEN ");
                sbCondition.append(sqlNumber(minDistance));
                sbCondition.append(" AND ");
                sbCondition.append(sqlNumber(maxDistance));
                sbCondition.append(" AND a.distance_num NOT NULL AND a.distance_num != '' ");
            } else if (!minDistance.equals("-1") && maxDistance.equals("-1")) {
                sbCondition.append(" AND a.distance_num >= ");
                sbCondition.append(sqlNumber(minDistance));
                sbCondition.append(" AND a.distance_num NOT NULL AND a.distance_num != '' ");
            } else if (minDistance.equals("-1") && !maxDistance.equals("-1")) {
                sbCondition.append(" AND a.distance_num <= ");
                sbCondition.append(sqlNumber(maxDistance));
                sbCondition.append(" AND a.distance_num NOT NULL AND a.distance_num != '' ");
            }

            // 車検の残り
            String inspectYM = null;
            Object objectInspectYM = SearchParamManager.getValueFromSearchParam("inspectYM");
            if (objectInspectYM != null) {
                inspectYM = objectInspectYM.toString();
            }

            // The reference month is today plus inspectYM months, and "99" is counted as 12
            // months. Integer.parseInt throws NumberFormatException if inspectYM is not numeric.
            if (inspectYM != null && !inspectYM.equals("-1")) {
                // A Gregorian calendar, as Android always gives: JapaneseDateFormat counts the
                // era year from its western year.
                Locale locale = Locale.JAPAN;
                Calendar calendar = Calendar.getInstance(locale);
                calendar.clear();
                Date date = new Date();
                // The starting point is the current moment in the default time zone; the month
                // offset is then added to it.
                calendar.setTime(date);

                if (inspectYM != null && inspectYM.equals("99")) {
                    // A value of 99 moves the reference month 12 months ahead, the same month as
                    // 12. The switch below sends 99 to its default case, though, so 12 and 99
                    // differ only in the comparison operator.
                    calendar.add(Calendar.MONTH, 12);
                } else {
                    calendar.add(Calendar.MONTH, Integer.parseInt(inspectYM));
                }

                // Only the month is formatted here, with a leading slash: a reference month of
                // January gives "/01".
                DateFormat sdf = new SimpleDateFormat("/MM", locale);
                String formatDate = sdf.format(calendar.getTime());

                // 和暦の年（先頭1文字を除く）に変換
                JapaneseDateFormat japaneseFmt = JapaneseDateFormat.getInstance();
                // The era-year text from JapaneseDateFormat, minus its first character, is placed
                // before the month. That text must not be empty, or substring throws. The result
                // is compared as text with a.inspect_nm, so its layout has to line up with that
                // column's values.
                String wareki = japaneseFmt.getGENGOYear(calendar).substring(1,
                        japaneseFmt.getGENGOYear(calendar).length());
                formatDate = wareki + formatDate;
                LogUtil.d("aida", formatDate);
                dateString = formatDate;

            }

            if (inspectYM != null && !inspectYM.equals("-1")) {

                // Integer.parseInt runs again on the same text, which already parsed once in the
                // step above when it was not -1.
                switch (Integer.parseInt(inspectYM)) {

                    // 3 and 6 keep rows whose inspection text is at or after the reference month.
                    // Run in October with 3, that means at or after the January string.
                    case 3:
                        sbCondition.append(" AND a.inspect_nm >= ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        sbCondition.append(" AND a.inspect_nm NOT NULL AND a.inspect_nm != '' ");
                        break;
                    case 6:
                        sbCondition.append(" AND a.inspect_nm >= ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        sbCondition.append(" AND a.inspect_nm NOT NULL AND a.inspect_nm != '' ");
                        break;
                    // 12 is the only choice that uses <. It keeps rows whose inspection text sorts
                    // before the month one year ahead.
                    case 12:
                        sbCondition.append(" AND a.inspect_nm < ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        sbCondition.append(" AND a.inspect_nm NOT NULL AND a.inspect_nm != '' ");
                        break;
                    // The default covers 99 and any other number, and uses >= against the computed
                    // month. For 99 that month is 12 months ahead, the mirror image of case 12.
                    default:
                        sbCondition.append(" AND a.inspect_nm >= ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        sbCondition.append(" AND a.inspect_nm NOT NULL AND a.inspect_nm != '' ");
                        break;
                }
            }

            // シフト
            String selectShift = null;
            Object objectSelectShift = SearchParamManager.getValueFromSearchParam("selectShift");
            if (objectSelectShift != null) {
                selectShift = objectSelectShift.toString();
            }
            // Shift codes: -1 and 0 add no filter, 91 and 92 expand to fixed groups of option_s
            // values, and any other code must match exactly, so 3 gives a.option_s = '3'.
            if (selectShift != null && !selectShift.equals("-1")) {
                if (selectShift.equals("91")) {
                    sbCondition.append(" AND a.option_s IN ('1','6')");
                    sbCondition.append(" AND a.option_s NOT NULL AND a.option_s != '' ");
                } else if (selectShift.equals("92")) {
                    sbCondition.append(" AND a.option_s IN ('2','3','4','5')");
                    sbCondition.append(" AND a.option_s NOT NULL AND a.option_s != '' ");
                } else if (!selectShift.equals("0")) {
                    sbCondition.append(" AND a.option_s = ");
                    sbCondition.append("'");
                    sbCondition.append(sqlText(selectShift));
                    sbCondition.append("'");
                    sbCondition.append(" AND a.option_s NOT NULL AND a.option_s != '' ");
                }
            }

            // 排気量(from)
            String minExhaust = null;
            // A null exhaust field stays null rather than becoming -1. The range test below treats
            // null and -1 alike as an open end.
            Object objectMinExhaust = SearchParamManager.getValueFromSearchParam("minExhaust");
            if (objectMinExhaust != null) {
                minExhaust = objectMinExhaust.toString();
                if (minExhaust.equals(notSet)) {
                    minExhaust = "-1";
                }
            }

            // 排気量(to)
            String maxExhaust = null;
            Object objectMaxExhaust = SearchParamManager.getValueFromSearchParam("maxExhaust");
            if (objectMaxExhaust != null) {
                maxExhaust = objectMaxExhaust.toString();
                if (maxExhaust.equals(notSet)) {
                    maxExhaust = "-1";
                }
            }

            // The same three-way range choice as the year, except that null on either side also
            // means an open end. Both limits are inserted as quoted text.
            if (minExhaust != null && !minExhaust.equals("-1") &&
                    maxExhaust != null && !maxExhaust.equals("-1")) {
                sbCondition.append(" AND a.exhaust_nm BETWEEN ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minExhaust));
                sbCondition.append("'");
                sbCondition.append(" AND ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxExhaust));
                sbCondition.append("'");
                sbCondition.append(" AND a.exhaust_nm NOT NULL AND a.exhaust_nm != '' ");
            } else if (minExhaust != null && !minExhaust.equals("-1") &&
                    (maxExhaust == null || maxExhaust.equals("-1"))) {
                sbCondition.append(" AND a.exhaust_nm >= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minExhaust));
                sbCondition.append("'");
                sbCondition.append(" AND a.exhaust_nm NOT NULL AND a.exhaust_nm != '' ");
            } else if ((minExhaust == null || minExhaust.equals("-1")) &&
                    maxExhaust != null && !maxExhaust.equals("-1")) {
                sbCondition.append(" AND a.exhaust_nm <= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxExhaust));
                sbCondition.append("'");
                sbCondition.append(" AND a.exhaust_nm NOT NULL AND a.exhaust_nm != '' ");
            }

            String selectColorcd = null;
            Object objectSelectColorcd = SearchParamManager.getValueFromSearchParam("selectColorCd");
            if (objectSelectColorcd != null) {
                selectColorcd = objectSelectColorcd.toString();
            }

            // -1 means any colour; any other code must match k_color_cd exactly.
            if (selectColorcd != null && !selectColorcd.equals("-1")) {
                sbCondition.append(" AND a.k_color_cd = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(selectColorcd));
                sbCondition.append("'");
                sbCondition.append(" AND a.k_color_cd NOT NULL AND a.k_color_cd != '' ");
            }

            // サンルーフの有無
            Integer selectSr = null;
            Object objectSelectSr = SearchParamManager.getValueFromSearchParam("selectSr");
            if (objectSelectSr != null) {
                // The cast requires the field to hold an Integer; a value of another type would
                // throw ClassCastException here.
                selectSr = (Integer) objectSelectSr;
            }
            // The three-state options share one mapping: null or 0 adds nothing, 1 requires the
            // column to be 1, and any other value, 2 for instance, requires 0.
            switch (selectSr != null ? selectSr : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.roof = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.roof = ");
                    sbCondition.append("0");
                    break;
            }

            // 本皮の有無
            Integer selectLeather = null;
            Object objectselectLeather = SearchParamManager.getValueFromSearchParam("selectLeather");
            if (objectselectLeather != null) {
                selectLeather = (Integer) objectselectLeather;
            }
            // The same three-state mapping, applied to the kawa column.
            switch (selectLeather != null ? selectLeather : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.kawa = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.kawa = ");
                    sbCondition.append("0");
                    break;
            }

            // ナビの有無
            Integer selectNavi = null;
            Object objectSelectNavi = SearchParamManager.getValueFromSearchParam("selectNavi");
            if (objectSelectNavi != null) {
                selectNavi = (Integer) objectSelectNavi;
            }
            // The same three-state mapping, applied to the navi column.
            switch (selectNavi != null ? selectNavi : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.navi = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.navi = ");
                    sbCondition.append("0");
                    break;
            }

            // 評価点(from)
            String minValue = null;
            Object objectMinValue = SearchParamManager.getValueFromSearchParam("minValue");
            if (objectMinValue != null) {
                minValue = objectMinValue.toString();
            }
            // 評価点(to)
            String maxValue = null;
            Object objectMaxValue = SearchParamManager.getValueFromSearchParam("maxValue");
            if (objectMaxValue != null) {
                maxValue = objectMaxValue.toString();
            }
            // The evaluation limits use the no-choice text, not -1, as the unset marker, and a
            // null field also counts as unset. With min 4 and max 5 the filter is BETWEEN '4' AND
            // '5'.
            if (minValue != null && !minValue.equals("指定無し") &&
                    maxValue != null && !maxValue.equals("指定無し"))
            {

                sbCondition.append(" AND a.a_value_nm BETWEEN ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minValue));
                sbCondition.append("'");
                sbCondition.append(" AND ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxValue));
                sbCondition.append("'");
                sbCondition.append(" AND a.a_value_nm NOT NULL AND a.a_value_nm != '' ");
            } else if (minValue != null && !minValue.equals("指定無し") &&
                    (maxValue == null || maxValue.equals("指定無し"))) {
                sbCondition.append(" AND a.a_value_nm >= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minValue));
                sbCondition.append("'");
                sbCondition.append(" AND a.a_value_nm NOT NULL AND a.a_value_nm != '' ");
            } else if ((minValue == null || minValue.equals("指定無し")) &&
                    maxValue != null && !maxValue.equals("指定無し")) {
                sbCondition.append(" AND a.a_value_nm <= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxValue));
                sbCondition.append("'");
                sbCondition.append(" AND a.a_value_nm NOT NULL AND a.a_value_nm != '' ");
            }

            // 内装点
            String innerValue = null;
            Object objectInnerValue = SearchParamManager.getValueFromSearchParam("innerValue");
            if (objectInnerValue != null) {
                innerValue = objectInnerValue.toString();
            }
            // The interior score is one exact value, not a range; the no-choice text or null adds
            // nothing.
            if (innerValue != null && !innerValue.equals("指定無し")) {
                sbCondition.append(" AND a.i_value = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(innerValue));
                sbCondition.append("'");
                sbCondition.append(" AND a.i_value NOT NULL AND a.i_value != '' ");
            }

            // 業者指定
            Integer selectImport = null;
            Object objectSelectImport = SearchParamManager.getValueFromSearchParam("selectImport");
            if (objectSelectImport != null) {
                selectImport = (Integer) objectSelectImport;
            }
            // Import type maps 1 to dealer_cd '1' and 2 to dealer_cd '2'. Null, 0 and any other
            // value add nothing.
            switch (selectImport != null ? selectImport : 0) {

                case 1:
                    sbCondition.append(" AND a.dealer_cd = ");
                    sbCondition.append("'");
                    sbCondition.append("1'");
                    break;
                case 2:
                    sbCondition.append(" AND a.dealer_cd = ");
                    sbCondition.append("'");
                    sbCondition.append("2'");
                    break;
                default:
                    break;
            }

            // ハンドル位置
            Integer selectSteer = null;
            Object objectselectSteer = SearchParamManager.getValueFromSearchParam("selectSteer");
            if (objectselectSteer != null) {
                selectSteer = (Integer) objectselectSteer;
            }
            switch (selectSteer != null ? selectSteer : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.left_hand = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.left_hand = ");
                    sbCondition.append("0");
                    break;
            }

            // 落札／流札
            Integer selectBid = null;
            Object objectselectBid = SearchParamManager.getValueFromSearchParam("selectBid");
            if (objectselectBid != null) {
                selectBid = (Integer) objectselectBid;
            }
            // The bid option is inverted relative to its column: 1 requires a_ryusatsu_flg 0, and
            // any other non-zero value requires 1.
            switch (selectBid != null ? selectBid : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.a_ryusatsu_flg = ");
                    sbCondition.append("0");
                    break;
                default:
                    sbCondition.append(" AND a.a_ryusatsu_flg = ");
                    sbCondition.append("1");
                    break;
            }

            // 開催期間
            String minPeriod = null;
            Object objectMinPeriod = SearchParamManager.getValueFromSearchParam("minPeriod");
            if (objectMinPeriod != null) {
                minPeriod = objectMinPeriod.toString();
            }
            String maxPeriod = null;
            Object objectmaxPeriod = SearchParamManager.getValueFromSearchParam("maxPeriod");
            if (objectmaxPeriod != null) {
                maxPeriod = objectmaxPeriod.toString();
            }
            // Period bounds have no sentinel; only null means unset. Each bound goes through
            // sqlNumber, so min 100 and max 200 give BETWEEN 100 AND 200.
            if (minPeriod != null && maxPeriod != null) {
                sbCondition.append(" AND a.open_date BETWEEN ");
                sbCondition.append(sqlNumber(minPeriod));
                sbCondition.append(" AND ");
                sbCondition.append(sqlNumber(maxPeriod));
                sbCondition.append(" AND a.open_date NOT NULL AND a.open_date != '' ");
            } else if (minPeriod != null && maxPeriod == null) {
                sbCondition.append(" AND a.open_date >= ");
                sbCondition.append(sqlNumber(minPeriod));
                sbCondition.append(" AND a.open_date NOT NULL AND a.open_date != '' ");
            } else if (minPeriod == null && maxPeriod != null) {
                sbCondition.append(" AND a.open_date <= ");
                sbCondition.append(sqlNumber(maxPeriod));
                sbCondition.append(" AND a.open_date NOT NULL AND a.open_date != '' ");
            }

            // 開催場所
            String placeCodes = null;
            Object objectPlaceCodes = SearchParamManager.getValueFromSearchParam("placeCodes");
            if (objectPlaceCodes != null) {
                placeCodes = objectPlaceCodes.toString();
            }
            //場所コードが-1の場合一括指定している為コンディション文生成しない
            if (placeCodes != null && !placeCodes.equals("-1")) {
                // Outside the -1 case, each comma-separated code goes through sqlNumber into an IN
                // list, even a single one: "3" gives in (3), and "3,8" gives in (3,8).
                String[] placeCdArr = placeCodes.split(",");
                StringBuilder sbConditionplace = new StringBuilder();
                int size = placeCdArr.length;
                sbConditionplace.append(" AND a.place_cd in (");
                for (int i = 0; i < size; i++) {
                    sbConditionplace.append(sqlNumber(placeCdArr[i]));
                    sbConditionplace.append(",");
                    LogUtil.d("aida", sbConditionplace.toString());
                }
                // Removes the comma after the last code before closing the list.
                sbConditionplace.deleteCharAt(sbConditionplace.toString().length() - 1);
                sbConditionplace.append(")");

                sbCondition.append(sbConditionplace.toString());
                sbCondition.append(" AND a.place_cd NOT NULL AND a.place_cd != '' ");
            }

            String orderString = null;
            Object objectOrderString = SearchParamManager.getValueFromSearchParam("mOrderString");
            if (objectOrderString != null) {
                orderString = objectOrderString.toString();
            }
            // Sorting and paging are built here exactly as in the first-time branch, after all the
            // filters.
            if (orderString != null) {
                // ソート指定あり
                sbAfterwords.append(" ORDER BY");
                sbAfterwords.append(orderString);
                if (!orderString.trim().equals("a.open_date ASC") &&
                        !orderString.trim().equals("a.open_date DESC")) {
                    sbAfterwords.append(", a.open_date DESC");
                }
            } else {
                // ソート指定なし
                sbAfterwords.append(" ORDER BY a.open_date DESC");
            }

            // LIMIT句の設定
            Integer offsetNum = 0;
            Object objectOffsetNum = SearchParamManager.getValueFromSearchParam("mOffsetNum");
            if (objectOffsetNum != null) {
                offsetNum = (Integer) objectOffsetNum;
            }

            sbAfterwords.append(" LIMIT ");
            if (offsetNum != null && offsetNum == 0) {
                sbAfterwords.append(String.valueOf(1500));
            } else {
                sbAfterwords.append(String.valueOf(SQLStatement.DATA_LIMIT));

            }

            // OFFSET句の設定
            sbAfterwords.append(" OFFSET ");
            sbAfterwords.append(String.valueOf(offsetNum));
        }
        // Filters and sort/paging follow the joins. The Master-qualified place and grade tables
        // need a database attached as Master on the connection that runs this query. LEFT JOIN
        // keeps auction rows that have no matching place or grade, with place_name or grade_nm
        // null.
        String sql = String.format(
                "SELECT a.auc_id AS auc_id, a.door_nm AS door_nm, " + "a.comnt2_nm AS option_text, " +
                        "a.color_nm AS color_nm, " +
                        "a.inspect_nm AS inspect_nm, a.distance_num as distance_num, " +
                        "a.price_num AS price_num, a.a_ryusatsu_flg AS a_ryusatsu_flg, " +
                        "a.syear_num AS syear_num, a.open_date AS open_date, " +
                        "a.a_value_nm AS a_value_nm, a.option_s AS option_s, " +
                        "a.exhaust_nm AS exhaust_nm, a.i_value AS i_value, " +
                        "g.grade_nm AS grade_nm, p.place_nm AS place_name, " +
                        "a.type_nm AS type_nm " +
                        "FROM ((auction a LEFT JOIN Master.placemaster p ON a.place_cd = p.place_cd) " +
                        "LEFT JOIN Master.grademaster g ON a.car_cd = g.car_cd " +
                        "AND a.grade_cd = g.grade_cd)" +
                        " %s %s;",
                sbCondition.toString(), sbAfterwords.toString());
        LogUtil.d("aida", sql);
        return sql;
    }

    /**
     * Returns an empty string without reading any criteria; the Activity overload builds the real
     * text.
     */
    public String buildNowText() {
        return "";
    }

    // 現在の文字列を生成する
    public String buildNowText(Activity activity) {
        // Summarises nowParam as it stands at the moment of the call.
        return buildTextWithParam(activity, nowParam);
    }

    // 与えられたパラメータの文字列を生成する
    public static String buildTextWithParam(Activity activity, SearchParam param) {
        // 条件表示名の文字列配列
        String[] favCondNames =
                activity.getResources().getStringArray(R.array.favorite_contents_name);

        // 条件表示名の値配列
        String[] favCondValues =
                activity.getResources().getStringArray(R.array.favorite_contents_value);

        // 「条件名」「条件値」のマップ
        ArrayList<Map<String, Object>> favCondMap = new ArrayList<Map<String, Object>>();

        // Pairs field names from favorite_contents_name with display labels from
        // favorite_contents_value by position. If the two arrays differ in length, the list stays
        // empty, and the method returns an empty string.
        int length = favCondNames.length;
        if (length == favCondValues.length) {
            for (int i = 0; i < length; i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("name", favCondNames[i]);
                map.put("value", favCondValues[i]);
                favCondMap.add(map);
            }
        } else {
            // 条件名と条件値の配列の長さが一致しない
            LogUtil.d("aida", "check favorite cond string array");
        }

        // 範囲指定（conS/conE）の開始側を退避する変数
        String tmpConSValue = "";    // 開始値
        // These three hold a range start until a field with the same name after its first four
        // characters comes up. They persist across outer iterations, so a conS entry has to come
        // before its conE entry in the name array.
        String tmpConSPropertyName = "";    // プロパティ部分の文字列（プロパティ名の4文字より後ろ）
        String tmpConSElementName = "";    // 要素名

        // 結果部分
        StringBuilder sb = new StringBuilder();

        // SearchParamのフィールド情報を取得するための変数
        int fieldCount = param.getClass().getDeclaredFields().length;
        // Declared fields are fetched once. The outer loop follows resource order, so the summary
        // lists criteria in favorite_contents_name order, not in field declaration order.
        Field[] fields = param.getClass().getDeclaredFields();

        // favCondMapのサイズ
        int mapsize = favCondMap.size();

        for (int no = 0; no < mapsize; no++) {          // 条件分ループ
            for (int index = 0; index < fieldCount; index++) {     // フィールド数分ループ

                // フィールド情報を取得する
                Field field = fields[index];

                String fieldName = field.getName();

                // Each resource entry matches a field by exact name. A name with no matching field
                // contributes nothing.
                String itemName = favCondMap.get(no).get("name").toString();

                if (!fieldName.equals(itemName)) {
                    continue;
                }

                // 選択指定されている値を取得
                Object obj = null;
                Integer propertyIntValue = null;
                try {
                    // The value is read without setAccessible. A field that cannot be read this
                    // way prints the IllegalAccessException and leaves obj null, which is then
                    // shown as empty text.
                    obj = param.getClass().getDeclaredField(fieldName).get(param);

                    if (obj != null) {
                        try {
                            // Parses a leading integer from the value's text. NumberFormat stops
                            // at the first character it cannot use, so "12" gives 12, "3.5" gives
                            // 3, and text without a leading number gives null.
                            NumberFormat nf = NumberFormat.getIntegerInstance();
                            String checkStr = param.getClass()
                                    .getDeclaredField(fieldName)
                                    .get(param)
                                    .toString();
                            Object parseObject = nf.parseObject(checkStr, new ParsePosition(0));
                            LogUtil.d("aida", "parseObject=" + parseObject);
                            if (parseObject != null) {
                                // A parsed number outside the int range makes Integer.parseInt
                                // throw. That is caught below and leaves propertyIntValue null.
                                propertyIntValue = Integer.parseInt(parseObject.toString());
                                LogUtil.d("aida", "propertyIntValue=" + propertyIntValue.toString());
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                // Non-String values, such as the Integer option fields, take this branch. String
                // values and nulls take the else branch.
                if (obj != null && !obj.getClass().getSimpleName().equals("String")) {
                    // プロパティ部分の文字列が合致していれば
                    // conSとconEと考える
                    if (tmpConSPropertyName.equals(fieldName.substring(4))) {
                        // A non-String field whose suffix matches a pending conS entry ends that
                        // range with an open upper end, written as ' label:start~'.
                        if (!tmpConSValue.equals("")) {
                            sb.append(String.format(Locale.getDefault(), " %s:%s~",
                                    tmpConSElementName, tmpConSValue));
                        } else {
                            tmpConSValue = "";
                        }
                    } else {
                        String propertyElementName = null;
                        Object objPropertyElementName = favCondMap.get(no).get("value");
                        if (objPropertyElementName != null) {
                            propertyElementName = objPropertyElementName.toString();
                        }

                        if (propertyElementName != null) {
                            // Zero means not chosen and writes nothing. propertyIntValue is
                            // unboxed here, so a non-String field reaching this point needs text
                            // that parses as a number.
                            if (propertyIntValue.intValue() != 0) {
                                tmpConSValue = "";    // 値退避をクリア

                                // 選択状態の文字列定義
                                String selectText = "";

                                // 各プロパティ値に応じて、選択形の文字列を当てはめる
                                if (fieldName.equals("selectBid")) {
                                    // （落札、流札）
                                    switch (propertyIntValue) {

                                        // As in the SQL builders, 1 takes the first wording and
                                        // any other non-zero value the second. For selectBid, 1 is
                                        // shown as 落札, the case the query turns into
                                        // a_ryusatsu_flg = 0.
                                        case 1:
                                            selectText = "落札";
                                            break;
                                        default:
                                            selectText = "流札";
                                            break;
                                    }
                                }

                                // Sunroof, navigation and leather all use the same has/has-not
                                // wording for 1 and other non-zero values.
                                if (fieldName.equals("selectSr")) {
                                    // （有、無）
                                    switch (propertyIntValue) {

                                        case 1:
                                            selectText = "有";
                                            break;
                                        default:
                                            selectText = "無";
                                            break;
                                    }
                                }
                                if (fieldName.equals("selectNavi")) {
                                    // （有、無）
                                    switch (propertyIntValue) {

                                        case 1:
                                            selectText = "有";
                                            break;
                                        default:
                                            selectText = "無";
                                            break;
                                    }
                                }

                                if (fieldName.equals("selectLeather")) {
                                    // （有、無）
                                    switch (propertyIntValue) {

                                        case 1:
                                            selectText = "有";
                                            break;
                                        default:
                                            selectText = "無";
                                            break;
                                    }
                                }

                                // 1 is shown as dealer; any other non-zero value, including 2, is
                                // shown as parallel import.
                                if (fieldName.equals("selectImport")) {
                                    // （ディーラー、並行）
                                    switch (propertyIntValue) {

                                        case 1:
                                            selectText = "ディーラー";
                                            break;
                                        default:
                                            selectText = "並行";
                                            break;
                                    }
                                }

                                // 1 is shown as left and any other non-zero value as right,
                                // matching left_hand 1 and 0 in the query.
                                if (fieldName.equals("selectSteer")) {
                                    // （左、右）
                                    switch (propertyIntValue) {

                                        case 1:
                                            selectText = "左";
                                            break;
                                        default:
                                            selectText = "右";
                                            break;
                                    }
                                }

                                // Writes ' label:choice'. A field not handled by the six checks
                                // above keeps selectText empty and prints as ' label:'.
                                sb.append(String
                                        .format(Locale.getDefault(), " %s:%s", propertyElementName,
                                                selectText));
                            }
                        }
                    }
                } else {
                    // A null value becomes empty text, so it fails the Text test below and falls
                    // through to the range-closing and car-name handling.
                    String fieldValue;
                    if (obj != null) {
                        fieldValue = obj.toString();
                    } else {
                        fieldValue = "";
                    }

                    LogUtil.d("aida", fieldValue);

                    String strConS = "conS";    // 条件開始固有のコード部分（from）
                    String strConE = "conE";    // 条件終了固有のコード部分（to）

                    // Only fields whose names contain Text and hold a real display value are
                    // shown. Empty text, and the not_set and none_specified resource strings, are
                    // skipped.
                    if (fieldName.contains("Text") && fieldValue != null &&
                            fieldValue.length() > 0 &&
                            !fieldValue.equals(activity.getResources().getString(R.string.not_set)) &&
                            !fieldValue.equals(
                                    activity.getResources().getString(R.string.none_specified)))
                    {
                        Object objfieldElementName = favCondMap.get(no).get("value");

                        String fieldElementName = "";
                        if (objfieldElementName != null) {
                            fieldElementName = favCondMap.get(no).get("value").toString();
                        }

                        // A non-empty label gives the labelled forms; an empty label falls to the
                        // value-only branch below.
                        if (fieldElementName != null && fieldElementName.length() > 0) {

                            // 開始値の場合、退避用変数に取っておく。
                            if (fieldName.contains(strConS)) {
                                // 値をそのまま格納
                                tmpConSValue = fieldValue;
                                // 要素名をそのまま格納
                                tmpConSElementName = fieldElementName;
                                // プロパティ名称部分はconS,conE部分を削除した文字列を格納
                                tmpConSPropertyName = fieldName.substring(4);
                            } else if (fieldName.contains(strConE)) {
                                // プロパティ部分の文字列が合致していれば
                                // conSとconEと考える
                                if (tmpConSPropertyName
                                        .equals(fieldName.substring(4))) {
                                    // When a matching conS start was stored, both ends print
                                    // together under the conE entry's label: a start of A and an
                                    // end of B under label L give ' L:A~B'.
                                    sb.append(String.format(Locale.getDefault(),
                                            " %s:%s~%s", fieldElementName, tmpConSValue,
                                            fieldValue));
                                } else {
                                    // With no stored start for this suffix, only the upper end is
                                    // shown, as ' L:~B'.
                                    sb.append(String.format(Locale.getDefault(),
                                            " %s:~%s", fieldElementName,
                                            fieldValue));
                                }
                            } else {
                                // 一般的な構造の場合
                                sb.append(String.format(Locale.getDefault(), " %s:%s",
                                        fieldElementName, fieldValue));
                            }
                        } else {
                            // 要素名が取得できない場合
                            boolean isAddText = false;

                            // With an empty label, only the bare value is added. Segment 0 leaves
                            // out conModelCdText; other segments leave out conMakerText,
                            // conMakerModelCdText and conGradeText.
                            if (param.selectSeg == 0) {

                                if (fieldName.equals("conModelCdText") == false) {
                                    isAddText = true;
                                }

                            } else {
                                if (fieldName.equals("conMakerText") == false &&
                                        fieldName.equals("conMakerModelCdText") == false &&
                                        fieldName.equals("conGradeText") == false)
                                {
                                    isAddText = true;
                                }

                            }

                            if (isAddText) {
                                // 値のみ追加する
                                sb.append(String.format(Locale.getDefault(), " %s", fieldValue));
                            }
                        }
                    } else {
                        // プロパティ部分の文字列が合致していれば
                        // conSとconEと考える
                        if (tmpConSPropertyName.equals(fieldName.substring(4))) {
                            // A field that shares a pending start's suffix but has no displayable
                            // value ends the range with its start only, as ' L:A~', using the
                            // start entry's label. An end left at the not_set text is one such
                            // case.
                            if (!tmpConSValue.equals("")) {
                                sb.append(String.format(" %s:%s~",
                                        tmpConSElementName, tmpConSValue));
                            }
                        } else {
                            // Otherwise the stored start value is dropped; tmpConSPropertyName
                            // keeps its old suffix.
                            tmpConSValue = "";    // 値退避をクリア
                        }

                        // 基本以外の選択区分の場合、マスタからブランド名と車名を取得する
                        if (param.selectSeg != 0 && fieldName.equals("formCarCd")) {

                            // For non-zero segments, the formCarCd field is shown as brand and car
                            // name looked up in Master.dldb under the app's databases directory.
                            // If the file is absent, nothing is added for it.
                            String dbPath = activity.getApplicationInfo().dataDir + "/databases";
                            File dbDir = new File(dbPath);
                            File dbFile = new File(dbDir, "Master.dldb");
                            if (dbFile.exists()) {
                                // Opens the file through DbOpenHelper, passing its full path as
                                // the database name. The finally block below closes it.
                                SQLiteDatabase db = new DbOpenHelper(
                                        activity.getApplicationContext(),
                                        dbFile.getPath(),
                                        null,
                                        DbOpenHelper.DB_VERSION).getReadableDatabase();
                                String sql =
                                        "SELECT brandmaster.brand_name, carmaster.car_name FROM "
                                                +
                                                "carmaster, brandmaster where carmaster.car_cd=? "
                                                +
                                                "AND carmaster.brand_cd=brandmaster.brand_cd;";

                                try {
                                    // The car code is bound as a query argument rather than
                                    // written into the SQL text.
                                    Cursor cursor = db.rawQuery(sql, new String[] {fieldValue});
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    if (cursor != null && cursor.getCount() > 0) {
                                        if (cursor.moveToFirst()) {
                                            // If several rows match, each one overwrites the map,
                                            // so the last row's names are the ones used.
                                            do {
                                                map.put("brand_name", cursor.getString(
                                                        cursor.getColumnIndex("brand_name")));
                                                map.put("car_name", cursor.getString(
                                                        cursor.getColumnIndex("car_name")));
                                            } while (cursor.moveToNext());
                                        }
                                        if (map != null) {
                                            // Appended as 'brand car' without the leading space
                                            // the other parts get, so it joins directly onto
                                            // whatever text precedes it.
                                            sb.append(
                                                    String.format(Locale.getDefault(), "%s %s",
                                                            map.get("brand_name").toString(),
                                                            map.get("car_name").toString()));

                                        }
                                    }
                                } catch (SQLiteDoneException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Closes the master database whether the query succeeded or
                                    // threw SQLiteDoneException.
                                    if (db != null) {
                                        db.close();
                                    }
                                }
                            }
                        }
                    }

                    // Logged for every matched field, whichever branch handled it.
                    LogUtil.d("aida", String.format("プロパティ名[%d]:%s", index, fieldName));
                    LogUtil.d("aida", String.format("プロパティ値[%d]:%s", index, fieldValue));
                }
            }
        }

        // trim removes the leading space each part starts with: ' L:A L2:B' becomes 'L:A L2:B'.
        String text = sb.toString().trim();

        LogUtil.d("aida", "favorite cond = " + text);

        return text;
    }

    // 件数取得用SQLを生成
    public String buildConditionWithParam(SearchParam sp) {
        // Builds a row-count query for the given SearchParam with the same filters as
        // buildNowParam, reading fields through getObject. Several filters here omit the NOT NULL
        // and non-empty checks that the list query adds.
        StringBuilder sbAfterwords = new StringBuilder();
        StringBuilder sbCondition = new StringBuilder();
        String dateString = "";
        String notSet = "指定無し";
        boolean isFirst = true;

        // As in buildNowParam, a missing or null isFirst selects first-time mode. That mode adds
        // no filters, so the count covers every auction row.
        Object objectIsFirst = getObject(sp, "isFirst");
        if (objectIsFirst != null) {
            isFirst = (boolean) objectIsFirst;
        }
        // 初回指定時モード
        if (isFirst == true) {
            LogUtil.d("touma", "isFirstmode");

            String orderString = null;
            Object object = getObject(sp, "mOrderString");
            if (object != null) {
                orderString = object.toString();
            }
            if (orderString != null) {
                // ソート指定あり
                sbAfterwords.append(" ORDER BY");
                sbAfterwords.append(orderString);
                if (!orderString.trim().equals("a.open_date ASC") &&
                        !orderString.trim().equals("a.open_date DESC")) {
                    sbAfterwords.append(", a.open_date DESC");
                }
            } else {
                // ソート指定なし
                sbAfterwords.append(" ORDER BY a.open_date DESC");
            }

            // LIMIT句の設定
            sbAfterwords.append(" LIMIT ");
            Integer offsetNum = 0;
            if (getObject(sp, "mOffsetNum") != null) {
                // Cast to Integer, so mOffsetNum must hold an Integer when it is non-null.
                offsetNum = (Integer) getObject(sp, "mOffsetNum");
            }
            if (offsetNum != null && offsetNum == 0) {
                sbAfterwords.append(String.valueOf(1500));
            } else {
                sbAfterwords.append(String.valueOf(SQLStatement.DATA_LIMIT));

            }

            // OFFSET句の設定
            sbAfterwords.append(" OFFSET ");
            sbAfterwords.append(String.valueOf(offsetNum));

        } else {
            LogUtil.d("touma", "build");

            Integer selectSeg = null;

            Object objectSelectSeg = getObject(sp, "selectSeg");
            if (objectSelectSeg != null) {
                selectSeg = (Integer) objectSelectSeg;
            }

            String carCd = null;
            Object objectCarCd = getObject(sp, "carCd");
            if (objectCarCd != null) {
                carCd = objectCarCd.toString();
            }

            String formCarCd = null;

            Object objectFormCarCd = getObject(sp, "formCarCd");
            if (objectFormCarCd != null) {
                formCarCd = objectFormCarCd.toString();
            }

            // WHERE is written only here, so, as in the list query, the AND conditions that follow
            // presume a car code for the segment was present.
            if (selectSeg != null && selectSeg == 0 && carCd != null) {

                sbCondition.append(" WHERE a.car_cd = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(carCd));
                sbCondition.append("'");
            } else if (selectSeg != null && selectSeg != 0 && formCarCd != null) {
                sbCondition.append(" WHERE a.car_cd = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(formCarCd));
                sbCondition.append("'");
            }

            if (selectSeg != null && selectSeg == 0) {
                Object objectMakerModelCd = getObject(sp, "makerModelCd");
                if (objectMakerModelCd != null) {
                    String makerModelCd = objectMakerModelCd.toString();
                    if (!makerModelCd.equals("") && !makerModelCd.equals("指定無し")) {
                        sbCondition.append(" AND a.type_nm = ");
                        sbCondition.append("'");
                        sbCondition.append(sqlText(makerModelCd));
                        sbCondition.append("'");
                    }
                }
            } else {
                String modelCd = null;
                Object objectmodelCd = getObject(sp, "modelCd");
                if (objectmodelCd != null && !objectmodelCd.toString().equals("-1") &&
                        !objectmodelCd.equals("指定無し")) {
                    modelCd = objectmodelCd.toString();
                }
                if (modelCd != null && modelCd.length() > 0 && modelCd.indexOf("-") != -1) {
                    String targetCd = modelCd.split("-")[1];

                    sbCondition.append(" AND a.type_nm = ");
                    sbCondition.append("'");
                    sbCondition.append(sqlText(targetCd));
                    sbCondition.append("'");
                }
            }

            // グレードコード
            String gradeCd = null;
            // selectSeg is compared with 0 after unboxing, so a null segment makes this step
            // throw. Grades otherwise follow the list query, with a single code written as quoted
            // equality.
            if (selectSeg == 0) {
                Object objectGradeCd = getObject(sp, "gradeCd");

                if (objectGradeCd != null && !objectGradeCd.toString().equals("-1")) {
                    gradeCd = objectGradeCd.toString();
                }
            } else {
                Object objectGradeCd = getObject(sp, "formGradeCd");
                if (objectGradeCd != null && !objectGradeCd.toString().equals("-1")) {
                    gradeCd = objectGradeCd.toString();
                }
            }
            // "12,15" gives AND a.grade_cd in (12,15), while a lone "7" is rewritten to AND
            // a.grade_cd ='7'.
            if (gradeCd != null && gradeCd.length() > 0 && gradeCd != "-1") {
                String[] gradeCdArr = gradeCd.split(",");
                StringBuilder sbConditiongrade = new StringBuilder();
                int size = gradeCdArr.length;

                sbConditiongrade.append(" AND a.grade_cd in (");

                for (int i = 0; i < size; i++) {
                    sbConditiongrade.append(sqlNumber(gradeCdArr[i]));
                    sbConditiongrade.append(",");
                    LogUtil.d("aida", sbConditiongrade.toString());
                }
                sbConditiongrade.deleteCharAt(sbConditiongrade.toString().length() - 1);
                sbConditiongrade.append(")");
                if (size == 1) {
                    sbConditiongrade.delete(0, sbConditiongrade.length());
                    sbConditiongrade.append(" AND a.grade_cd ='");
                    sbConditiongrade.append(sqlText(gradeCdArr[0]));
                    sbConditiongrade.append("'");
                }
                sbCondition.append(sbConditiongrade.toString());
            }

            // 年式（from）
            String minYear;
            Object objectMinYear = getObject(sp, "minYear");
            if (objectMinYear != null) {
                minYear = objectMinYear.toString();
                if (minYear.equals(notSet)) {
                    minYear = "-1";
                }
            } else {
                minYear = "-1";
            }

            // 年式（to）
            String maxYear;
            Object objectMaxYear = getObject(sp, "maxYear");
            if (objectMaxYear != null) {
                maxYear = objectMaxYear.toString();
                if (maxYear.equals(notSet)) {
                    maxYear = "-1";
                }
            } else {
                maxYear = "-1";
            }

            // The year range matches the list query, including the NOT NULL and non-empty filter
            // on each branch.
            if (minYear != null && !minYear.equals("-1") &&
                    maxYear != null && !maxYear.equals("-1")) {
                sbCondition.append(" AND a.syear_num BETWEEN ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minYear));
                sbCondition.append("'");
                sbCondition.append(" AND ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxYear));
                sbCondition.append("'");
                sbCondition.append(" AND a.syear_num NOT NULL AND a.syear_num != '' ");
            } else if (minYear != null && !minYear.equals("-1") &&
                    maxYear != null && maxYear.equals("-1")) {
                sbCondition.append(" AND a.syear_num >= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minYear));
                sbCondition.append("'");
                sbCondition.append(" AND a.syear_num NOT NULL AND a.syear_num != '' ");
            } else if (minYear != null && minYear.equals("-1") &&
                    maxYear != null && !maxYear.equals("-1")) {
                sbCondition.append(" AND a.syear_num <= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxYear));
                sbCondition.append("'");
                sbCondition.append(" AND a.syear_num NOT NULL AND a.syear_num != '' ");
            }

            // Distance starts as null here, and both null and -1 mean an open end. min 10000 with
            // no max gives AND a.distance_num >= 10000, with no extra NOT NULL check.
            String minDistance = null;
            Object objectMinDistance = getObject(sp, "minDistance");
            if (objectMinDistance != null) {
                minDistance = objectMinDistance.toString();
            }

            String maxDistance = null;
            Object objectMaxDistance = getObject(sp, "maxDistance");
            if (objectMaxDistance != null) {
                maxDistance = objectMaxDistance.toString();
            }
            if (minDistance != null && !minDistance.equals("-1") &&
                    maxDistance != null && !maxDistance.equals("-1")) {
                sbCondition.append(" AND a.distance_num BETWEEN ");
                sbCondition.append(sqlNumber(minDistance));
                sbCondition.append(" AND ");
                sbCondition.append(sqlNumber(maxDistance));
            } else if (minDistance != null && !minDistance.equals("-1") &&
                    (maxDistance == null || maxDistance.equals("-1"))) {
                sbCondition.append(" AND a.distance_num >= ");
                sbCondition.append(sqlNumber(minDistance));
            } else if ((minDistance == null || minDistance.equals("-1")) &&
                    maxDistance != null && !maxDistance.equals("-1")) {
                sbCondition.append(" AND a.distance_num <= ");
                sbCondition.append(sqlNumber(maxDistance));
            }

            // 車検の残り
            String inspectYM = null;
            Object objectInspectYM = getObject(sp, "inspectYM");
            if (objectInspectYM != null) {
                inspectYM = objectInspectYM.toString();
            }

            // The reference month is computed as in buildNowParam: now plus inspectYM months, with
            // 99 counted as 12, written as the era year without its first character followed by
            // /MM.
            if (inspectYM != null && !inspectYM.equals("-1")) {
                Locale locale = Locale.JAPAN;
                Calendar calendar = Calendar.getInstance(locale);
                calendar.clear();
                Date date = new Date();
                calendar.setTime(date);

                if (inspectYM != null && inspectYM.equals("99")) {
                    calendar.add(Calendar.MONTH, 12);
                } else {
                    // Integer.parseInt throws NumberFormatException for non-numeric text, and this
                    // method does not catch it.
                    calendar.add(Calendar.MONTH, Integer.parseInt(inspectYM));
                }
                LogUtil.d("touma", "inspectYM" + inspectYM);
                DateFormat sdf = new SimpleDateFormat("/MM", locale);
                String formatDate = sdf.format(calendar.getTime());

                // 和暦の年（先頭1文字を除く）に変換
                JapaneseDateFormat japaneseFmt = JapaneseDateFormat.getInstance();
                String wareki = japaneseFmt.getGENGOYear(calendar).substring(1,
                        japaneseFmt.getGENGOYear(calendar).length());
                formatDate = wareki + formatDate;
                LogUtil.d("aida", formatDate);
                dateString = formatDate;

            }

            if (inspectYM != null && !inspectYM.equals("-1")) {

                // Operator per value: 3, 6, 99 and any other number use >=, and 12 alone uses <.
                switch (Integer.parseInt(inspectYM)) {
                    case 3:
                        sbCondition.append(" AND a.inspect_nm >= ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        break;
                    case 6:
                        sbCondition.append(" AND a.inspect_nm >= ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        break;
                    case 12:
                        sbCondition.append(" AND a.inspect_nm < ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        break;
                    default:
                        sbCondition.append(" AND a.inspect_nm >= ");
                        sbCondition.append("'");
                        sbCondition.append(dateString);
                        sbCondition.append("'");
                        break;
                }
                // as the list does, rows without an inspection month are left out
                sbCondition.append(" AND a.inspect_nm NOT NULL AND a.inspect_nm != '' ");
            }

            // シフト
            String selectShift = null;
            Object objectSelectShift = getObject(sp, "selectShift");
            if (objectSelectShift != null) {
                selectShift = objectSelectShift.toString();
            }
            // Shift codes 91 and 92 expand to the same groups as the list query, and other
            // non-zero codes match exactly, all without a NOT NULL filter.
            if (selectShift != null && !selectShift.equals("-1")) {
                if (selectShift.equals("91")) {
                    sbCondition.append(" AND a.option_s IN ('1','6')");
                } else if (selectShift.equals("92")) {
                    sbCondition.append(" AND a.option_s IN ('2','3','4','5')");
                } else if (!selectShift.equals("0")) {
                    sbCondition.append(" AND a.option_s = ");
                    sbCondition.append("'");
                    sbCondition.append(sqlText(selectShift));
                    sbCondition.append("'");
                }
            }

            // 排気量(from)
            String minExhaust = null;
            Object objectMinExhaust = getObject(sp, "minExhaust");
            if (objectMinExhaust != null) {
                minExhaust = objectMinExhaust.toString();
                if (minExhaust.equals(notSet)) {
                    minExhaust = "-1";
                }
            }

            // 排気量(to)
            String maxExhaust = null;
            Object objectMaxExhaust = getObject(sp, "maxExhaust");
            if (objectMaxExhaust != null) {
                maxExhaust = objectMaxExhaust.toString();
                if (maxExhaust.equals(notSet)) {
                    maxExhaust = "-1";
                }
            }

            // Exhaust limits follow the list query, with null or -1 on a side meaning an open end.
            if (minExhaust != null && !minExhaust.equals("-1") &&
                    maxExhaust != null && !maxExhaust.equals("-1")) {
                sbCondition.append(" AND a.exhaust_nm BETWEEN ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minExhaust));
                sbCondition.append("'");
                sbCondition.append(" AND ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxExhaust));
                sbCondition.append("'");
            } else if (minExhaust != null && !minExhaust.equals("-1") &&
                    (maxExhaust == null || maxExhaust.equals("-1"))) {
                sbCondition.append(" AND a.exhaust_nm >= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minExhaust));
                sbCondition.append("'");
            } else if ((minExhaust == null || minExhaust.equals("-1")) &&
                    maxExhaust != null && !maxExhaust.equals("-1")) {
                sbCondition.append(" AND a.exhaust_nm <= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxExhaust));
                sbCondition.append("'");
            }

            String selectColorcd = null;
            Object objectSelectColorcd = getObject(sp, "selectColorCd");
            if (objectSelectColorcd != null) {
                selectColorcd = objectSelectColorcd.toString();
            }

            // -1 means any colour; any other code matches k_color_cd exactly.
            if (selectColorcd != null && !selectColorcd.equals("-1")) {
                sbCondition.append(" AND a.k_color_cd = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(selectColorcd));
                sbCondition.append("'");
            }

            // サンルーフの有無
            Integer selectSr = null;
            Object objectSelectSr = getObject(sp, "selectSr");
            if (objectSelectSr != null) {
                selectSr = (Integer) objectSelectSr;
            }
            // Null or 0 adds nothing, 1 requires roof = 1, and any other value requires roof = 0.
            switch (selectSr != null ? selectSr : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.roof = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.roof = ");
                    sbCondition.append("0");
                    break;
            }

            // 本皮の有無
            Integer selectLeather = null;
            Object objectselectLeather = getObject(sp, "selectLeather");
            if (objectselectLeather != null) {
                selectLeather = (Integer) objectselectLeather;
            }
            switch (selectLeather != null ? selectLeather : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.kawa = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.kawa = ");
                    sbCondition.append("0");
                    break;
            }

            // ナビの有無
            Integer selectNavi = null;
            Object objectSelectNavi = getObject(sp, "selectNavi");
            if (objectSelectNavi != null) {
                selectNavi = (Integer) objectSelectNavi;
            }
            switch (selectNavi != null ? selectNavi : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.navi = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.navi = ");
                    sbCondition.append("0");
                    break;
            }

            // 評価点(from)
            String minValue = null;
            Object objectMinValue = getObject(sp, "minValue");

            if (objectMinValue != null) {
                minValue = objectMinValue.toString();
            }
            // 評価点(to)
            String maxValue = null;
            Object objectMaxValue = getObject(sp, "maxValue");

            if (objectMaxValue != null) {
                maxValue = objectMaxValue.toString();
            }
            // Here the evaluation limits treat 未設定 as unset too, besides the no-choice text and
            // null. With min 4 and max 5 the result is BETWEEN '4' AND '5'.
            if (minValue != null && !minValue.equals("指定無し") &&
                    !minValue.equals("未設定") && maxValue != null &&
                    !maxValue.equals("指定無し") && !maxValue.equals("未設定"))
            {

                sbCondition.append(" AND a.a_value_nm BETWEEN ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minValue));
                sbCondition.append("'");
                sbCondition.append(" AND ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxValue));
                sbCondition.append("'");
            } else if (minValue != null && !minValue.equals("指定無し") &&
                    !minValue.equals("未設定") && (maxValue == null ||
                    maxValue.equals("指定無し") || maxValue.equals("未設定"))) {
                sbCondition.append(" AND a.a_value_nm >= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(minValue));
                sbCondition.append("'");
            } else if ((minValue == null || minValue.equals("指定無し") || minValue.equals("未設定")) &&
                    maxValue != null && !maxValue.equals("指定無し") && !maxValue.equals("未設定")) {
                sbCondition.append(" AND a.a_value_nm <= ");
                sbCondition.append("'");
                sbCondition.append(sqlText(maxValue));
                sbCondition.append("'");
            }

            // 内装点
            String innerValue = null;
            Object objectInnerValue = getObject(sp, "innerValue");

            if (objectInnerValue != null) {
                innerValue = objectInnerValue.toString();
            }
            // The interior score is an exact match; null or the no-choice text adds nothing.
            if (innerValue != null && !innerValue.equals("指定無し")) {
                sbCondition.append(" AND a.i_value = ");
                sbCondition.append("'");
                sbCondition.append(sqlText(innerValue));
                sbCondition.append("'");
            }

            // 業者指定
            Integer selectImport = null;
            Object objectSelectImport = getObject(sp, "selectImport");
            if (objectSelectImport != null) {
                selectImport = (Integer) objectSelectImport;
            }
            // Import type 1 or 2 sets dealer_cd to that digit; anything else adds nothing.
            switch (selectImport != null ? selectImport : 0) {

                case 1:
                    sbCondition.append(" AND a.dealer_cd = ");
                    sbCondition.append("'");
                    sbCondition.append("1'");
                    break;
                case 2:
                    sbCondition.append(" AND a.dealer_cd = ");
                    sbCondition.append("'");
                    sbCondition.append("2'");
                    break;
                default:
                    break;
            }

            // ハンドル位置
            Integer selectSteer = null;
            Object objectselectSteer = getObject(sp, "selectSteer");
            if (objectselectSteer != null) {
                selectSteer = (Integer) objectselectSteer;
            }
            // Null or 0 adds nothing, 1 requires left_hand = 1, and any other value requires 0.
            switch (selectSteer != null ? selectSteer : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.left_hand = ");
                    sbCondition.append("1");
                    break;
                default:
                    sbCondition.append(" AND a.left_hand = ");
                    sbCondition.append("0");
                    break;
            }

            // 落札／流札
            Integer selectBid = null;
            Object objectselectBid = getObject(sp, "selectBid");
            if (objectselectBid != null) {
                selectBid = (Integer) objectselectBid;
            }
            // 1 maps to a_ryusatsu_flg 0 and other non-zero values to 1, as in the list query.
            switch (selectBid != null ? selectBid : 0) {

                case 0:
                    break;
                case 1:
                    sbCondition.append(" AND a.a_ryusatsu_flg = ");
                    sbCondition.append("0");
                    break;
                default:
                    sbCondition.append(" AND a.a_ryusatsu_flg = ");
                    sbCondition.append("1");
                    break;
            }

            // 開催期間
            String minPeriod = null;
            Object objectMinPeriod = getObject(sp, "minPeriod");
            if (objectMinPeriod != null) {
                minPeriod = objectMinPeriod.toString();
            }
            String maxPeriod = null;
            Object objectmaxPeriod = getObject(sp, "maxPeriod");
            if (objectmaxPeriod != null) {
                maxPeriod = objectmaxPeriod.toString();
            }
            // Period bounds again use null as the only unset value and go through sqlNumber.
            if (minPeriod != null && maxPeriod != null) {
                sbCondition.append(" AND a.open_date BETWEEN ");
                sbCondition.append(sqlNumber(minPeriod));
                sbCondition.append(" AND ");
                sbCondition.append(sqlNumber(maxPeriod));
            } else if (minPeriod != null && maxPeriod == null) {
                sbCondition.append(" AND a.open_date >= ");
                sbCondition.append(sqlNumber(minPeriod));
            } else if (minPeriod == null && maxPeriod != null) {
                sbCondition.append(" AND a.open_date <= ");
                sbCondition.append(sqlNumber(maxPeriod));
            }

            // 開催場所
            String placeCodes = null;
            Object objectPlaceCodes = getObject(sp, "placeCodes");
            if (objectPlaceCodes != null) {
                placeCodes = objectPlaceCodes.toString();
            }
            //場所コードが-1の場合一括指定している為コンディション文生成しない
            if (placeCodes != null && !placeCodes.equals("-1")) {
                // Each code goes through sqlNumber into an IN list, even a single one, so "3,8"
                // gives in (3,8).
                String[] placeCdArr = placeCodes.split(",");
                StringBuilder sbConditionplace = new StringBuilder();
                int size = placeCdArr.length;
                sbConditionplace.append(" AND a.place_cd in (");
                for (int i = 0; i < size; i++) {
                    sbConditionplace.append(sqlNumber(placeCdArr[i]));
                    sbConditionplace.append(",");
                    LogUtil.d("aida", sbConditionplace.toString());
                }
                sbConditionplace.deleteCharAt(sbConditionplace.toString().length() - 1);
                sbConditionplace.append(")");
                sbCondition.append(sbConditionplace.toString());
            }
        }
        // COUNT(a.car_cd) skips rows whose car code is null. No join is made, because no master
        // column is selected.
        String sql = String.format("SELECT COUNT(a.car_cd) AS dtcount FROM auction a %s;",
                sbCondition.toString());
        LogUtil.d("aida", "count SQL=" + sql);
        return sql;
    }

    // 年式取得用のコンディション文を生成
    public String buildConditionForModelYear(SearchParam sp) {
        // Builds a WHERE fragment that narrows to the chosen car, grades and type. Column names
        // are unqualified, with no table alias.
        StringBuilder sb = new StringBuilder(" WHERE car_cd = ");
        sb.append("'");

        // A null selectSeg takes the else branch, the form fields.
        Object objSelectSeg = getObject(sp, "selectSeg");

        // 選択区分が基本（0）の場合、まず選択済みの車種のみ取得する
        if ((objSelectSeg != null) && (((int) objSelectSeg) == 0)) {

            // The car code goes between the quote opened in the initial text and the quote
            // appended here.
            Object objCarCd = getObject(sp, "carCd");
            if (objCarCd != null) {
                sb.append(sqlText(objCarCd.toString()));
                sb.append("'");
            }

            Object objGradeCd = getObject(sp, "gradeCd");

            if (objGradeCd != null && objGradeCd.toString().length() > 0 &&
                    !objGradeCd.toString().equals("-1")) {
                // Every grade, a lone one included, goes into an IN list built with sqlNumber. A
                // comma precedes each item after the first, so "12,15" gives AND grade_cd in
                // (12,15) and "7" gives in (7).
                String[] gradeCdArr = objGradeCd.toString().split(",");

                StringBuilder sbConditionGrade = new StringBuilder(" AND grade_cd in (");

                int index = 0;
                int length = gradeCdArr.length;

                for (String gradeCd : gradeCdArr) {
                    // 1つ目の要素以外は「,」を付加する
                    if (index != 0 && index != length) {
                        sbConditionGrade.append(",");
                    }
                    sbConditionGrade.append(sqlNumber(gradeCd));
                    index++;
                }
                // Closes the IN list once every code is written.
                sbConditionGrade.append(")");

                LogUtil.d("aida", "conditionGrade=" + sbConditionGrade.toString());
                sb.append(sbConditionGrade.toString());
                LogUtil.d("aida", "building condition=" + sb.toString());
            }

            Object objMakerModelCd = getObject(sp, "makerModelCd");

            // The type name is skipped when empty, when it is the no-choice text, or when it is
            // the placeholder 型式を選択.
            if (objMakerModelCd != null && objMakerModelCd.toString().length() > 0
                    && !objMakerModelCd.toString().equals("指定無し")
                    && !objMakerModelCd.toString().equals("型式を選択")) {
                sb.append(" AND type_nm = ");
                sb.append("'");
                sb.append(sqlText(objMakerModelCd.toString()));
                sb.append("'");

                LogUtil.d("aida", "building condition=" + sb.toString());
            }

        } else {
            // 基本以外の場合

            Object objectFormCarCd = getObject(sp, "formCarCd");
            // For a non-zero or missing segment, the form car code, form grades and model code are
            // used instead.
            if (objectFormCarCd != null) {
                sb.append(sqlText(objectFormCarCd.toString()));
                sb.append("'");
            }

            Object objFormGradeCd = getObject(sp, "formGradeCd");
            if (objFormGradeCd != null && objFormGradeCd.toString().length() > 0 &&
                    !objFormGradeCd.toString().equals("-1")) {
                // The form grades are built into an IN list in the same way as the basic grades
                // above.
                String[] gradeCdArr = objFormGradeCd.toString().split(",");

                StringBuilder sbConditionGrade = new StringBuilder(" AND grade_cd in (");

                int index = 0;
                int length = gradeCdArr.length;

                for (String gradeCd : gradeCdArr) {
                    if (index != 0 && index != length) {
                        sbConditionGrade.append(",");
                    }
                    sbConditionGrade.append(sqlNumber(gradeCd));
                    index++;
                }
                sbConditionGrade.append(")");

                LogUtil.d("aida", "conditionGrade=" + sbConditionGrade.toString());
                sb.append(sbConditionGrade.toString());
                LogUtil.d("aida", "building condition=" + sb.toString());
            }

            Object objModelCd = getObject(sp, "modelCd");
            if (objModelCd != null && objModelCd.toString().length() > 0
                    && !objModelCd.toString().equals("指定無し"))
            {

                // A model code without a hyphen adds no type filter. With one, the text between
                // the first and second hyphen is used, so "12-ABC" gives type_nm = 'ABC'.
                if (objModelCd.toString().indexOf("-") != -1) {
                    String targetCd = objModelCd.toString().split("-")[1];

                    sb.append(" AND type_nm = ");
                    sb.append("'");
                    sb.append(sqlText(targetCd));
                    sb.append("'");
                }

                LogUtil.d("aida", "building condition=" + sb.toString());
            }
        }

        // The result starts with ' WHERE car_cd = ' and ends after the last condition added, with
        // no semicolon, so more SQL can follow it.
        return sb.toString();
    }

    // 評価点をチェックするためのコンディション文を生成する
    public String buildConditionForCheckAvalue(SearchParam sp) {
        // Narrows the same way as buildConditionForModelYear, but opens a parenthesis that the
        // final evaluation-score filter closes, so the whole fragment forms one grouped condition.
        StringBuilder sb = new StringBuilder(" WHERE (car_cd = ");
        sb.append("'");

        // A null selectSeg takes the form branch, as in the model-year builder.
        Object objSelectSeg = getObject(sp, "selectSeg");

        // 選択区分が基本（0）の場合、まず選択済みの車種のみ取得する
        if ((objSelectSeg != null) && (((int) objSelectSeg) == 0)) {

            Object objCarCd = getObject(sp, "carCd");
            if (objCarCd != null) {
                sb.append(sqlText(objCarCd.toString()));
                sb.append("'");
            }

            // Grades from gradeCd form an IN list; -1 or empty text adds no grade filter.
            Object objGradeCd = getObject(sp, "gradeCd");

            if (objGradeCd != null && objGradeCd.toString().length() > 0 &&
                    !objGradeCd.toString().equals("-1")) {
                String[] gradeCdArr = objGradeCd.toString().split(",");

                StringBuilder sbConditionGrade = new StringBuilder(" AND grade_cd in (");

                int index = 0;
                int length = gradeCdArr.length;

                for (String gradeCd : gradeCdArr) {
                    // 1つ目の要素以外は「,」を付加する
                    if (index != 0 && index != length) {
                        sbConditionGrade.append(",");
                    }
                    sbConditionGrade.append(sqlNumber(gradeCd));
                    index++;
                }
                sbConditionGrade.append(")");

                LogUtil.d("aida", "conditionGrade=" + sbConditionGrade.toString());
                sb.append(sbConditionGrade.toString());
                LogUtil.d("aida", "building condition=" + sb.toString());
            }

            Object objMakerModelCd = getObject(sp, "makerModelCd");

            // Only empty text and the no-choice text are skipped here; 型式を選択 is not excluded, so
            // it would be matched as a type name.
            if (objMakerModelCd != null && objMakerModelCd.toString().length() > 0
                    && !objMakerModelCd.toString().equals("指定無し"))
            {
                sb.append(" AND type_nm = ");
                sb.append("'");
                sb.append(sqlText(objMakerModelCd.toString()));
                sb.append("'");

                LogUtil.d("aida", "building condition=" + sb.toString());
            }
        } else {
            // 基本以外の場合

            Object objFormCarCd = getObject(sp, "formCarCd");
            // Form branch: formCarCd, formGradeCd and the hyphenated modelCd take the places of
            // the basic fields.
            if (objFormCarCd != null) {
                sb.append(sqlText(objFormCarCd.toString()));
                sb.append("'");
            }

            Object objFormGradeCd = getObject(sp, "formGradeCd");
            if (objFormGradeCd != null && objFormGradeCd.toString().length() > 0 &&
                    !objFormGradeCd.toString().equals("-1")) {
                String[] gradeCdArr = objFormGradeCd.toString().split(",");

                StringBuilder sbConditionGrade = new StringBuilder(" AND grade_cd in (");

                int index = 0;
                int length = gradeCdArr.length;

                for (String gradeCd : gradeCdArr) {
                    if (index != 0 && index != length) {
                        sbConditionGrade.append(",");
                    }
                    sbConditionGrade.append(sqlNumber(gradeCd));
                    index++;
                }
                sbConditionGrade.append(")");

                LogUtil.d("aida", "conditionGrade=" + sbConditionGrade.toString());
                sb.append(sbConditionGrade.toString());
                LogUtil.d("aida", "building condition=" + sb.toString());
            }

            Object objModelCd = getObject(sp, "modelCd");
            if (objModelCd != null && objModelCd.toString().length() > 0
                    && !objModelCd.toString().equals("指定無し")) {

                // The type name is the text between the first and second hyphen of the model code;
                // without a hyphen no type filter is added.
                if (objModelCd.toString().indexOf("-") != -1) {
                    String targetCd = objModelCd.toString().split("-")[1];

                    sb.append(" AND type_nm = ");
                    sb.append("'");
                    sb.append(sqlText(targetCd));
                    sb.append("'");
                }

                LogUtil.d("aida", "building condition=" + sb.toString());
            }
        }

        // 対象の評価点のみ抽出する条件を付与する
        sb.append(" AND a_value_nm IN ('5.5', '6', '6.5', '7', '7.5', '8', '8.5', '9', '9.5'))");

        LogUtil.d("aida", "condition=" + sb.toString());

        // For segment 0 with car C and no grade or type, this returns ' WHERE (car_cd = 'C' AND
        // a_value_nm IN (...))'.
        return sb.toString();
    }

    /**
     * 外部からグローバル変数のSearchParamの値を取得
     *
     * @param fieldName
     *            取得したいフィールドの名前
     * @return フィールドに格納されている値
     */
    public static Object getValueFromSearchParam(String fieldName) {

        // Reads nowParam through sharedManager, so the value comes from the shared criteria in
        // force at call time.
        SearchParam sp = SearchParamManager.sharedManager().nowParam;

        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones. setAccessible lets private fields be read.
            Field fld = sp.getClass().getDeclaredField(fieldName);
            fld.setAccessible(true);

            return fld.get(sp);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Null is returned both for a missing field and for a field whose value is null, so
        // callers cannot tell the two apart.
        return null;
    }

    /**
     * 指定したSearchParamのフィールド値を取得
     */
    public static Object getObject(SearchParam sp, String fieldName) {
        // The same lookup as getValueFromSearchParam, but on the SearchParam passed in. A null sp
        // throws NullPointerException, which is not caught.
        Object obj = null;

        try {
            Field fld = sp.getClass().getDeclaredField(fieldName);
            fld.setAccessible(true);

            obj = fld.get(sp);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * 引用符で囲むSQL文字列リテラル用に値を変換する
     */
    private static String sqlText(String value) {
        // Doubles each single quote so the value stays inside a quoted SQL literal: it's becomes
        // it''s. Callers add the surrounding quotes, and a null value throws NullPointerException.
        return value.replace("'", "''");
    }

    /**
     * 数値であればそのまま、それ以外は文字列リテラルとしてSQLに埋め込む値を返す
     */
    private static String sqlNumber(String value) {
        // After trimming, accepts an optional minus sign, digits and an optional decimal part.
        // "12", "-3" and "1.5" are returned unquoted, as the untrimmed text, while "1e3" or "A1"
        // are quoted as text.
        if (value.trim().matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        // Anything else becomes a quoted, quote-escaped literal: A1 gives 'A1', and it's gives
        // 'it''s'.
        return "'" + sqlText(value) + "'";
    }
}
