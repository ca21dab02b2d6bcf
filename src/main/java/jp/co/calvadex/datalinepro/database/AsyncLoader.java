/*
 * Loader that runs one SQLite query in the background, picking it by the tag given to the
 * constructor, and hands back a Cursor. Each load opens Auction.dldb and/or Master.dldb through a
 * fresh DbOpenHelper, and attaches Master when a query uses both. A missing file or failed open
 * yields a null cursor. Query arguments come from the constructor's array. The TAG_AUCTION and
 * narrow-model-year cases get SQL from the SearchParamManager singleton. deliverResult caches the
 * cursor so onStartLoading can hand it out again.
 */
package jp.co.calvadex.datalinepro.database;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * 非同期DBローダークラス
 */
public class AsyncLoader extends AsyncTaskLoader<Cursor> {

	/**
	 * A fresh DbOpenHelper is made on every loadInBackground, which first closes the one before;
	 * reset closes the latest one.
	 */
	private DbOpenHelper openHelper;
	private String dbFileName = "";
	private String aaDataPath = "";
	private String masterDataPath = "";
	/**
	 * A cloned copy of the constructor argument. It stays null when null is passed, and any case
	 * that indexes it then throws.
	 */
	private String[] selectionArgs;
	private String car_code = "";
	private String grade_code = "";
	/**
	 * gradeArray, appendSql and newSelectionArgs are written by prepareQuery and read by the
	 * TAG_NARROW_EXHAUST case.
	 */
	private String[] gradeArray = null;
	private String tempSql = "";
	private String appendSql = "";
	private String[] newSelectionArgs;
	/**
	 * The last delivered result, redelivered by onStartLoading.
	 */
	private Cursor cursor;
	/**
	 * Stays -1 with the one-argument constructor, so loadInBackground reaches the default case and
	 * returns null.
	 */
	private int mTag = -1;
	/**
	 * Set only by the five-argument constructor and otherwise null.
	 */
	private SearchParam mSearchParam;


    /**
     * コンストラクタ
     * DBファイル名をセットする。
     * @param context
     * @param fileName
     */
	public AsyncLoader(Context context,int tag, String fileName,SearchParam sp, String[] args) {
		super(context);
		mTag = tag;
		setDbFileName(fileName);
		this.setSelectionArgs(args);
		this.mSearchParam = sp;
	}

	public AsyncLoader(Context context,int tag, String fileName, String[] args) {
		super(context);
		mTag = tag;
		setDbFileName(fileName);
		this.setSelectionArgs(args);
	}

	/**
	 * Leaves the tag at -1 and the file name empty.
	 */
	public AsyncLoader(Context context) {
		super(context);
		LogUtil.d("devA", "AsyncLoader");
	}

    /**
     * DBファイル名をセットする。
     * @param fileName
     */
    private void setDbFileName(String fileName){
    	dbFileName = fileName;
    }

    private void setSelectionArgs(String[] args){
    	if(args!=null){
    		// Cloning means later changes to the caller's array do not alter the query arguments.
    		selectionArgs = args.clone();
    	}

    }

	/**
	 * 非同期処理の開始をセットする。
	 */
	@Override
	public void onStartLoading() {
		LogUtil.d("devA", "AsyncLoader : onStartLoading");
		// A cached cursor is handed out at once. A new load is forced only when content changed or
		// nothing is cached yet.
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	/**
	 * 非同期処理
	 * @return Cursor
	 */
	@Override
	public Cursor loadInBackground() {
		LogUtil.d("devA", "AsyncLoader : loadInBackground");
		// DBから取得
		if (openHelper != null) {
			openHelper.close();
		}
		openHelper = new DbOpenHelper(getContext(), dbFileName, null, DbOpenHelper.DB_VERSION);

		String query = "";
		Cursor result = null;

		switch (mTag) {

		case SQLStatement.TAG_AUCTION: // SearchParamManagerクラスから受け取ったパラメータSQLでDBから情報をとってくる。
			query = "";
				// Each branch reads getDatabasePath right after isExists for the file it needs;
				// keep that order when adding a case. Here Auction is opened and Master attached,
				// and a missing Master leaves the result null.
				if (openHelper.isExists("Auction.dldb")) {
					aaDataPath = openHelper.getDatabasePath();
					if (openHelper.openDatabase(aaDataPath)) {
						if (openHelper.isExists("Master.dldb")) {
							masterDataPath = openHelper.getDatabasePath();
							openHelper.attachDatabase(masterDataPath);
							SearchParamManager spm = SearchParamManager.sharedManager();
							query = spm.buildNowParam();
							result = openHelper.executeQuery(query, null);
						}

					}
				}


			break;

		case SQLStatement.TAG_BRANDS: // メーカーのプルダウン選択肢を作成する
			query = "SELECT * FROM brandmaster ORDER BY brand_cd ASC;";

			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();

				if (openHelper.openDatabase(masterDataPath)) {
					result = openHelper
							.executeQuery(query, null);
				}
			}
			break;

		case SQLStatement.TAG_CARS: // 車種のプルダウン情報を取得する
			query = "SELECT * FROM carmaster WHERE brand_cd = ? ORDER BY LOWER(car_name) COLLATE NOCASE ASC;";

			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(masterDataPath)) {
					result = openHelper
							.executeQuery(query, selectionArgs);
				}
			}
			break;

