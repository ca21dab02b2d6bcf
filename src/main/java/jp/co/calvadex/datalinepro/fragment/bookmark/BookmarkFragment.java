/*
 * Shows the stored bookmarks in a list built from a BookmarkAdapter over a cursor from
 * BookmarkManager, and switches between the list and an empty-state layout based on the adapter's
 * count. The edit button in a custom action bar view starts an action mode. While it is active,
 * tapping a row toggles a "checked" flag in that row's map, the mode title shows how many rows are
 * checked, and the bottom button deletes the checked bookmarks by "auc_id" after a confirmation.
 * Outside edit mode the same button clears every bookmark after confirmation. Ending the action
 * mode unchecks the rows, drops the row click listener and restores the button. finishLoaded
 * reattaches the adapter on the UI thread, ends any action mode and refreshes which view is
 * visible.
 */
package jp.co.calvadex.datalinepro.fragment.bookmark;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.bookmark.BookmarkManager;
import jp.co.calvadex.datalinepro.fragment.BaseFragment;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class BookmarkFragment extends BaseFragment implements BookmarkAdapter.BookmarkAdapterListener {

    private ListView mListView;
    private Button mButtonAllDelete;
    /**
     * Recreated on every setEditMode call and used only to start the action mode.
     */
    private ActionMode.Callback mMultipleChoiceActionCallback;
    /**
     * Non-null only while edit mode is active. It is cleared in onDestroyActionMode and
     * onDestroyView, and setEditMode checks it to avoid starting a second action mode.
     */
    private ActionMode mCurrentActionMode;
    private BookmarkAdapter mAdapter;
    /**
     * Description table that is visible only while the design value is 0; onCurrentFragment
     * toggles it.
     */
    private TableLayout table;

    private int mCurrentDesign;
    /**
     * Empty-state layout shown in place of the list when the adapter has no rows.
     */
    private LinearLayout mLLAnyBookmark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);//オプションメニュー有効化
        getMainActivity().setDrawerIndicatorEnabled(false);
        // Initialized here so that the getDesign calls in onCreateView and onCurrentFragment read
        // a prepared config.
        AppConfig.getInstance().init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_bookmark, null);
        mListView = (ListView) view.findViewById(R.id.listview);
        mButtonAllDelete = (Button) view.findViewById(R.id.btn_bookmark_alldelete);
        // Wires the bottom button to the delete-all behaviour before any edit mode exists.
        setEvent();

        table = (TableLayout) view.findViewById(R.id.cellDescription_bookmark);
        setActionBar();
        mCurrentDesign = AppConfig.getInstance().getDesign();

        BookmarkManager manager = BookmarkManager.getInstance();
        Cursor cursor = manager.selectAllBookmark(getAppContext());

        mAdapter = new BookmarkAdapter(mActivity, cursor);

        mAdapter.setListener(this);
        mListView.setAdapter(mAdapter);

        mLLAnyBookmark = (LinearLayout) view.findViewById(R.id.ll_any_bookmark);
        // Only the empty case is handled here. The switch back to the list when rows exist happens
        // in finishLoaded.
        if (mAdapter.getCount() == 0) {
            mListView.setVisibility(View.GONE);
            mLLAnyBookmark.setVisibility(View.VISIBLE);
        }

        return view;
    }


    @Override
    public void onCurrentFragment() {

        setActionBar();
        mCurrentDesign = AppConfig.getInstance().getDesign();
        // isShown is also false when an ancestor is hidden, so in that case the table is set
        // VISIBLE even if its own visibility already is.
        if (mCurrentDesign != 0 && table.isShown()) {
            //デザインが0以外の時にテーブルレイアウトが表示されていれば、隠す
            table.setVisibility(View.GONE);
        } else if (mCurrentDesign == 0 && !table.isShown()) {
            //デザインが0の時にテーブルが表示されていなければ、表示
            table.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Finishing the mode runs onDestroyActionMode, which touches mListView and mAdapter, so it
        // must happen before the view is torn down.
        if(mCurrentActionMode != null) {
            mCurrentActionMode.finish();
            mCurrentActionMode = null;
        }
        // Detaches this fragment so the adapter no longer calls back into it once the view is
        // gone.
        if (mAdapter != null) {
            mAdapter.setListener(null);
        }
        super.onDestroyView();

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any option items added by others, so this screen's action bar shows only the
        // custom view.
        menu.clear();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs from both onCreateView and onCurrentFragment, so the custom view and its edit listener
     * are reinstalled each time the fragment becomes current.
     */
    private void setActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.show();
        actionBar.setTitle("");
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.bookmark_actionbar_customview);
        Button buttonEdit = (Button) actionBar.getCustomView().findViewById(R.id.button_edit);
        buttonEdit.setText("編集");
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode();
            }
        });

    }

    /**
     * Restores the delete-all text and listener. It is called at creation and again from
     * onDestroyActionMode, because setEditMode replaces both.
     */
    private void setButtonAllDelete() {
        mButtonAllDelete.setText("全て削除");
        mButtonAllDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackEvent.trackEvent("BOOKMARK_REMOVEALL");
                doBookmarkAllClear();
            }
        });
    }

    private void setEvent() {
        setButtonAllDelete();
    }

    private void doBookmarkAllClear() {
        // The count comes from storage rather than the adapter. With 0 the user gets a notice with
        // only a close button; with 3 the user gets an OK/cancel confirmation.
        int count = BookmarkManager.getInstance().getBookmarkCount(mActivity);
        String confirm = getMainActivity().getResources().getString(R.string.confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        if(count > 0) {
            builder.setTitle(confirm)
                    .setMessage("ブックマークを全て削除します。\nよろしいですか？")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BookmarkManager manager = BookmarkManager.getInstance();
                            // Storage is cleared first, then the adapter's items are cleared and
                            // the empty state is shown directly, without waiting for finishLoaded.
                            manager.deleteAllBookmark(mActivity);
                            mAdapter.deleteAllItem();
                            mAdapter.notifyDataSetChanged();
                            mListView.setVisibility(View.GONE);
                            mLLAnyBookmark.setVisibility(View.VISIBLE);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            builder.setTitle(confirm)
                    .setMessage("ブックマークはありません")
                    .setPositiveButton(R.string.close, null)
                    .show();
        }
    }

    /**
     * Finds the action mode close button by resource name: first the framework id, then an id in
     * this app's package. It hides the first child (cast to ImageView) and labels the second
     * child, or appends a new TextView when there is no second child. If no button is found,
     * nothing changes.
     */
    private void changeActionModeDoneButton() {
        int buttonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View v = getActivity().findViewById(buttonId);

        if (v == null) {
            // ActionBarSherlock
            buttonId = getResources().getIdentifier("abs__action_mode_close_button", "id", getActivity().getPackageName());
            v = getActivity().findViewById(buttonId);
        }

        if (v != null) {
            LinearLayout linearLayout = (LinearLayout) v;
            if (linearLayout.getChildAt(0) != null) {
                // アイコンを非表示
                ImageView imageView = (ImageView) linearLayout.getChildAt(0);
                imageView.setVisibility(View.GONE);
            }
            if (linearLayout.getChildCount() > 1 && linearLayout.getChildAt(1) != null) {
                // Cancel文字を表示
                TextView textView = (TextView) linearLayout.getChildAt(1);
                textView.setText("キャンセル");
                textView.setTextColor(getResources().getColor(R.color.white));
            } else {
                TextView textView = new TextView(getMainActivity());
                textView.setText("キャンセル");
                textView.setTextColor(getResources().getColor(R.color.white));
                linearLayout.addView(textView);
            }
        }
    }

    private void setEditMode() {
        LogUtil.d("dev", "setEditMode");
        mMultipleChoiceActionCallback = new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the mode's menu was not updated.
                return false;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                LogUtil.d("dev", "onCreateActionMode");
                // The mode has no menu items. Its title starts at the checked count, normally 0
                // because the previous mode unchecked every row.
                menu.clear();
                mode.setTitle(String.valueOf(countSelectedBookmark()));
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                LogUtil.d("dev", "onDestroyActionMode");
                mCurrentActionMode = null;
                if (mAdapter != null) {
                    allChecked(mAdapter.getAllItems(), false);
                }
                // Removing the row listener means taps outside edit mode no longer toggle the
                // checked flags.
                mListView.setOnItemClickListener(null);
                mAdapter.notifyDataSetChanged();
                setButtonAllDelete();
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                LogUtil.d("dev", "onActionItemClicked " + item.getTitle().toString());
                item.getItemId();
                return false;
            }
        };

        // Starts a mode only if none is active. If startActionMode returns null, none of the
        // edit-mode wiring below is applied.
        if (mCurrentActionMode == null) {
            mCurrentActionMode = getMainActivity().startActionMode(mMultipleChoiceActionCallback);
        }

        if (mCurrentActionMode != null) {

            changeActionModeDoneButton();

            String confirm = getMainActivity().getResources().getString(R.string.confirm);
            mButtonAllDelete.setText("削除");
            mButtonAllDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When no row is checked, a notice is shown instead of the delete
                    // confirmation.
                    if (isBookmarkSelected(mAdapter.getAllItems())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                        builder.setTitle(confirm)
                            .setMessage("選択したブックマークを削除します。\nよろしいですか？")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TrackEvent.trackEvent("BOOKMARK_REMOVEONE");
                                    // deleteBookmark removes the checked rows from storage and
                                    // refills the adapter from a fresh query. The old maps, with
                                    // their flags, are removed from the list first.
                                    deleteBookmark(mAdapter.getAllItems());
                                    mAdapter.notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                        builder.setTitle(confirm)
                            .setMessage("ブックマークが選択されていません。")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    }
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    LogUtil.d("dev", "onItemClick : " + String.valueOf(position));
                    // Only HashMap items are toggled. A map without the "checked" key becomes
                    // true, true becomes false, and false becomes true.
                    if (position > -1) {
                        Object item = mListView.getItemAtPosition(position);
                        if (item instanceof HashMap) {
                            Map<String, Object> map = (Map<String, Object>) item;
                            boolean bChecked = map.containsKey("checked") ? !((Boolean) map.get("checked")).booleanValue() : true;
                            map.put("checked", bChecked);

                            // The title shows the recount over all rows; for example, two checked
                            // rows give "2".
                            mCurrentActionMode.setTitle(String.valueOf(countSelectedBookmark()));
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns at the first checked row. Rows without the key count as unchecked, and an empty list
     * gives false.
     */
    private boolean isBookmarkSelected(List<Map<String, Object>> list) {
        ListIterator<Map<String, Object>> itr = list.listIterator();
        while (itr.hasNext()) {
            Map<String, Object> map = itr.next();
            if (map.containsKey("checked") && (Boolean) map.get("checked")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the rows of the adapter whose "checked" value is present and true.
     */
    private int countSelectedBookmark() {
        int count = 0;
        List<Map<String, Object>> list = mAdapter.getAllItems();
        ListIterator<Map<String, Object>> itr = list.listIterator();
        while (itr.hasNext()) {
            Map<String, Object> map = itr.next();
            if (map.containsKey("checked") && (Boolean) map.get("checked")) {
                count += 1;
            }
        }
        return count;
    }

    private void deleteBookmark(List<Map<String, Object>> list) {
        BookmarkManager manager = BookmarkManager.getInstance();
        ListIterator<Map<String, Object>> itr = list.listIterator();
        while (itr.hasNext()) {
            Map<String, Object> map = itr.next();
            // A checked row without "auc_id" is skipped and stays in storage. car_name is read
            // only for the log line.
            if (map.containsKey("checked") && (Boolean) map.get("checked")) {
                if (map.containsKey("auc_id")) {
                    String carNm = map.get("car_name").toString();
                    LogUtil.d("dev", "carNm:" + carNm);
                    String aucId = map.get("auc_id").toString();
                    manager.deleteBookmarkByAuctionId(mActivity, aucId);
                    LogUtil.d("dev", "auc_id:" + aucId);
                }
            }
        }
        // The adapter's list is cleared and refilled from a new cursor after the loop, so the
        // iteration above never sees it change. The caller calls notifyDataSetChanged.
        mAdapter.getAllItems().clear();
        mAdapter.addItems(manager.selectAllBookmark(getAppContext()));
    }

    private void allChecked(List<Map<String, Object>> list, boolean checked) {
        ListIterator<Map<String, Object>> itr = list.listIterator();
        while (itr.hasNext()) {
            Map<String, Object> map = itr.next();
            // Only rows currently true are written, so passing false clears every flag that was
            // set. Rows that never had the key stay without it.
            if (map.containsKey("checked") && (Boolean) map.get("checked")) {
                map.put("checked", checked);
            }
        }
    }


    @Override
    public void finishLoaded() {
        LogUtil.d("dev", "BookmarkFragment.finishLoaded");

        // The body touches views, so it is posted to the UI thread; runOnUiThread runs it at once
        // if already on that thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mAdapter != null) {
                    LogUtil.d("dev", "count=" + String.valueOf(mAdapter.getCount()));
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    if(mCurrentActionMode != null) {
                        // Finishing the mode runs onDestroyActionMode, which unchecks the rows and
                        // restores the delete-all button for the reloaded data.
                        mCurrentActionMode.finish();
                    }

                    // Unlike onCreateView, both directions are set here, so the list reappears
                    // when rows come back after being empty.
                    if (mAdapter.getCount() == 0) {
                        mListView.setVisibility(View.GONE);
                        mLLAnyBookmark.setVisibility(View.VISIBLE);
                    } else {
                        mListView.setVisibility(View.VISIBLE);
                        mLLAnyBookmark.setVisibility(View.GONE);
                    }
                }

            }
        });
    }
}
