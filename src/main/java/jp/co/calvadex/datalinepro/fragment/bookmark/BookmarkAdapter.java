/*
 * Turns cursor rows of saved vehicle auction entries into list rows for an Android ListView, drawn
 * in one of two layouts chosen by the design setting in AppConfig. Each cursor row, read at
 * construction or later through addItems, is copied into a map of string values keyed by short
 * names plus a checked flag, and every cursor handed over is closed once read. getView reuses row
 * views through a ViewHolder, fills both layouts from that map, turns shift codes into names
 * through a table built from two string arrays, and shows 流札 or 落札 from the flag column. Rows
 * whose checked flag is true are painted blue, the rest white, and a listener is told each time
 * addItems ends.
 */
package jp.co.calvadex.datalinepro.fragment.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.util.FontFitTextView;

/**
 * お気に入り車リスト表示アダプタクラス.
 */
public class BookmarkAdapter extends BaseAdapter
{

	/** コンテキスト. */
	private Context mContext;

	/** レイアウトインフレータ. */
	private LayoutInflater mInflater;

	/** リストアイテム. */
	private List<Map<String, Object>> mItems;

	/** カーソル. */
	private Cursor mCursor;

	/** Xmlファイルより設定データを読み込むクラスのインスタンス. */
	private AppConfig appConfig;

  /** The m text size. */
  public float mTextSize;

	/** 出品ID. */
	public static final String COLUMN_AUC_ID = "AUCID";

	/** ドア数. */
	public static final String COLUMN_DOOR_NAME = "DOORNM";

	/** 色. */
	public static final String COLUMN_COLOR_NAME = "COLORNM";

	/** オプション. */
	public static final String COLUMN_OPTION = "OPTIONTEXT";

	/** 改定検. */
	public static final String COLUMN_INSPECT = "INSPECTNM";

	/** 距離. */
	public static final String COLUMN_DISTANCE = "DISTANCENUM";

	/** 車名. */
	public static final String COLUMN_CAR_NM = "CARNM";

	/** メーカー名. */
	public static final String COLUMN_MAKER_NM = "MAKERNM";

	/** タイプ名. */
	public static final String COLUMN_TYPE_NAME = "TYPENM";

	/** 型式年. */
	public static final String COLUMN_MODEL_YEAR = "SYEARNUM";

	/** 排気量. */
	public static final String COLUMN_EXHAUST = "EXHAUSTNM";

	/** 外ランク. */
	public static final String COLUMN_A_VALUE_NM = "AVALUENM";

	/** 内ランク. */
	public static final String COLUMN_I_VALUE = "IVALUE";

	/** 値段. */
	public static final String COLUMN_PRICE = "PRICENUM";

	/** 日付. */
	public static final String COLUMN_OPEN_DATE = "OPENDATE";

	/** 場所. */
	public static final String COLUMN_PLACE_NAME = "PLACENAME";

	/** 流札フラグ. */
	public static final String COLUMN_RYUSATSU = "ARYUSATSUFLG";

	/** 車のグレード. */
	public static final String COLUMN_GRADE_NM = "GRADENM";

	/** 車のシフト. */
	public static final String COLUMN_SHIFT = "OPTIONS";

	/** Key. */
	public static final String KEY_CHECKED = "checked";

	/** デザイン選択した値を保存. */
	int designSetting;

	/** セルデザイン. */
	int cellDesign;

	/** The m bookmark adapter listener. */
	BookmarkAdapterListener mBookmarkAdapterListener = null;

	/** シフトテーブル. */
	Map<String, Object> mShiftItem;

	/**
	 * コンストラクタ.
	 *
	 * @param context            the context
	 */
	public BookmarkAdapter(Context context)
	{
		// With no cursor the list stays empty; rows come later through addItems.
		super();
		mContext = context;
		// The inflater is fetched once here and reused by getView for every new row view.
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		appConfig = AppConfig.getInstance();
		// init runs on every construction, so each adapter reloads the shared AppConfig with its
		// own context before getView reads the design setting from it.
		appConfig.init(context);

		// getDimension returns a size already converted to pixels, which is why getView applies it
		// with COMPLEX_UNIT_PX rather than as sp.
		mTextSize = context.getResources().getDimension(R.dimen.common_default_txtsize);

		createItems();
		createShiftItem();
	}

