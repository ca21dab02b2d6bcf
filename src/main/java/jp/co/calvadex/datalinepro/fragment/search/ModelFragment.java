/*
 * Shows the model codes for the car id passed in the arguments and lets the user pick one as a
 * search condition. onCreate starts the TAG_TYPE_SELECT loader, onCreateLoader shows a blocking
 * spinner, and onLoadFinished dismisses it and fills the list through ModelAdapter. A tap writes
 * the chosen katashiki value into the modelCd field of mTmpSp by reflection, gives mTmpSp to
 * SearchFragment and pops back to it. The set button gives mTmpSp back without changing it.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.database.AsyncLoader;
import jp.co.calvadex.datalinepro.database.SQLStatement;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class ModelFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from the arguments and sent as the only query argument.
     */
    private String car_id = "";
    private List<SparseArray<Object>> mList;

    private ListView mListView;
    private ModelAdapter mAdapter;
    private Button mButtonSet;
    /**
     * Created in onCreateLoader and dismissed in onLoadFinished. It cannot be cancelled, so the
     * user waits until the load ends.
     */
    private ProgressDialog mSpinnerDialog;

    /**
     * Search conditions received under "sp"; a tap sets modelCd on them before they are handed to
     * SearchFragment.
     */
    private SearchParam mTmpSp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d("aida", "ModelFragment.onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getMainActivity().setDrawerIndicatorEnabled(false);
        /* Argumentsの受け取り */
        if (getArguments() != null) {
            car_id = getArguments().getString("car_id");
            mTmpSp = (SearchParam) getArguments().getSerializable("sp");
            // restartLoader replaces any earlier loader with this id; loading only starts when
            // arguments exist.
            getLoaderManager().restartLoader(SQLStatement.TAG_TYPE_SELECT, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Uses the same layout as MakerModelFragment, which provides the list_view and
        // btn_makermodel_setting ids read below.
        View view = inflater.inflate(R.layout.fragment_maker_model, null);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mButtonSet = (Button) view.findViewById(R.id.btn_makermodel_setting);
        setActionBar();
        setEvent();
        return view;
    }

    /**
     * Left empty, so here the action bar is set only when the view is created.
     */
    @Override
    public void onCurrentFragment() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_select_model:
            /* 車種設定選択画面を閉じる */
            getFragmentManager().popBackStackImmediate("SearchFragment", 0);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionBar() {
        ActionBar actionBar = getMainActivity().getActionBar();
        actionBar.setTitle(R.string.makermodel_actionbar_title);
        actionBar.setDisplayShowTitleEnabled(true); // タイトル表示
        actionBar.setDisplayShowHomeEnabled(true); // ホームアイコン表示
        actionBar.setDisplayHomeAsUpEnabled(true); // 戻るボタン表示
        actionBar.setHomeButtonEnabled(true); // 戻るボタンが有効
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // restartLoader in onCreate calls this method, so getActivity is already available. The
        // dialog is kept in a field so onLoadFinished can dismiss it.
        mSpinnerDialog = new ProgressDialog(getActivity());
        mSpinnerDialog.setTitle("お待ちください");
        mSpinnerDialog.setMessage("検索しています...");
        mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mSpinnerDialog.setCancelable(false);
        mSpinnerDialog.show();

        return new AsyncLoader(getAppContext(), id, "Master.dldb", new String[] { car_id });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Dismissed first so the spinner goes away before the list is built.
        mSpinnerDialog.dismiss();
        // ModelAdapter copies the rows and closes the cursor in its constructor, so the close
        // below acts on a cursor that is already closed.
        mAdapter = new ModelAdapter(getAppContext(), cursor);
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        cursor.close();
        LogUtil.d("aida", "ModelFragment.onLoadFinished");

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void setEvent() {
        /* 設定ボタン（戻るボタン動作追加） */
        mButtonSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* 車種設定選択画面を閉じる */
                Fragment fragment = getFragmentManager().findFragmentByTag("SearchFragment");
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).setTmpSearchParam(mTmpSp);
                }
                getFragmentManager().popBackStackImmediate("SearchFragment", 0);
            }
        });

        /* 型式をタップした時のイベント */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > -1) {
                    Object object = mListView.getItemAtPosition(position);
                    if (object instanceof HashMap<?, ?>) {
                        // The fixed first row from ModelAdapter also carries this key, so picking
                        // it stores that label as modelCd.
                        if (((Map<?, ?>) object).containsKey(ModelAdapter.COLUMN_MAKERMODEL_NAME)) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> map = (HashMap<String, Object>) object;
                            String type_cd = (String) map.get(ModelAdapter.COLUMN_MAKERMODEL_NAME);
                            setValue("modelCd", type_cd);
                            FragmentManager fm = getFragmentManager();
                            int count = fm.getBackStackEntryCount();
                            String tag = "";
                            /* SearchFragmentはどのBackStackにあるか判定 */
                            for (int i = 0; i < count; i++) {
                                tag = fm.getBackStackEntryAt(i).getName();
                                if(tag.equals("SearchFragment")){
                                    break;
                                }
                            }
                            if (!tag.equals("")) {
                                /* SearchFragmentにパラメータを渡す */
                                Fragment fragment = getFragmentManager().findFragmentByTag(tag);
                                if (fragment instanceof SearchFragment) {
                                    ((SearchFragment) fragment).setTmpSearchParam(mTmpSp);
                                }
                            }
                            /* 車種設定選択画面を閉じる */
                            fm.popBackStackImmediate("SearchFragment", 0);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets a field of mTmpSp by name through reflection. Only fields declared on its runtime class
     * are found, and any lookup, type or access failure is printed and leaves mTmpSp unchanged.
     */
    private void setValue(String fieldName, Object value) {
        try {
            Field field = mTmpSp.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(mTmpSp, value);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
