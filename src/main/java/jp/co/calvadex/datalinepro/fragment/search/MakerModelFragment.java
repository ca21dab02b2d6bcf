/*
 * Shows a list loaded from Master.dldb for the car and grade ids passed in the arguments, and lets
 * the user pick one entry. onCreate starts the loader, and onLoadFinished hands the cursor to a
 * MakerModelAdapter on the list. A tap writes the chosen type_nm into the search conditions mTmpSp
 * by reflection, then either opens GradeNameFragment or pops back to the SearchFragment back stack
 * entry. The set button and the menu item give mTmpSp to SearchFragment before popping back to it.
 */
package jp.co.calvadex.datalinepro.fragment.search;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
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

public class MakerModelFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Read from the arguments in onCreate and sent as the two query arguments in onCreateLoader;
     * they keep their empty defaults only when the fragment has no arguments at all.
     */
    private String car_id = "";
    private String grade_id = "";
    private List<SparseArray<Object>> mList;

    private ListView mListView;
    private MakerModelAdapter mAdapter;
    private Button mButtonSet;

    /**
     * Search conditions received under "sp". The item tap edits them in place, and the set button
     * passes them to SearchFragment. The field stays null when there are no arguments.
     */
    private SearchParam mTmpSp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d("aida", "MakerModelFragment.onCreate");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getMainActivity().setDrawerIndicatorEnabled(false);
        /* Argumentsの受け取り */
        if (getArguments() != null) {
            car_id = getArguments().getString("car_id");
            grade_id = getArguments().getString("grade_id");
            mTmpSp = (SearchParam) getArguments().getSerializable("sp");
            // restartLoader replaces any earlier loader with this id, so a recreated fragment
            // queries again rather than reusing old results; loading only starts when arguments
            // exist.
            getLoaderManager().restartLoader(SQLStatement.TAG_MAKERMODEL, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maker_model, null);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mButtonSet = (Button) view.findViewById(R.id.btn_makermodel_setting);
        // The action bar is set here and again in onCurrentFragment, so the title and up button
        // come back whenever that hook runs.
        setActionBar();
        setEvent();
        return view;
    }

    @Override
    public void onCurrentFragment() {
        setActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes every item the activity or other screens put in the shared options
        // menu, so this screen shows none.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_select_model:
            /* 車種設定選択画面を閉じる */
            Fragment fragment = getFragmentManager().findFragmentByTag("SearchFragment");
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).setTmpSearchParam(mTmpSp);
            }
            // Flag 0 pops every entry above the one named SearchFragment and keeps that entry
            // itself.
            getFragmentManager().popBackStackImmediate("SearchFragment", 0);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setActionBar() {
        ActionBar actionBar = getMainActivity().getActionBar();
        actionBar.show();
        actionBar.setTitle(R.string.makermodel_actionbar_title);
        actionBar.setDisplayShowTitleEnabled(true); // タイトル表示
        actionBar.setDisplayShowHomeEnabled(true); // ホームアイコン表示
        actionBar.setDisplayHomeAsUpEnabled(true); // 戻るボタン表示
        actionBar.setHomeButtonEnabled(true); // 戻るボタンが有効
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id given to restartLoader, TAG_MAKERMODEL, reaches AsyncLoader here together with
        // the database name and both ids as query arguments, in the order car_id then grade_id.
        return new AsyncLoader(getAppContext(), id, "Master.dldb", new String[] {
                car_id, grade_id });
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each load builds a new adapter that replaces the old one. The cursor is closed right
        // after this, so the adapter must take what it needs from the cursor in its constructor.
        mAdapter = new MakerModelAdapter(getAppContext(), cursor);
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
        }
        cursor.close();
        LogUtil.d("aida", "MakerModelFragment.onLoadFinished");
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

        /* 車名をタップした時のイベント */
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows that are maps holding type_nm are acted on; any other tap does
                // nothing.
                if (position > -1) {
                    Object object = mListView.getItemAtPosition(position);
                    if (object instanceof HashMap<?, ?>) {
                        if (((Map<?, ?>) object).containsKey("type_nm")) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Object> map = (HashMap<String, Object>) object;
                            String type_nm = (String) map.get("type_nm");
                            // Stores the tapped name in the makerModelCd field of mTmpSp.
                            setValue("makerModelCd", type_nm);
                            FragmentManager fm = getFragmentManager();
                            Fragment curFragment = fm.findFragmentById(R.id.fragment_container);
                            // Reads the entry just below the top of the back stack. For example,
                            // with 3 entries it reads index 1. Its name decides the next step.
                            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm
                                    .getBackStackEntryCount() - 2);
                            LogUtil.d("aida", "BackStackEntry=" + entry.getName());
                            // GradeNameFragment opens only when that entry is CarsFragment and the
                            // container does not already show GradeNameFragment. Every other case
                            // pops straight back to SearchFragment without calling
                            // setTmpSearchParam.
                            if (!(curFragment instanceof GradeNameFragment)
                                    && entry.getName().equals("CarsFragment")) {
                                GradeNameFragment fragment = new GradeNameFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("sp", mTmpSp);
                                fragment.setArguments(bundle);
                                doTransitFragment(fragment);

                            } else {
                                /* 車種設定選択画面を閉じる */
                                fm.popBackStackImmediate("SearchFragment", 0);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Sets a field of mTmpSp by name through reflection. getDeclaredField finds only fields
     * declared on the runtime class itself, not inherited ones. A missing name, a value of the
     * wrong type or an access error is printed, and mTmpSp is left unchanged.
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