	/**
	 * コンストラクタ.
	 *
	 * @param context            the context
	 * @param cursor            the cursor
	 */
	public BookmarkAdapter(Context context, Cursor cursor)
	{
		super();
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The adapter takes over this cursor: createItems closes it in every path, so the caller
		// must not read it after constructing the adapter.
		mCursor = cursor;

		appConfig = AppConfig.getInstance();
		appConfig.init(context);

		mTextSize = context.getResources().getDimension(R.dimen.common_default_txtsize);

		createItems();
		// getShiftName needs this table to return anything but an empty string.
		createShiftItem();
	}

	/**
	 * imp側から設定できるように.
	 *
	 * @param l
	 *            the new listener
	 */
	public void setListener(BookmarkAdapterListener l)
	{
		mBookmarkAdapterListener = l;
	}

	/**
	 * リストアイテムを生成.
	 */
	private void createItems()
	{
		mItems = new ArrayList<Map<String, Object>>();
		// A null or empty cursor leaves the list empty; an empty cursor is closed as well.
		if (mCursor != null && mCursor.moveToFirst())
		{
			try
			{
				do
				{

					Map<String, Object> contentMap = new HashMap<String, Object>();

					String auc_id = mCursor.getString(mCursor.getColumnIndex(COLUMN_AUC_ID));
					String door = mCursor.getString(mCursor.getColumnIndex(COLUMN_DOOR_NAME));
					String option = mCursor.getString(mCursor.getColumnIndex(COLUMN_OPTION));
					String color = mCursor.getString(mCursor.getColumnIndex(COLUMN_COLOR_NAME));
					String inspect = mCursor.getString(mCursor.getColumnIndex(COLUMN_INSPECT));
					String distance = mCursor.getString(mCursor.getColumnIndex(COLUMN_DISTANCE));
					String price = mCursor.getString(mCursor.getColumnIndex(COLUMN_PRICE));
					String a_ryusatsu_flg = mCursor.getString(mCursor.getColumnIndex(COLUMN_RYUSATSU));
					String syear_num = mCursor.getString(mCursor.getColumnIndex(COLUMN_MODEL_YEAR));
					String type = mCursor.getString(mCursor.getColumnIndex(COLUMN_TYPE_NAME));
					String exhaust = mCursor.getString(mCursor.getColumnIndex(COLUMN_EXHAUST));
					String a_value = mCursor.getString(mCursor.getColumnIndex(COLUMN_A_VALUE_NM));
					String i_value = mCursor.getString(mCursor.getColumnIndex(COLUMN_I_VALUE));
					String open_date = mCursor.getString(mCursor.getColumnIndex(COLUMN_OPEN_DATE));
					String grade_nm = mCursor.getString(mCursor.getColumnIndex(COLUMN_GRADE_NM));
					String place_nm = mCursor.getString(mCursor.getColumnIndex(COLUMN_PLACE_NAME));
					String shift = mCursor.getString(mCursor.getColumnIndex(COLUMN_SHIFT));
					String brand_name = mCursor.getString(mCursor.getColumnIndex(COLUMN_MAKER_NM));
					String car_name = mCursor.getString(mCursor.getColumnIndex(COLUMN_CAR_NM));

					// A row whose shift column is null keeps all its other values but gets an
					// empty auc_id.
					if (isNull(shift))
					{
						auc_id = "";
					}

					// auc_id is the only value stored as read without a null check, so it can
					// still be null when the shift column is present; getView never reads it.
					contentMap.put("auc_id", auc_id);
					// Every other value is stored as a non-null string, trimmed, because getView
					// calls toString on each of them and a null would throw there. For example, a
					// color column of " 白 " is stored as "白", and a null color is stored as "".
					contentMap.put("shift", isNull(shift) ? "" : shift.trim());
					contentMap.put("place_nm", isNull(place_nm) ? "" : place_nm.trim());
					contentMap.put("grade_nm", isNull(grade_nm) ? "" : grade_nm.trim());
					contentMap.put("open_date", isNull(open_date) ? "" : open_date.trim());
					contentMap.put("i_value", isNull(i_value) ? "" : i_value.trim());
					contentMap.put("a_value", isNull(a_value) ? "" : a_value.trim());
					contentMap.put("exhaust", isNull(exhaust) ? "" : exhaust.trim());
					contentMap.put("type", isNull(type) ? "" : type.trim());
					contentMap.put("syear_num", isNull(syear_num) ? "" : syear_num.trim());
					contentMap.put("door", isNull(door) ? "" : door.trim());
					contentMap.put("option", isNull(option) ? "" : option.trim());
					contentMap.put("color", isNull(color) ? "" : color.trim());
					contentMap.put("inspect", isNull(inspect) ? "" : inspect.trim());
					contentMap.put("distance", isNull(distance) ? "" : distance.trim());
					contentMap.put("price", isNull(price) ? "" : price.trim());
					contentMap.put("a_ryusatsu_flg", isNull(a_ryusatsu_flg) ? "" : a_ryusatsu_flg.trim());
					contentMap.put("brand_name", isNull(brand_name) ? "" : brand_name.trim());
					contentMap.put("car_name", isNull(car_name) ? "" : car_name.trim());
					// Each row starts unchecked; getView reads this flag to choose between the
					// blue and the white colours.
					contentMap.put(KEY_CHECKED, false);

					mItems.add(contentMap);

				} while (mCursor.moveToNext());
			}
			catch (Exception e)
			{
				// An exception on any row ends the loop early; rows already added stay in the
				// list, and finally still closes the cursor.
				e.printStackTrace();
			}
			finally
			{
				mCursor.close();
			}
		}
		else if (mCursor != null)
		{
			mCursor.close();
		}
	}