		case SQLStatement.TAG_GRADES: // 車種選択時、グレードのプルダウン情報を取得する
			ArrayList<String> modelArgs = new ArrayList<String>();
			modelArgs.add(selectionArgs[0]);
			StringBuilder conditionmodel = new StringBuilder();
			conditionmodel.append("?");
			// The type-name filter is skipped when argument 1 is null, empty, "指定無し" or "-1". For
			// arguments {car, typeX} the WHERE becomes "a.car_cd = ? AND a.type_nm = ?" with both
			// bound.
			if(selectionArgs[1] != null && selectionArgs[1].length() > 0 && !"指定無し".equals(selectionArgs[1]) && !"-1".equals(selectionArgs[1]))
			{
				String modelCd = selectionArgs[1];
				conditionmodel.append(" AND a.type_nm = ?");
				modelArgs.add(modelCd);
			}

			query = "SELECT DISTINCT a.car_cd AS car_cd, a.grade_cd AS grade_cd, g.grade_nm AS grade_nm FROM auction a LEFT JOIN Master.grademaster g ON a.car_cd = g.car_cd AND a.grade_cd = g.grade_cd WHERE a.car_cd = ";

			String footer = " ORDER BY g.grade_nm;";
			if (openHelper.isExists("Auction.dldb")) {
				aaDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(aaDataPath)) {
					if (openHelper.isExists("Master.dldb")) {
						masterDataPath = openHelper.getDatabasePath();
						openHelper.attachDatabase(masterDataPath);
						LogUtil.d("devB", query + conditionmodel + footer);
						result = openHelper.executeQuery(query + conditionmodel + footer,
								modelArgs.toArray(new String[modelArgs.size()]));
					}

				}
			}
			break;

		case SQLStatement.TAG_CAR_GRADE: // カタログ情報より、引数の指定番号をもつタイプ番号と、グレードコードを取得する
			query = "SELECT car_cd, grade_cd FROM catalogmaster WHERE shitei_no = ? ORDER BY grade_cd;";

			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(masterDataPath)) {
					query = "SELECT car_cd, grade_cd FROM catalogmaster WHERE shitei_no = ? ORDER BY grade_cd;";
					result = openHelper.executeQuery(query, selectionArgs);
				}
			}
			break;

		case SQLStatement.TAG_MODEL_YEAR: // 年式

			String car_id = selectionArgs[0];
			String grade_id = selectionArgs[1];
			// Argument 1 is a comma list of grade codes. "3,5" gives " AND grade_cd IN (?,?)" with
			// arguments [car, 3, 5]. An empty string still yields one "?" bound to "", because
			// "-1" and empty are not special here.
			String gradeIds[] = grade_id.split(",");
			int count = gradeIds.length;
			StringBuffer sb = new StringBuffer();
			sb.append(" AND grade_cd IN (");
			String sql = "SELECT DISTINCT syear_num FROM auction WHERE car_cd = ?";
			ArrayList<String> array =new  ArrayList<String>();
			array.add(car_id);
			for(int i = 0; i < count; i++)
			{
				array.add(gradeIds[i]);
				sb.append("?");
				if(i!=count-1){
					sb.append(",");
				}
			}


			String[] args = new String[array.size()];
			int size = args.length;

			for(int j = 0; j< size; j++)
			{
				args[j] = array.get(j);
			}

			sb.append(") ORDER BY syear_num ASC;");

			LogUtil.d("devA", sql + sb.toString());
			if (openHelper.isExists("Auction.dldb")) {
				aaDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(aaDataPath)) {
					result = openHelper.executeQuery(sql + sb.toString(),
							args);
				}
			}

			break;

		case SQLStatement.TAG_NARROW_COLORS: // K色のプルダウンを作成する場合
			query = "SELECT * FROM kcolormaster ORDER BY auc_k_color_id ASC;";
			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(masterDataPath)) {
					result = openHelper.executeQuery(query, null);
				}
			}
			break;

		case SQLStatement.TAG_NARROW_MODEL_YEAR: // 検索条件に合う年式

			prepareQuery();

			tempSql = "SELECT DISTINCT syear_num FROM auction %s ORDER BY syear_num DESC;";

			if (openHelper.isExists("Auction.dldb")) {
				aaDataPath = openHelper.getDatabasePath();

				if (openHelper.openDatabase(aaDataPath)) {
					SearchParamManager spm = SearchParamManager.sharedManager();
					// SearchParamManager supplies the whole WHERE part for %s from mSearchParam,
					// with no bound arguments.
					result = openHelper.executeQuery(String.format(tempSql, spm.buildConditionForModelYear(mSearchParam)), null);
				}
			}

			break;
		case SQLStatement.TAG_NARROW_EXHAUST: // 車種、グレードに合う排気量

			prepareQuery();

			tempSql = "SELECT DISTINCT exhaust_nm FROM auction WHERE car_cd = ?";
			// prepareQuery resets appendSql to end in " ORDER BY ", so it must run before this
			// append or the text would keep growing. Grades "3,5" give "... car_cd = ? AND
			// grade_cd IN (?,?) ORDER BY exhaust_nm ASC LIMIT 100;".
			appendSql += ("exhaust_nm ASC LIMIT 100;");

			if (openHelper.isExists("Auction.dldb")) {
				aaDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(aaDataPath)) {
					result = openHelper.executeQuery(tempSql + appendSql,
							newSelectionArgs);
				}
			}
			break;
		case SQLStatement.TAG_NARROW_PLACE: // 場所

			tempSql = "SELECT * FROM placemaster ORDER BY area_cd, place_cd ASC;";

			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(masterDataPath)) {
					result = openHelper.executeQuery(tempSql, null);
				}
			}
			break;
		case SQLStatement.TAG_MAKERMODEL: // 車種、グレードに合う型式
			String condition = "SELECT DISTINCT type_nm FROM auction WHERE car_cd = ";
			ArrayList<String> typeArgs = new ArrayList<String>();
			typeArgs.add(selectionArgs[0]);
			grade_id = selectionArgs[1];
			condition = condition.concat("?");
			// With grades "3,5", the loop builds "(?,?," and the substring drops the trailing
			// comma to give "(?,?)". A grade of "-1" or empty adds no grade filter.
			if(!grade_id.equals("-1") && !grade_id.equals(""))
			{
				String[] gradeCdArr = grade_id.split(",");
				String conditiongrade = " AND grade_cd in (";
				int gradecdlength = gradeCdArr.length;
				for(int i = 0; i < gradecdlength; i++ )
				{
					conditiongrade = conditiongrade.concat("?");
					conditiongrade = conditiongrade.concat(",");
					typeArgs.add(gradeCdArr[i]);
				}
				conditiongrade = conditiongrade.substring(0, conditiongrade.length() -1);
				conditiongrade = conditiongrade.concat(")");
				condition = condition.concat(conditiongrade);
			}
			condition = condition.concat(" ORDER BY type_nm;");
			if (openHelper.isExists("Auction.dldb")) {
				aaDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(aaDataPath)) {
					result= openHelper.executeQuery(condition
							, typeArgs.toArray(new String[typeArgs.size()]));
				}
			}break;
		case SQLStatement.TAG_CAR_CD: // 指定番号「タイプ-類別」のカタログ情報
			String typeCd = selectionArgs[0];
			String categoryCd = selectionArgs[1];
			StringBuilder sbCondition = new StringBuilder();
			sbCondition.append("SELECT DISTINCT * FROM catalogmaster WHERE shitei_no = ?;");

			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();
				LogUtil.d("devB",sbCondition.toString());
				if (openHelper.openDatabase(masterDataPath)) {
					LogUtil.d("devA",sbCondition.toString());
					result = openHelper
							.executeQuery(sbCondition.toString(), new String[] { typeCd + "-" + categoryCd });
				}
			}
			break;

		case SQLStatement.TAG_TYPE_SELECT://型式のプルダウン
			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();
				if (openHelper.openDatabase(masterDataPath)) {
					query = "SELECT DISTINCT katashiki FROM catalogmaster WHERE car_cd = ? ORDER BY katashiki;";
					LogUtil.d("devB",query+selectionArgs[0]);
					result = openHelper.executeQuery(query, selectionArgs);
				}
			}
			break;
		case SQLStatement.TAG_MAKER_NAME://メーカー名
			StringBuilder sbMakerNameCondition = new StringBuilder();
			sbMakerNameCondition.append("SELECT brandmaster.brand_name, carmaster.car_name FROM carmaster, brandmaster where carmaster.car_cd= ");
			sbMakerNameCondition.append("?");
			sbMakerNameCondition.append(" and carmaster.brand_cd=brandmaster.brand_cd;");
			if (openHelper.isExists("Master.dldb")) {
				masterDataPath = openHelper.getDatabasePath();
				LogUtil.d("devB",sbMakerNameCondition.toString());
				if (openHelper.openDatabase(masterDataPath)) {
					// Only the first argument is bound, as the car code.
					result = openHelper.executeQuery(sbMakerNameCondition.toString(), new String[] { selectionArgs[0] });
				}


			}break;

		// Unknown tags return a null cursor.
		default: // なし
			break;
		}

		return result;
	}

	/**
	 * 取得結果を配信する(Override)
	 */
	@Override
	public void deliverResult(Cursor c) {
		LogUtil.d("devA", "AsyncLoader : deliverResult");
		// After reset, a late result is closed and dropped, not cached.
		if (isReset()) {
			if (c != null) {
				c.close();
			}
			return;
		}
		// Caching before super.deliverResult lets onStartLoading hand out this cursor again.
		cursor = c;
		super.deliverResult(c);
	}

	/**
	 * 非同期処理を停止する
	 */
	@Override
	public void onStopLoading() {
		LogUtil.d("devA", "AsyncLoader : onStopLoading");
		cancelLoad();
	}

	@Override
	public void onReset() {
		LogUtil.d("devA", "AsyncLoader : onReset");
		// The base reset runs first, then any in-flight load is cancelled through onStopLoading.
		super.onReset();
		onStopLoading();

	}

	/**
	 * Builds appendSql and newSelectionArgs from argument 0 (car code) and argument 1 (comma grade
	 * list). Only the first grade is tested: if it is "-1" or empty, the grade filter is dropped.
	 * "3,5" gives " AND grade_cd IN (?,?) ORDER BY " with [car, 3, 5], while "-1" gives " ORDER BY
	 * " with [car].
	 */
	public void prepareQuery() {

		car_code = selectionArgs[0];
		grade_code = selectionArgs[1];
		gradeArray = grade_code.split(",");
		int arrayLength = gradeArray.length;
		StringBuffer buffer = new StringBuffer();

		if (arrayLength > 0 && !gradeArray[0].equals("-1") && !gradeArray[0].equals("")) {
			buffer.append(" AND grade_cd IN (");

			ArrayList<String> arraylist = new ArrayList<String>();
			arraylist.add(car_code);
			for (int i = 0; i < arrayLength; i++) {
				arraylist.add(gradeArray[i]);
				buffer.append("?");

				if (i != arrayLength - 1) {
					buffer.append(",");
				}
			}
			newSelectionArgs = new String[arraylist.size()];
			int argSize = newSelectionArgs.length;

			for(int i=0;i<argSize;i++){
				newSelectionArgs[i] = arraylist.get(i);
			}

			buffer.append(") ORDER BY ");
		} else {
			newSelectionArgs = new String[1];
			newSelectionArgs[0] = car_code;
			buffer.append(" ORDER BY ");
		}
		appendSql = buffer.toString();
	}

	/* (非 Javadoc)
	 * @see android.content.Loader#reset()
	 */
	@Override
	public void reset() {
		LogUtil.d("devC", "Loader reset");
		// super.reset ends in onReset. The helper is closed after that, so the database stays open
		// until the loader is fully reset.
		super.reset();

		if(openHelper != null){
			openHelper.close();
		}
	}

}
