/*
 * Turns auction result rows from a database cursor into maps of display values and binds them into
 * list rows, each showing one of two cell layouts. The constructor starts a worker thread that
 * reads and closes the cursor, then posts the finished list to the main thread and calls
 * finishInitialLoaded. addItems does the same for more rows and calls finishAddLoaded. Until the
 * first post arrives the list is empty, so getCount returns zero. Each getView call reads the
 * layout choice from AppConfig and turns shift codes into names from a table built out of
 * resources; the bookmark button goes to the fragment only when the current search parameter's
 * isFirst field is false.
 */
package jp.co.calvadex.datalinepro.fragment.top;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.common.JapaneseDateFormat;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.util.FontFitTextView;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class TopAdapter extends BaseAdapter {

	// カラムの名前
	public final static String COLUMN_AUC_ID = "auc_id";
	/**
	 * These are the cursor column names passed to getColumnIndex. The maps built from them use
	 * shorter keys such as "door" or "type", and getView reads those keys, not these constants.
	 */
	public final static String COLUMN_PRICE = "price_num";
	public final static String COLUMN_OPEN_DATE = "open_date";
	public final static String COLUMN_COLOR_NAME = "color_nm";
	public final static String COLUMN_I_VALUE = "i_value";
	public final static String COLUMN_TYPE_NAME = "type_nm";
	public final static String COLUMN_DOOR_NAME = "door_nm";
	public final static String COLUMN_RYUSATSU = "a_ryusatsu_flg";
	public final static String COLUMN_EXHAUST = "exhaust_nm";
	public final static String COLUMN_MODEL_YEAR = "syear_num";
	public final static String COLUMN_DISTANCE = "distance_num";
	public final static String COLUMN_A_VALUE_NM = "a_value_nm";
	public final static String COLUMN_GRADE_NM = "grade_nm";
	public final static String COLUMN_INSPECT = "inspect_nm";
	public final static String COLUMN_OPTION = "option_text";
	public final static String COLUMN_SHIFT = "option_s";
	public final static String COLUMN_PLACE_NAME = "place_name";

	/**
	 * Pixel size read once from a dimension resource. getView applies it only to the color view,
	 * with COMPLEX_UNIT_PX, on every bind.
	 */
	public float mTextSize;	// テキストサイズ
	
	int cellDesign;

	/**
	 * Starts empty so the list shows no rows before the first load. createItems replaces it and
	 * addItems appends to it, both on the main thread. getAllItems hands out this same list
	 * object.
	 */
	private List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	/**
	 * Maps each shift code string to its display name. It is filled once, in the constructor,
	 * before any row can be bound.
	 */
	Map<String, Object> mShiftItem;	// ミッション区分
	private Context mContext;
	private LayoutInflater mInflater;
	private Cursor mCursor;
	private TopFragment mTopFragment = null;
	private AppConfig appConfig;
	/**
	 * Rewritten from AppConfig on each getView call. 0 selects design1 and any other value selects
	 * design2.
	 */
	int designSetting;
	
	 /**
	  * Defaults to the fragment in the constructor, and setListener can replace it. Both loaders
	  * check it for null before calling back.
	  */
	 TopAdapterListener mTopAdapterListener = null;

	public TopAdapter(Context context, Cursor cursor, TopFragment fragment) {

		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		appConfig = AppConfig.getInstance();
		// AppConfig is initialised with the context here, before getView first calls getDesign on
		// it.
		appConfig.init(context);

		mCursor = cursor;
		mTopFragment = fragment;

		// セルデザインの文字サイズを取得
		mTextSize = fragment.getMainActivity().getResources().getDimension(R.dimen.common_default_txtsize);

		// Runs synchronously, so the shift table is complete before any bind can call
		// getShiftName.
		createShiftItem();

		// Set before the worker thread starts, so the callback posted at the end of createItems
		// already sees a listener.
		mTopAdapterListener = fragment;
		// カーソルをリストに変換する（初回）
		new Thread(new Runnable() {
			public void run() {

				createItems();
			}
		}).start();
		
	}

	/**
	 * Listenerセット
	 * @param listener
	 */
	public void setListener(TopAdapterListener listener) {
		mTopAdapterListener = listener;
	}
	/**
	 * データ生成と初回同期が完了したときに呼ば れる
	 */
	public interface TopAdapterListener {

		// 初回同期完了時にTopFragmentを呼ぶ
		public void finishInitialLoaded();

		// 追加読み込み完了時に呼ぶ
		public void finishAddLoaded();		
	}
	
	/**
	 * Reads the constructor's cursor on a worker thread. The rows become mItems on the UI thread,
	 * right before the listener refreshes the list; until then the list is empty.
	 */
	private void createItems() {

		// リストに変換
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		
		JapaneseDateFormat dateFormat = JapaneseDateFormat.getInstance();
		
		// Cursor -> list変換
		if (mCursor != null && mCursor.moveToFirst()) {

			// An exception on any row stops the loop, but the rows already read are still posted.
			// The finally block closes the cursor whether or not reading failed.
			try {

				do {

					map = new HashMap<String, Object>();

					String aucId = mCursor.getString(mCursor.getColumnIndex(COLUMN_AUC_ID));
					String door = mCursor.getString(mCursor.getColumnIndex(COLUMN_DOOR_NAME));
					String option = mCursor.getString(mCursor.getColumnIndex(COLUMN_OPTION));
					String color = mCursor.getString(mCursor.getColumnIndex(COLUMN_COLOR_NAME));
					String inspect = mCursor.getString(mCursor.getColumnIndex(COLUMN_INSPECT));
					String distance = mCursor.getString(mCursor.getColumnIndex(COLUMN_DISTANCE));
					String price = mCursor.getString(mCursor.getColumnIndex(COLUMN_PRICE));
					String a_ryusatsu_flg = mCursor.getString(mCursor.getColumnIndex(COLUMN_RYUSATSU));
	
					String syear_num = mCursor.getString(mCursor.getColumnIndex(COLUMN_MODEL_YEAR));
					String open_date = mCursor.getString(mCursor.getColumnIndex(COLUMN_OPEN_DATE));
	
					String a_value = mCursor.getString(mCursor.getColumnIndex(COLUMN_A_VALUE_NM));
					String shift = mCursor.getString(mCursor.getColumnIndex(COLUMN_SHIFT));
					String exhaust = mCursor.getString(mCursor.getColumnIndex(COLUMN_EXHAUST));
					String i_value = mCursor.getString(mCursor.getColumnIndex(COLUMN_I_VALUE));
					String type = mCursor.getString(mCursor.getColumnIndex(COLUMN_TYPE_NAME));
					String place_nm = mCursor.getString(mCursor.getColumnIndex(COLUMN_PLACE_NAME));
					String grade_nm = mCursor.getString(mCursor.getColumnIndex(COLUMN_GRADE_NM));
	
					// A null column becomes "" and other values are trimmed. As a result, every
					// key that getView reads holds a non-null value and its toString calls are
					// safe.
					map.put("auc_id", (isNull(aucId) ? "" : aucId.trim()));
					map.put("door", (isNull(door) ? "" : door.trim()));
					map.put("option", (isNull(option) ? "" : option.trim()));
					map.put("color", (isNull(color) ? "" : color.trim()));
					map.put("inspect", (isNull(inspect) ? "" : inspect.trim()));
					map.put("distance", (isNull(distance) ? "" : distance.trim()));
					map.put("price", (isNull(price) ? "" : price.trim()));
					map.put("a_ryusatsu_flg", (isNull(a_ryusatsu_flg) ? "" : a_ryusatsu_flg.trim()));
					// Only a value of exactly four characters is converted, for example "2015",
					// which goes through convStringToCalendar and getGENGOYear. A two-character
					// value such as "15", or a null, stores "".
					map.put("syear_num", (isNull(syear_num) || syear_num.length() != 4) ? "" : dateFormat.getGENGOYear(convStringToCalendar(syear_num)));
					// The column holds seconds since the epoch as text. A non-numeric value makes
					// Long.parseLong throw, which the outer catch handles, and the remaining rows
					// are dropped.
					map.put("open_date", (isNull(open_date) ? "" : convStampToDate(open_date)));
					map.put("a_value", (isNull(a_value) ? "" : a_value.trim()));
					map.put("shift", (isNull(shift) ? "" : shift.trim()));
					map.put("exhaust", (isNull(exhaust) ? "" : exhaust.trim()));
					map.put("i_value", (isNull(i_value) ? "" : i_value.trim()));
					map.put("type", (isNull(type) ? "" : type.trim()));
					map.put("place_nm", (isNull(place_nm) ? "" : place_nm.trim()));
					map.put("grade_nm", (isNull(grade_nm) ? "" : grade_nm.trim()));
	
					items.add(map);
	
				} while (mCursor.moveToNext());
	
			} catch (Exception e) {
	
				e.printStackTrace();
			}
	
			finally {
	
				// カーソル閉じる
				mCursor.close();
			}
		}

		// 初回同期完了時に呼ぶ
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The list is swapped only on the main thread, where getCount and getView read it,
				// so the adapter never sees a half-built list.
				mItems = items;
				if (mTopAdapterListener != null) {
					mTopAdapterListener.finishInitialLoaded();
				}
			}
		});
	}

	/**
	 * リストに展示情報を追加
	 * @param cursor
	 */
	public void addItems(final Cursor cursor) {

		// Rows are read on their own thread and appended to the list on the UI thread, right
		// before the listener refreshes the list. The cursor passed in is closed when done.
		new Thread(new Runnable() {
			public void run() {

				JapaneseDateFormat dateFormat = JapaneseDateFormat.getInstance();
				final List<Map<String, Object>> added = new ArrayList<Map<String, Object>>();
				
				// Cursor -> list変換
				if (cursor != null && mItems != null && cursor.moveToFirst()) {
	
					try {
	
						do {
	
							Map<String, Object> map = new HashMap<String, Object>();
	
							String aucId = cursor.getString(cursor.getColumnIndex(COLUMN_AUC_ID));
							String door = cursor.getString(cursor.getColumnIndex(COLUMN_DOOR_NAME));
							String option = cursor.getString(cursor.getColumnIndex(COLUMN_OPTION));
							String color = cursor.getString(cursor.getColumnIndex(COLUMN_COLOR_NAME));
							String inspect = cursor.getString(cursor.getColumnIndex(COLUMN_INSPECT));
							String distance = cursor.getString(cursor.getColumnIndex(COLUMN_DISTANCE));
							String price = cursor.getString(cursor.getColumnIndex(COLUMN_PRICE));
							String a_ryusatsu_flg = cursor.getString(cursor.getColumnIndex(COLUMN_RYUSATSU));
	
							String syear_num = cursor.getString(cursor.getColumnIndex(COLUMN_MODEL_YEAR));
	
							String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE_NAME));
							String exhaust = cursor.getString(cursor.getColumnIndex(COLUMN_EXHAUST));
							String a_value = cursor.getString(cursor.getColumnIndex(COLUMN_A_VALUE_NM));
							String i_value = cursor.getString(cursor.getColumnIndex(COLUMN_I_VALUE));
							String open_date = cursor.getString(cursor.getColumnIndex(COLUMN_OPEN_DATE));
							String grade_nm = cursor.getString(cursor.getColumnIndex(COLUMN_GRADE_NM));
							String place_nm = cursor.getString(cursor.getColumnIndex(COLUMN_PLACE_NAME));
							String shift = cursor.getString(cursor.getColumnIndex(COLUMN_SHIFT));
	
							// Unlike createItems, values are stored here without trim(), so
							// surrounding spaces from the cursor reach the appended rows as they
							// are.
							map.put("auc_id", (isNull(aucId) ? "" : aucId));
							map.put("shift", (isNull(shift) ? "" : shift));
							map.put("place_nm", (isNull(place_nm) ? "" : place_nm));
							map.put("grade_nm", (isNull(grade_nm) ? "" : grade_nm));
							map.put("open_date", (isNull(open_date) ? "" : convStampToDate(open_date)));
							map.put("i_value", (isNull(i_value) ? "" : i_value));
							map.put("a_value", (isNull(a_value) ? "" : a_value));
							map.put("exhaust", (isNull(exhaust) ? "" : exhaust));
							map.put("type", (isNull(type) ? "" : type));
							map.put("syear_num", (isNull(syear_num) || syear_num.length() != 4) ? "" : dateFormat.getGENGOYear(convStringToCalendar(syear_num)));
							map.put("door", (isNull(door) ? "" : door));
							map.put("option", (isNull(option) ? "" : option));
							map.put("color", (isNull(color) ? "" : color));
							map.put("inspect", (isNull(inspect) ? "" : inspect));
							map.put("distance", (isNull(distance) ? "" : distance));
							map.put("price", (isNull(price) ? "" : price));
							map.put("a_ryusatsu_flg", (isNull(a_ryusatsu_flg) ? "" : a_ryusatsu_flg));
	
							added.add(map);
	
						} while (cursor.moveToNext());

					} catch (Exception e) {
						e.printStackTrace();

					}

					finally {

						cursor.close();

					}
				}

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// Appends on the main thread. The list returned earlier by getAllItems is
						// the same object, so callers holding it also see the new rows.
						mItems.addAll(added);
						if (mTopAdapterListener != null) {

							mTopAdapterListener.finishAddLoaded();
						}
					}
				});
			}
		}).start();
	}

	@Override
	public int getCount() {

		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end returns null instead of throwing.
		return (position < mItems.size()) ? mItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {

		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		
		if (view == null) {

			view = mInflater.inflate(R.layout.row_top, null);
			holder = new ViewHolder();
			
			holder.design1 = (TableLayout)view.findViewById(R.id.design1);
			holder.design2 = (LinearLayout)view.findViewById(R.id.design2);
			holder.tvMake = (FontFitTextView) view.findViewById(R.id.make);
			holder.tvModelYear = (TextView) view.findViewById(R.id.model_year);
			holder.tvGrade = (TextView) view.findViewById(R.id.grade);
			holder.tvDisplacement = (TextView) view.findViewById(R.id.displacement);
			holder.tvShift = (TextView) view.findViewById(R.id.shift);
			holder.tvDoorName = (TextView) view.findViewById(R.id.door);
			holder.tvOption = (FontFitTextView) view.findViewById(R.id.option);
			holder.tvRunning = (TextView) view.findViewById(R.id.running);
			holder.tvColorW = (FontFitTextView) view.findViewById(R.id.color_w);
			holder.tvAutomobile = (TextView) view.findViewById(R.id.automobile);
			holder.tvRankOutside = (TextView) view.findViewById(R.id.rank_outside);
			holder.tvRankInside = (TextView) view.findViewById(R.id.rank_inside);
			holder.tvAmounts = (TextView) view.findViewById(R.id.amount);
			
			holder.tvDates = (TextView) view.findViewById(R.id.dates);
			holder.tvVenue = (FontFitTextView) view.findViewById(R.id.venue);
			holder.ivTokki = (ImageView) view.findViewById(R.id.tokki);
			holder.tvRyusatsu = (TextView) view.findViewById(R.id.ryusatu);
			holder.tvRakusatsu = (TextView) view.findViewById(R.id.rakusatu);

			holder.tvMake2 = (TextView) view.findViewById(R.id.make2);
			holder.tvGrade2 = (TextView) view.findViewById(R.id.grade2);
			holder.tvOption2 = (TextView) view.findViewById(R.id.option2);
			holder.tvRunning2 = (TextView) view.findViewById(R.id.running2);
			holder.tvRank = (TextView) view.findViewById(R.id.rank);
			holder.tvAmounts2 = (TextView) view.findViewById(R.id.amount2);
			holder.tvAmountsUnit = (TextView) view.findViewById(R.id.amountUnit);
			holder.tvDatesVenue = (TextView) view.findViewById(R.id.dates_venue);
			
			holder.tvResult = (TextView) view.findViewById(R.id.result);

			// 登録ボタン（クリック処理は後でセット）
			holder.btnRegBookmark = (Button) view.findViewById(R.id.saveButton);
			
			designSetting = appConfig.getDesign();
			// Both layouts are inflated in every row, and only visibility decides which one shows.
			setCellDesign(designSetting, holder);
			
			view.setTag(holder);
		} else {

			holder = (ViewHolder) view.getTag();
		}
		
		// セルデザインの再セット
		designSetting = appConfig.getDesign();
		// This is applied again on every bind, because a recycled view may still show the layout
		// chosen when it was first created.
		setCellDesign(designSetting, holder);
		
		// Both loaders put all the keys read below, so each get returns a value. Only the
		// syear_num value comes from getGENGOYear rather than a plain string.
		Map<String, Object> map = mItems.get(position);
		//車種(type)		車種デザイン１
		//車名(modelNm)		車種デザイン２

		// デザイン１
		holder.tvMake.setText(map.get("type").toString());

		// 年式(syear)
		holder.tvModelYear.setText(map.get("syear_num").toString());
		// グレード(gradeNm)
		holder.tvGrade.setText(map.get("grade_nm").toString());
		// 排気量()
		holder.tvDisplacement.setText(map.get("exhaust").toString());
		// ミッション(shift)
		holder.tvShift.setText(getShiftName(map.get("shift").toString()));
		// ドア数()
		holder.tvDoorName.setText(map.get("door").toString());
		// オプション(option)
		holder.tvOption.setText(map.get("option").toString());
		// 走行距離(unkmPint)
		holder.tvRunning.setText(map.get("distance").toString());
		// 車種カラー(color)
		holder.tvColorW.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		holder.tvColorW.setText(map.get("color").toString());
		LogUtil.d("dev_a", "set_color:" + map.get("color").toString());
		// 車検(inspect)
		holder.tvAutomobile.setText(map.get("inspect").toString());
		// 評価点＿外(aValue)
		holder.tvRankOutside.setText(map.get("a_value").toString());
		// 評価点＿内(iValue)
		holder.tvRankInside.setText(map.get("i_value").toString());
		// 入札金額(price)
		holder.tvAmounts.setText(map.get("price").toString());
		// 開催日時(openDate)
		holder.tvDates.setText(map.get("open_date").toString());
		// 特徴(強調文字)
		holder.ivTokki.setVisibility(View.GONE);
		// 法則終了フラグ(aRyusatsuFlg)
		if (map.get("a_ryusatsu_flg").toString().equals("1")) {
			// 流札
			holder.tvRyusatsu.setVisibility(View.VISIBLE);
			holder.tvRakusatsu.setVisibility(View.GONE);
		} else {
			// 落札
			holder.tvRyusatsu.setVisibility(View.GONE);
			holder.tvRakusatsu.setVisibility(View.VISIBLE);
		}
		// 会場(place_nm)
		holder.tvVenue.setText(map.get("place_nm").toString());
		// 結果
		holder.tvResult.setText(resultText(map.get("a_ryusatsu_flg").toString()));
		// 結果色変更
		holder.tvResult.setBackgroundColor(resultColor(map.get("a_ryusatsu_flg").toString()));

		// デザイン２

		// 評価点＿内外(aValue||iValue)
		holder.tvRank.setText(map.get("a_value").toString() + " | " + map.get("i_value").toString());

		// 入札日付＿会場(openDate)(place_nm)
		holder.tvDatesVenue.setText(map.get("open_date").toString() + "  " + map.get("place_nm").toString());

		// グレード(gradeNm)
		holder.tvGrade2.setText(map.get("grade_nm").toString());

		// メーカー＿年式＿排気量＿ドア＿シフト(modelNm)(syear)(exhaust)(door)(shift)
		holder.tvMake2.setText(map.get("type").toString() + " | " + map.get("syear_num") + " | "
				+ map.get("exhaust").toString() + " | " + map.get("door").toString() + " | "
				+ getShiftName(map.get("shift").toString()));

		// オプション(option)
		holder.tvOption2.setText(map.get("option").toString());

		// 走行距離＿色＿車検(unkm)(color)(inspect)

		// 走行距離は「千km」単位で表示
		String distance = map.get("distance").toString();
		// For example, "35" becomes "35千km | ", while an empty distance leaves only the " | "
		// separator so the color still follows it.
		if(distance.equals("")){
			distance=" | ";
		}else{
			distance=distance+"千km"+" | ";
		}
		
		holder.tvRunning2.setText(distance + map.get("color").toString() + " | " + map.get("inspect").toString());

		// 入札金額(price)
		String price = map.get("price").toString();
		if(price.equals("")){
			// The price unit label is hidden when there is no price, so a bare unit never shows.
			holder.tvAmountsUnit.setVisibility(View.GONE);
		}else{
			holder.tvAmountsUnit.setVisibility(View.VISIBLE);
		}

		holder.tvAmounts2.setText(price);

		// 登録ボタン
		// 登録ボタンの位置とクリックをセット。
		holder.btnRegBookmark.setTag(position);
		holder.btnRegBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = (Integer) v.getTag();
				LogUtil.d("dev_b", "btn pos=" + pos);
				if (mTopFragment != null) {

					// A null result, whether from a missing field or a failed reflective read,
					// means the click does nothing.
					Object objectIsFirst = getValue("isFirst");
					if (objectIsFirst != null) {
						boolean isFirst = (Boolean)objectIsFirst;
						if(!isFirst){
							//保持されている検索条件（isFirst==true の場合）ではブックマークできない
							mTopFragment.confirmRegBookmark(pos);
						}
					}
					
				}
			}
		});

		return view;
	}

	private void setCellDesign(int checkedItem,ViewHolder holder){
		
		// Design 1 appears only for setting 0. Any other value, including an out-of-range one,
		// shows design 2.
		switch (checkedItem) {
		case 0:
			holder.design1.setVisibility(View.VISIBLE);
			holder.design2.setVisibility(View.GONE);			
			break;

		default:
			holder.design1.setVisibility(View.GONE);
			holder.design2.setVisibility(View.VISIBLE);			
			break;
		}
	}

	/**
	 * 結果
	 */
	private String resultText(String flg) {
		// 結果を文字に置き換え

		return (flg.equals("1") ? "流札" : "落札");
	}

	/**
	 * 結果色
	 */
	private int resultColor(String flg) {
		// 結果を色に置き換え

		return (flg.equals("1")) ? mContext.getResources().getColor(R.color.ryusatu) : mContext.getResources().getColor(
				R.color.rakusatu);
	}

	/**
	 * タイムスタンプを日付に
	 * 
	 * @param timeStamp
	 */
	private String convStampToDate(String timeStamp) {

		Long stamp = Long.parseLong(timeStamp);
		// The seconds value is multiplied by 1000 because Date takes milliseconds. The format
		// yields a two-digit year, month and day using the default time zone.
		Date date = new Date(stamp * 1000);

		// A new formatter is built on each call, so the loader threads share no SimpleDateFormat
		// instance.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd", Locale.JAPAN);
		return dateFormat.format(date);
	}

	/**
	 * Stringで与えられた日付文字列をCalendarに変換
	 * 
	 * @param year
	 * @return
	 */
	private Calendar convStringToCalendar(String year) {

		// The locale with variant "JP" makes Calendar.getInstance return the Japanese imperial
		// calendar.
		Locale locale = new Locale("ja", "JP", "JP");
		Calendar calendar = Calendar.getInstance(locale);

		if (year.length() == 4) {

			SimpleDateFormat format = new SimpleDateFormat("yyyy", locale);

			try {

				// If parsing fails, the stack trace is printed and the calendar keeps the current
				// time it was created with.
				calendar.setTime(format.parse(year));

			} catch (ParseException e) {

				e.printStackTrace();
			}
		} else {

			// Both callers check for length 4 first, so this null branch is not reached from them.
			calendar = null;
		}

		return calendar;
	}

	/**
	 * This is true only for null. An empty or blank string counts as present.
	 */
	private boolean isNull(String str) {

		if (str == null) {

			return true;

		} else {

			return false;
		}
	}

	private void createShiftItem() {

		// ミッション区分設定
		mShiftItem = new HashMap<String, Object>();

		// The two arrays are paired by index. If their lengths differ, the table stays empty and
		// every shift shows as "".
		String[] shift_codes = mContext.getResources().getStringArray(R.array.shift_code);
		String[] shift_names = mContext.getResources().getStringArray(R.array.shift_name);

		if (shift_codes.length == shift_names.length) {

			int size = shift_codes.length;
			for (int i = 0; i < size; i++) {

				mShiftItem.put(shift_codes[i], shift_names[i]);
			}

		}
	}

	/**
	 * コードからミッション名
	 * 
	 * @param code
	 * @return
	 */
	private String getShiftName(String code) {

		// An unknown code, including "", yields an empty name rather than null, so setText and the
		// string joins in getView always get text.
		String shiftName = "";
		if (mShiftItem != null) {

			if (mShiftItem.containsKey(code)) {

				shiftName = mShiftItem.get(code).toString();
			}
		}

		return shiftName;
	}

	/**
	 * 全アイテムを取得
	 * 
	 * @return
	 */
	public List<Map<String, Object>> getAllItems() {
		return mItems;
	}

	private Object getValue(String fieldName){

		// The current search parameter is fetched on every click, so a change of conditions takes
		// effect without rebinding.
		SearchParam sp = SearchParamManager.sharedManager().nowParam;
		try {
			Field field = sp.getClass().getDeclaredField(fieldName);
			// setAccessible lets a non-public field be read. A primitive boolean comes back boxed
			// as a Boolean, which the caller casts.
			field.setAccessible(true);
			return field.get(sp);

		} catch (NoSuchFieldException e) {
			e.printStackTrace();

		} catch (IllegalAccessException e) {
			e.printStackTrace();

		} catch (IllegalArgumentException e) {
			e.printStackTrace();

		} 

		return null;
	}

	/**
	 * 一覧の各セルを保持するクラス
	 */
	static class ViewHolder {

		// 一覧共通
		TextView tvItemName;
		
		// セルデザイン１
		TableLayout design1;
		// セルデザイン２
		LinearLayout design2;
		
		//--------------- セルデザイン１ --------------
		// 車種(type)
		FontFitTextView tvMake;
		// 年式(syear)
		TextView tvModelYear;
		// グレード(gradeNm)
		TextView tvGrade;
		// 排気量()
		TextView tvDisplacement;
		// ミッション(shift)
		TextView tvShift;
		// ドア数()
		TextView tvDoorName;
		// オプション(option)
		FontFitTextView tvOption;
		// 走行距離(unkmPint)
		TextView tvRunning;
		// 車種カラー(color)
		FontFitTextView tvColorW;
		// 車検(inspect)
		TextView tvAutomobile;
		// 評価点＿外(aValue)
		TextView tvRankOutside;
		// 評価点＿内(iValue)
		TextView tvRankInside;
		// 入札金額(price)
		TextView tvAmounts;
		// 開催日時
		TextView tvDates;
		// 会場
		FontFitTextView tvVenue;
		// M特徴(強調文字)
		ImageView ivTokki;
		// 法則終了フラグ(aRyusatsuFlg)
		TextView tvRyusatsu;
		/**
		 * getView makes exactly one of tvRyusatsu and tvRakusatsu visible for each row.
		 */
		TextView tvRakusatsu;
		
		//--------------- セルデザイン２ --------------
		// 結果
		TextView tvResult;
		// メーカー＿年式＿排気量＿ドア＿シフト(modelNm)(syear)(exhaust)(door)(shift)
		TextView tvMake2; // 車種(modelNm)
		
		/**
		 * Together with tvOption2 and tvRunning2, these hold design 2's text, which getView builds
		 * from the same map keys as design 1.
		 */
		TextView tvGrade2; // グレード(gradeNm)
		TextView tvOption2; // オプション(option)
		TextView tvRunning2; // 走行距離(unkmPint)
		//評価点＿内外
		TextView tvRank;
		// 入札金額(price)
		TextView tvAmounts2;
		// 単位
		TextView tvAmountsUnit;
		// 開催日付＿会場(openDate)(place_nm)
		TextView tvDatesVenue;
				
		/**
		 * Its tag and click listener are replaced on every bind, so a recycled row never keeps an
		 * old position.
		 */
		Button btnRegBookmark;	// ブックマーク登録

	}

}