	/**
	 * アイテムの削除をする.アイテム削除
	 *
	 * @param position
	 *            the position
	 */
	public void deleteItem(int position)
	{

		// List.remove throws for a position outside 0..size-1, and nothing here notifies the
		// ListView, so the change shows only after the caller asks for a redraw.
		mItems.remove(position);

	}

	/**
	 * アイテムの削除をする.全てアイテム削除.
	 */
	public void deleteAllItem()
	{
		// Like deleteItem, this only changes the list; observers are not notified here.
		mItems.clear();
	}

	/**
	 * カーソル投げてきて追加する.付け足し..
	 *
	 * @param cursor            the cursor
	 */
	public void addItems(Cursor cursor)
	{
		// This reads and closes only the cursor passed in and leaves the field mCursor alone.
		if (cursor != null && mItems != null && cursor.moveToFirst())
		{
			try
			{
				do
				{

					Map<String, Object> contentMap = new HashMap<String, Object>();

					String auc_id = cursor.getString(cursor.getColumnIndex(COLUMN_AUC_ID));
					String door = cursor.getString(cursor.getColumnIndex(COLUMN_DOOR_NAME));
					String option = cursor.getString(cursor.getColumnIndex(COLUMN_OPTION));
					String color = cursor.getString(cursor.getColumnIndex(COLUMN_COLOR_NAME));
					String inspect = cursor.getString(cursor.getColumnIndex(COLUMN_INSPECT));
					String distance = cursor.getString(cursor.getColumnIndex(COLUMN_DISTANCE));
					String price = cursor.getString(cursor.getColumnIndex(COLUMN_PRICE));
					String a_ryusatsu_flg = cursor.getString(cursor.getColumnIndex(COLUMN_RYUSATSU));
					String syear_num = cursor.getString(cursor.getColumnIndex(COLUMN_MODEL_YEAR));
					String type = cursor.getString(cursor.getColumnIndex(COLUMN_TYPE_NAME));
					String brand_name = cursor.getString(cursor.getColumnIndex(COLUMN_MAKER_NM));
					String car_name = cursor.getString(cursor.getColumnIndex(COLUMN_CAR_NM));
					String exhaust = cursor.getString(cursor.getColumnIndex(COLUMN_EXHAUST));
					String a_value = cursor.getString(cursor.getColumnIndex(COLUMN_A_VALUE_NM));
					String i_value = cursor.getString(cursor.getColumnIndex(COLUMN_I_VALUE));
					String open_date = cursor.getString(cursor.getColumnIndex(COLUMN_OPEN_DATE));
					String grade_nm = cursor.getString(cursor.getColumnIndex(COLUMN_GRADE_NM));
					String place_nm = cursor.getString(cursor.getColumnIndex(COLUMN_PLACE_NAME));
					String shift = cursor.getString(cursor.getColumnIndex(COLUMN_SHIFT));

					if (isNull(shift))
					{
						auc_id = "";
					}

					contentMap.put("auc_id", auc_id);
					// Unlike createItems, only open_date and syear_num are trimmed on this path;
					// the other non-null values are stored exactly as read, so " 白 " stays " 白 ".
					contentMap.put("shift", isNull(shift) ? "" : shift);
					contentMap.put("place_nm", isNull(place_nm) ? "" : place_nm);
					contentMap.put("grade_nm", isNull(grade_nm) ? "" : grade_nm);
					contentMap.put("open_date", isNull(open_date) ? "" : open_date.trim());
					contentMap.put("i_value", isNull(i_value) ? "" : i_value);
					contentMap.put("a_value", isNull(a_value) ? "" : a_value);
					contentMap.put("exhaust", isNull(exhaust) ? "" : exhaust);
					contentMap.put("type", isNull(type) ? "" : type);
					contentMap.put("brand_name", isNull(brand_name) ? "" : brand_name);
					contentMap.put("car_name", isNull(car_name) ? "" : car_name);
					contentMap.put("syear_num", isNull(syear_num) ? "" : syear_num.trim());
					contentMap.put("door", isNull(door) ? "" : door);
					contentMap.put("option", isNull(option) ? "" : option);
					contentMap.put("color", isNull(color) ? "" : color);
					contentMap.put("inspect", isNull(inspect) ? "" : inspect);
					contentMap.put("distance", isNull(distance) ? "" : distance);
					contentMap.put("price", isNull(price) ? "" : price);
					contentMap.put("a_ryusatsu_flg", isNull(a_ryusatsu_flg) ? "" : a_ryusatsu_flg);
					// New rows are appended after the existing ones and start unchecked, the same
					// as rows read at construction.
					contentMap.put(KEY_CHECKED, false);

					mItems.add(contentMap);
				}
				while (cursor.moveToNext());
			}
			catch (Exception e)
			{
				// As in createItems, a failing row stops the read; rows added before it are kept,
				// and the cursor is closed in finally.
				e.printStackTrace();
			}
			finally
			{
				cursor.close();
			}
		}
		else if (cursor != null)
		{
			cursor.close();
		}

		// The listener is told on every call, even when the cursor was null or empty and nothing
		// was added.
		if (mBookmarkAdapterListener != null)
		{
			mBookmarkAdapterListener.finishLoaded();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount()
	{
		// mItems is created in both constructors and never set to null again, so this count is
		// always defined.
		return mItems.size();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position)
	{
		Object item = null;

		// A position at or past the end gives null instead of throwing; a negative position still
		// reaches List.get and throws.
		if (position < mItems.size())
		{
			item = mItems.get(position);
		}

		return item;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position)
	{
		// Every position reports id 0, so row ids cannot be used to tell rows apart.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		if (convertView == null)
		{
			// A new row view is built only when the ListView has none to recycle; the holder keeps
			// the child lookups so later calls skip findViewById.
			convertView = mInflater.inflate(R.layout.row_bookmark, null);
			holder = new ViewHolder();

			holder.design1 = (TableLayout)convertView.findViewById(R.id.design1);
			holder.design2 = (LinearLayout)convertView.findViewById(R.id.design2);

			holder.llNodata = (LinearLayout)convertView.findViewById(R.id.llNoData);
			holder.tvNodata = (TextView)convertView.findViewById(R.id.tv_nodata);

			holder.tvMakerName = (TextView)convertView.findViewById(R.id.bookmark_brand_name);
			holder.tvCarName = (FontFitTextView)convertView.findViewById(R.id.bookmark_car_name);
			holder.tvMake = (FontFitTextView)convertView.findViewById(R.id.make);
			holder.tvModelYear = (TextView)convertView.findViewById(R.id.model_year);
			holder.tvGrade = (TextView)convertView.findViewById(R.id.grade);
			holder.tvDisplacement = (TextView)convertView.findViewById(R.id.displacement);
			holder.tvShift = (TextView)convertView.findViewById(R.id.shift);
			holder.tvDoorName = (TextView)convertView.findViewById(R.id.door);
			holder.tvOption = (FontFitTextView)convertView.findViewById(R.id.option);
			holder.tvRunning = (TextView)convertView.findViewById(R.id.running);
			holder.tvColorW = (FontFitTextView)convertView.findViewById(R.id.color_w);
			holder.tvAutomobile = (TextView)convertView.findViewById(R.id.automobile);
			holder.tvRankOutside = (TextView)convertView.findViewById(R.id.rank_outside);
			holder.tvRankInside = (TextView)convertView.findViewById(R.id.rank_inside);
			holder.tvAmounts = (TextView)convertView.findViewById(R.id.amount);
			holder.tvDates = (TextView)convertView.findViewById(R.id.dates);
			holder.tvVenue = (FontFitTextView)convertView.findViewById(R.id.venue);
			holder.ivTokki = (ImageView)convertView.findViewById(R.id.tokki);
			holder.tvRyusatsu = (TextView)convertView.findViewById(R.id.ryusatu);
			holder.tvRakusatsu = (TextView)convertView.findViewById(R.id.rakusatu);

			holder.tvMakerCar = (TextView)convertView.findViewById(R.id.bookmark_makercar);
			holder.tvMake2 = (TextView)convertView.findViewById(R.id.make2);
			holder.tvGrade2 = (TextView)convertView.findViewById(R.id.grade2);
			holder.tvOption2 = (TextView)convertView.findViewById(R.id.option2);
			holder.tvRunning2 = (TextView)convertView.findViewById(R.id.running2);
			holder.tvRank = (TextView)convertView.findViewById(R.id.rank);
			holder.tvAmounts2 = (TextView)convertView.findViewById(R.id.amount2);
			holder.tvAmountsUnit = (TextView)convertView.findViewById(R.id.amountUnit);
			holder.tvDatesVenue = (TextView)convertView.findViewById(R.id.dates_venue);
			holder.tvResult = (TextView)convertView.findViewById(R.id.result);

			// デザイン選択した値を保存
			designSetting = appConfig.getDesign();
			// On a new view the layout choice is made here and again a few lines below; on a
			// recycled view only the later call runs.
			setCellDesign(designSetting, holder);

			// The holder is stored on the view so the else branch can get it back when this view
			// is recycled for another position.
			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		// デザイン選択した値を保存
		designSetting = appConfig.getDesign();
		// The design is read again on every call, so a recycled row that was drawn under the other
		// setting switches layout as soon as the setting changes.
		setCellDesign(designSetting, holder);

		// リストビュー生成
		Map<String, Object> item = mItems.get(position);
		// Both layouts are filled on every call, even though only one of them is visible, so
		// switching design needs no further data binding.
		holder.tvMakerName.setText(item.get("brand_name").toString());// メーカー
		holder.tvCarName.setText(item.get("car_name").toString());// 車名
		holder.tvMake.setText(item.get("type").toString());// タイプ
		holder.tvModelYear.setText(item.get("syear_num").toString());// 型式年
		holder.tvGrade.setText(item.get("grade_nm").toString());// グレード
		holder.tvDisplacement.setText(item.get("exhaust").toString());// 排気量
		// Shift codes not found in the table come out as "", so a missing shift leaves this cell
		// blank rather than showing the raw code.
		holder.tvShift.setText(getShiftName(item.get("shift").toString()));// シフト
		holder.tvDoorName.setText(item.get("door").toString());// ドア
		holder.tvOption.setText(item.get("option").toString());// オプション
		holder.tvRunning.setText(item.get("distance").toString());// 走行距離
		// The size is reset on every bind, which puts the colour cell back to the pixel value read
		// in the constructor whatever size it had before being recycled.
		holder.tvColorW.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		holder.tvColorW.setText(item.get("color").toString());// 色
		holder.tvAutomobile.setText(item.get("inspect").toString());// 車検
		holder.tvRankOutside.setText(item.get("a_value").toString());// 外ランク
		holder.tvRankInside.setText(item.get("i_value").toString());// 内ランク
		holder.tvAmounts.setText(item.get("price").toString());// 金額
		holder.tvDates.setText(item.get("open_date").toString());// 出品日
		// The special-notes icon is hidden for every row, whatever the data holds.
		holder.ivTokki.setVisibility(View.GONE);

		// 流札:1 → 流札 落札:0 → 落札
		if (item.get("a_ryusatsu_flg").toString().equals("1"))
		{
			// Only the exact string "1" counts as 流札; "", "0" and any other value fall to the 落札
			// branch.
			holder.tvRyusatsu.setVisibility(View.VISIBLE);// 流札フラグ
			holder.tvRakusatsu.setVisibility(View.GONE);
		}
		else
		{
			holder.tvRyusatsu.setVisibility(View.GONE);
			holder.tvRakusatsu.setVisibility(View.VISIBLE);
		}
		holder.tvVenue.setText(item.get("place_nm").toString());// 開催地

		// The text and background of the second layout's result cell follow the same "1" rule as
		// the two labels above.
		holder.tvResult.setText(resultText(item.get("a_ryusatsu_flg").toString()));// 落札フラグ
		holder.tvResult.setBackgroundColor(resultColor(item.get("a_ryusatsu_flg").toString()));
		// Outside and inside ranks share one cell; for example a_value "4" and i_value "B" show as
		// "4 | B".
		holder.tvRank.setText(item.get("a_value").toString() + " | " + item.get("i_value").toString());// ランク
		holder.tvDatesVenue.setText(item.get("open_date").toString() + "  " + item.get("place_nm").toString()); // 日付・場所
		holder.tvMakerCar.setText(item.get("brand_name").toString() + " | " + item.get("car_name").toString());// 車名
		holder.tvGrade2.setText(item.get("grade_nm").toString());// グレード
		// Type, model year, exhaust, door and shift name are joined with " | "; syear_num is
		// appended without toString, which string concatenation handles for a String value.
		holder.tvMake2.setText(item.get("type").toString() + " | " + item.get("syear_num") + " | " + item.get("exhaust").toString() + " | " + item.get("door").toString() + " | " + getShiftName(item.get("shift").toString()));// タイプ
		holder.tvOption2.setText(item.get("option").toString());// オプション
		// The distance is followed by the 千km unit; for example distance "45", color "白" and
		// inspect "R3" show as "45千km | 白 | R3".
		holder.tvRunning2.setText(item.get("distance").toString() + "千km | " + item.get("color").toString() + " | " + item.get("inspect").toString());// 走行距離
		holder.tvAmounts2.setText(item.get("price").toString());// 金額

		// An empty price, including one that was null in the cursor, hides the unit label so no
		// unit shows without a number.
		if (item.get("price").toString().equals(""))
		{
			holder.tvAmountsUnit.setVisibility(View.GONE);// 単位
		}
		else
		{
			holder.tvAmountsUnit.setVisibility(View.VISIBLE);
		}

		if ((mItems == null) || (this.getCount() == 0))
		{
			// Shows the no-data panel and hides both layouts; for any row drawn from a non-empty
			// list the else branch hides the panel.
			holder.llNodata.setVisibility(View.VISIBLE);
			holder.design1.setVisibility(View.GONE);
			holder.design2.setVisibility(View.GONE);
		}
		else
		{
			holder.llNodata.setVisibility(View.GONE);// データなし
		}

		// The flag is read from the row map, so setting it to true in the map from getItem or
		// getAllItems and redrawing the list turns on this highlight.
		if (item.containsKey(KEY_CHECKED) && (Boolean)item.get(KEY_CHECKED))
		{
			// 現在表示しているデザイン1か2か選択
			if (holder.design1.getVisibility() == View.VISIBLE)
			{
				// Only direct TableRow children of the first layout are walked, and only their
				// direct cells are painted; the second layout gets only the row background set
				// further down.
				int row_count = holder.design1.getChildCount();
				if (row_count > 0)
				{
					for (int trindx = 0; trindx < row_count; trindx++)
					{
						View one_row = holder.design1.getChildAt(trindx);
						if (one_row instanceof TableRow)
						{
							int cell_count = ((TableRow)one_row).getChildCount();
							for (int cellindx = 0; cellindx < cell_count; cellindx++)
							{
								// set tableRows design and cell design
								View cellView = ((TableRow)one_row).getChildAt(cellindx);

								if ((cellView instanceof TextView) || (cellView instanceof FontFitTextView))
								{
									cellView.setBackgroundColor(mContext.getResources().getColor(R.color.holo_blue_light));
								}

								// 残り UI Desing（グレード）
								if (cellView instanceof RelativeLayout)
								{
									// Inside a RelativeLayout cell only the child with the grade
									// id is painted, not the RelativeLayout itself.
									View layoutView = cellView.findViewById(R.id.grade);
									layoutView.setBackgroundColor(mContext.getResources().getColor(R.color.holo_blue_light));
								}
							}
						}
					}
				}
			}
			// The whole row background is set as well, which is the only highlight the second
			// layout receives.
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.holo_blue_light));
		}
		else
		{

			// 現在表示しているデザイン1か2か選択
			if (holder.design1.getVisibility() == View.VISIBLE)
			{
				int row_count = holder.design1.getChildCount();
				if (row_count > 0)
				{
					for (int trindx = 0; trindx < row_count; trindx++)
					{
						View one_row = holder.design1.getChildAt(trindx);
						if (one_row instanceof TableRow)
						{
							int cell_count = ((TableRow)one_row).getChildCount();
							for (int cellindx = 0; cellindx < cell_count; cellindx++)
							{
								// set tableRows design and cell design
								View cellView = ((TableRow)one_row).getChildAt(cellindx);

								if ((cellView instanceof TextView) || (cellView instanceof FontFitTextView))
								{
									// When unchecked, the amount cell gets its own amount colour
									// and every other text cell goes back to white, which clears
									// any blue left on a recycled view.
									if (cellView.getId() != R.id.amount)
									{
										cellView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
									}
									else
									{
										cellView.setBackgroundColor(mContext.getResources().getColor(R.color.amount));
									}

								}

								// 残り UI Desing（グレード）
								if (cellView instanceof RelativeLayout)
								{
									View layoutView = cellView.findViewById(R.id.grade);
									layoutView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
								}
							}
						}
					}
				}
			}
			// Resets the row background to white for the same reason, since a recycled view may
			// still carry the checked blue.
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		}

		return convertView;
	}

	// デザインセル
	/**
	 * デザインの変更.
	 *
	 * @param designSetting            the design setting
	 * @param holder            the holder
	 */
	private void setCellDesign(int designSetting, ViewHolder holder)
	{
		// Only 0 selects the table layout; any other stored value, negative or above 1 included,
		// selects the second layout.
		if (designSetting == 0)
		{
			// デザイン選択
			holder.design1.setVisibility(View.VISIBLE);
			holder.design2.setVisibility(View.GONE);
		}
		else
		{
			// デザイン選択
			holder.design1.setVisibility(View.GONE);
			holder.design2.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the result.
	 *
	 * @param flg the row's a_ryusatsu_flg
	 * @return result
	 */
	private String resultText(String flg)
	{
		// flg must be non-null, since equals is called on it; getView passes only stored values,
		// which are never null. "1" gives 流札, and everything else, such as "" from a null column,
		// gives 落札.
		String result = "";

		// 流札:1 落札
		if (flg.equals("1"))
		{
			result = "流札";
		}
		else
		{
			result = "落札";
		}

		return result;
	}

	/**
	 * 落札か流札か判断（DESIGN２）.
	 *
	 * @param flg
	 *            the row's a_ryusatsu_flg
	 * @return result
	 */
	private int resultColor(String flg)
	{
		// Both colours are looked up from resources on every call.
		int resultColor = 0;

		// Colours follow resultText: "1" gets the ryusatu colour, anything else the rakusatu
		// colour.
		if (flg.equals("1"))
		{
			resultColor = mContext.getResources().getColor(R.color.ryusatu);
		}
		else
		{
			resultColor = mContext.getResources().getColor(R.color.rakusatu);
		}

		return resultColor;
	}

	/**
	 * Checks if is null.
	 *
	 * @param str            the str
	 * @return true, if is null
	 */
	private boolean isNull(String str)
	{
		// Only a real null counts; "" or a blank string is kept and trimmed to "" in createItems.
		boolean ret = false;
		if (str == null)
		{
			ret = true;
		}
		return ret;
	}

	/**
	 * シフトのNameを作成.
	 */
	private void createShiftItem()
	{
		mShiftItem = new HashMap<String, Object>();
		// shift_code[i] is paired with shift_name[i] by index, so both arrays must list the same
		// codes in the same order.
		String code[] = mContext.getResources().getStringArray(R.array.shift_code);
		String name[] = mContext.getResources().getStringArray(R.array.shift_name);
		// If the two arrays differ in length no pairs are added, the table stays empty, and
		// getShiftName returns "" for every code.
		if (code.length == name.length)
		{
			int count = code.length;
			for (int i = 0; i < count; i++)
			{
				// A code listed twice keeps the name from its later position, since HashMap.put
				// replaces the earlier value.
				mShiftItem.put(code[i], name[i]);
			}
		}
	}

	/**
	 * コードをシフトの名前に変換.
	 *
	 * @param codeString
	 *            シフトのコード
	 * @return 名前変換したもの
	 */
	private String getShiftName(String codeString)
	{
		String shiftName = "";
		// A code missing from the table, including the "" stored for a null shift column, gives
		// "", so the shift cells show nothing rather than the code.
		if ((mShiftItem != null) && mShiftItem.containsKey(codeString))
		{

			shiftName = mShiftItem.get(codeString).toString();
		}
		return shiftName;
	}

	/**
	 * 表示用クラス.
	 */
	static class ViewHolder
	{
		/** テーブルがデザイン1識別. */
		TableLayout design1;

		/** テーブルがデザイン2識別. */
		LinearLayout design2;

		/** メーカー名. */
		TextView tvMakerName;

		/** The tv car name. */
		FontFitTextView tvCarName;

		/** タイプ. */
		FontFitTextView tvMake;

		/** 型式年. */
		TextView tvModelYear;

		/** グレード. */
		TextView tvGrade;

		/** 排気量. */
		TextView tvDisplacement;

		/** シフト. */
		TextView tvShift;

		/** ドア数. */
		TextView tvDoorName;

		/** オプション. */
		FontFitTextView tvOption;

		/** 走行距離. */
		TextView tvRunning;

		/** 色. */
		FontFitTextView tvColorW;

		/** 車検. */
		TextView tvAutomobile;

		/** 外ランク. */
		TextView tvRankOutside;

		/** 内ランク. */
		TextView tvRankInside;

		/** 金額. */
		TextView tvAmounts;

		/** 日付. */
		TextView tvDates;

		/** 開催地. */
		FontFitTextView tvVenue;

		/** The iv tokki. */
		ImageView ivTokki;

		/** 流札. */
		TextView tvRyusatsu;

		/** 落札. */
		TextView tvRakusatsu;

		/** The tv maker car. */
		TextView tvMakerCar;

		/** タイプ. */
		TextView tvMake2;

		/** グレード. */
		TextView tvGrade2;

		/** オプション. */
		TextView tvOption2;

		/** The tv running2. */
		TextView tvRunning2;

		/** 外・内ランク. */
		TextView tvRank;

		/** 金額. */
		TextView tvAmounts2;

		/** 単位. */
		TextView tvAmountsUnit;

		/** 日付・開催地. */
		TextView tvDatesVenue;

		/** 落札フラグ(view2). */
		TextView tvResult;

		/** 何も無い場合. */
		TextView tvNodata;

		/** ListView:データ無しLinearLayout. */
		LinearLayout llNodata;

		/** LinearLayoutTextView名. */
		TextView tvItemName;
	}

	/**
	 * finishLoaded is called at the end of every addItems call, after new rows are appended;
	 * building the adapter with a cursor in the constructor does not call it.
	 */
	public interface BookmarkAdapterListener
	{
		/**
		 * 読み込んだ後に読んでくれる.
		 */
		public void finishLoaded();
	}

	/**
	 * Getter.
	 *
	 * @return アイテム.
	 */
	public List<Map<String, Object>> getAllItems()
	{
		// Returns the live list rather than a copy, so removing rows or toggling the checked flag
		// through it changes what getView draws.
		return mItems;
	}

}
