/*
 * Turns a cursor of grade rows into a list of maps holding car code, grade code, grade name and a
 * checked flag, and draws each as a row highlighted when checked. Rows with an empty grade name
 * are dropped, and a "指定無し" (not specified) row with grade code "-1" is put first when the
 * SearchParam's carCd is set. The SearchParam and the listener come from the GradeNameFragment
 * shown in the main activity's fragment container when the adapter is built.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;

/**
 * グレード画面のデータと表示用アダプター。<br>
 */
public class GradeNameAdapter extends BaseAdapter {
    private MainActivity mMainActivity;
    private GradeNameFragment mGradeNameFragment;
    /**
     * Read only for its carCd field, which decides whether the "-1" row is added.
     */
    private SearchParam mTmpSp;
    /** 本アダプターについてのリスナー */
    GradeNameAdapterListener mGradeNameAdapterListener = null;
    /** グレード情報 */
    private List<Map<String, Object>> mItems;
    private LayoutInflater mInflater;
    private Context mContext;
    private Cursor mCursor;
    /** グレード情報のカラムネーム */
    public static final String COLUMN_CAR_CD = "car_cd";
    public static final String COLUMN_GRADE_CD = "grade_cd";
    public static final String COLUMN_GRADE_NAME = "grade_nm";
    public static final String KEY_CHECKED = "checked";
    /**
     * コンストラクタ。<br>
     * 引数のカーソルから画面表示用のデータを作成します。
     *
     * @param context
     * @param cursor グレード情報
     */
    public GradeNameAdapter(Context context, Cursor cursor) {
        this.mContext = context;

        // When the context is not MainActivity or the container holds another fragment, mTmpSp and
        // the listener stay null.
        if(mContext instanceof MainActivity) {
            this.mMainActivity = (MainActivity) mContext;
            Fragment fragment = mMainActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof GradeNameFragment) {
                this.mGradeNameFragment = (GradeNameFragment) fragment;
                this.mTmpSp = this.mGradeNameFragment.getTmpSearchParam();
                this.mGradeNameAdapterListener = this.mGradeNameFragment;
            }
        }

        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCursor = cursor;
        // Items are built on a separate thread. mItems is null until createItems assigns it, so
        // getCount and getView must not run before then. finishLoaded is called on that thread,
        // on the GradeNameFragment found above, which is set as the listener before it starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // grade情報作成
                createItems();
            }
        }).start();
    }
    /**
     * 親クラスのリスナーを設定します。
     *
     * @param listener
     */
    public void setListener(GradeNameAdapterListener listener) {
        // Replaces the listener taken from the fragment in the constructor; createItems reads this
        // field only once all items are built.
        mGradeNameAdapterListener = listener;
    }

    /**
     * グレードの一覧データを作成します。
     */
    private void createItems() {
        mItems = new ArrayList<Map<String, Object>>();
        if (mCursor != null && mCursor.moveToFirst()) {
            try {
                do {
                    Map<String, Object> map = new HashMap<String, Object>();
                    // A continue inside do-while jumps to the while condition, so moveToNext still
                    // advances and rows whose grade_nm is null or "" are skipped.
                    if(mCursor.getString(mCursor.getColumnIndex(COLUMN_GRADE_NAME))==null
                            || mCursor.getString(mCursor.getColumnIndex(COLUMN_GRADE_NAME)).equals(""))
                        continue;

                    map.put(COLUMN_CAR_CD, mCursor.getString(mCursor.getColumnIndex(COLUMN_CAR_CD)));
                    map.put(COLUMN_GRADE_CD, mCursor.getString(mCursor
                            .getColumnIndex(COLUMN_GRADE_CD)));
                    map.put(COLUMN_GRADE_NAME, mCursor.getString(mCursor
                            .getColumnIndex(COLUMN_GRADE_NAME)));

                    map.put(KEY_CHECKED, false);

                    mItems.add(map);
                } while (mCursor.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mCursor.close();
            }
        }
        // －１「指定無し」を追加。
        Map<String, Object> map = new HashMap<String, Object>();
        Field field = null;
        try {
            field = mTmpSp.getClass().getDeclaredField("carCd");
            field.setAccessible(true);
            Object carCd = field.get(mTmpSp);
            // With carCd "34" a row {car_cd "34", grade_cd "-1", grade_nm "指定無し", checked false}
            // is inserted at index 0, shifting every cursor row down by one; a null or empty carCd
            // adds nothing.
            if (carCd != null && carCd.toString().length() > 0) {
                map.put(COLUMN_CAR_CD, carCd.toString());
                map.put(COLUMN_GRADE_CD, "-1");
                map.put(COLUMN_GRADE_NAME, "指定無し");
                map.put(KEY_CHECKED, false);
                mItems.add(0, map);
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (mGradeNameAdapterListener != null) {
            mGradeNameAdapterListener.finishLoaded();
        }
    }

    /* (非 Javadoc)
     * リスト数の取得。
     */
    @Override
    public int getCount() {
        return mItems.size();
    }
    /* (非 Javadoc)
     * 表示位置に対応するアイテムを取得。
     */
    @Override
    public Object getItem(int position) {
        // Past the end it returns null instead of throwing.
        return position < mItems.size() ? mItems.get(position) : null;
    }
    /* (非 Javadoc)
     * 表示位置に対してIDを返します。
     */
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
    /* (非 Javadoc)
     * グレード選択のViewを設定し、返します。
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.grades_row, null);
            // Viewホルダー作成
            holder = new ViewHolder();
            holder.llSection = (LinearLayout) convertView
                    .findViewById(R.id.ll_section);
            holder.tvSection = (TextView) convertView
                    .findViewById(R.id.section_title);
            holder.tvMargin = (TextView) convertView
                    .findViewById(R.id.section_margin);
            // The section header, title and margin are hidden once when the row is inflated;
            // recycled rows keep them hidden because no other code shows them.
            holder.llSection.setVisibility(View.GONE);
            holder.tvSection.setVisibility(View.GONE);
            holder.tvMargin.setVisibility(View.GONE);
            holder.llGrades = (LinearLayout) convertView
                    .findViewById(R.id.ll_grades);
            holder.tvGradeName = (TextView) convertView
                    .findViewById(R.id.gradename_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> map = mItems.get(position);
        holder.tvGradeName.setText(map.get(COLUMN_GRADE_NAME).toString());

        // Both branches set the background because a recycled row keeps the colour of the item it
        // last showed.
        if (map.containsKey(KEY_CHECKED)
                && (Boolean)map.get(KEY_CHECKED) == true) {
            convertView.setBackgroundColor(mContext.getResources().getColor(android.R.color.holo_blue_light));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        return convertView;
    }
    /**
     * このアダプタクラスで利用するViewのクラス。
     *
     */
    static class ViewHolder {
        LinearLayout llSection;
        TextView tvSection;
        TextView tvMargin;
        LinearLayout llGrades;
        TextView tvGradeName;
    }
    //////////////////////// INTERFACE /////////////////////////////////
    /**
     * このクラスのリスナーインターフェイス。
     */
    public interface GradeNameAdapterListener {
        /**
         * 本クラスのロードが終了したときに呼び出されます。<br>
         * 親クラスでこれを実装すると、ロード完了時のイベントを受け取ることが可能です。
         */
        public void finishLoaded();
    }
}
