/*
 * Drives the bookmarks screen through helpers inherited from TopScreenCase, from the drawer
 * through selection, deletion and back up to the top screen. It then checks BookmarkManager
 * directly: which values a row stores and under which columns, that an empty row stores nothing,
 * and how the adapter shows a stored shift code.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.calvadex.datalinepro.bookmark.BookmarkManager;
import jp.co.calvadex.datalinepro.fragment.bookmark.BookmarkAdapter;

/** The bookmarks screen from the drawer and BookmarkManager's rules. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest extends TopScreenCase {

    @Test
    public void listsEditsDeletesAndGoesUp() throws Exception {
        activity = startOnTop(0);
        // Two bookmarks are stored before the screen opens, so the list starts with exactly two
        // rows.
        bookmarkRows(activity, 2);
        drawer(activity, "ブックマーク");
        assertEquals("BookmarkFragment", current(activity));
        ListView lv = bookmarkList(activity);
        assertEquals(2, lv.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.cellDescription_bookmark).isShown());
        View row = lv.getChildAt(0);
        assertTrue(row.findViewById(R.id.design1).isShown());
        // The first row is the one whose car_name is プリウス.
        assertEquals("プリウス", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("car_name"));

        Button bottom = (Button) activity.findViewById(R.id.btn_bookmark_alldelete);
        // Edit mode changes the bottom button from deleting everything to deleting the selection.
        activity.getActionBar().getCustomView().findViewById(R.id.button_edit).performClick();
        assertEquals("削除", bottom.getText().toString());
        bottom.performClick();
        // Deleting with nothing selected only shows this message and removes nothing.
        assertEquals("ブックマークが選択されていません。", shadowOf(latestDialog()).getMessage().toString());
        // The second row's id is remembered so that afterwards only the selected first row can
        // have gone.
        String kept = ((Map<?, ?>) lv.getAdapter().getItem(1)).get("auc_id").toString();
        // Selects the first row for deletion.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        bottom.performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion completes on later main-loop turns, so this waits until one row is left and the
        // label is back to 全て削除.
        AppTestSupport.waitFor("one left", () -> lv.getAdapter().getCount() == 1
                && bottom.getText().toString().equals("全て削除"), 5000);
        assertEquals(kept, ((Map<?, ?>) lv.getAdapter().getItem(0)).get("auc_id"));

        bottom.performClick();
        assertEquals("ブックマークを全て削除します。\nよろしいですか？", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the deletion and the empty view are applied before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, BookmarkManager.getInstance().getBookmarkCount(activity));
        // With no bookmarks the list is hidden and the empty-state layout is shown instead.
        assertFalse(lv.isShown());
        assertTrue(activity.findViewById(R.id.ll_any_bookmark).isShown());

        // Going up returns to the top screen with its earlier title.
        up(activity);
        assertEquals("TopFragment", current(activity));
        assertEquals("トヨタ プリウス", SearchScreens.topTitle(activity));
    }

    @Test
    public void storesTheDisplayedValuesOnceForAnAuction() throws Exception {
        activity = startOnTop(0);
        // The row uses the search result's keys. The stored columns have other names: distance
        // goes to DISTANCENUM, shift to OPTIONS and brand_name to MAKERNM.
        Map<String, Object> row = new HashMap<>();
        row.put("auc_id", "10000001");
        row.put("syear_num", "H27");
        row.put("open_date", "26/12/15");
        row.put("distance", "130");
        row.put("shift", "6");
        row.put("option", "ナビ ETC");
        row.put("brand_name", "トヨタ");
        row.put("car_name", "プリウス");
        BookmarkManager bm = BookmarkManager.getInstance();
        // The lookup goes by auc_id alone, so a neighbouring id stays false.
        assertFalse(bm.isExistAuctionId(activity, "10000001"));
        assertTrue(bm.registBookmark(activity, row));
        assertTrue(bm.isExistAuctionId(activity, "10000001"));
        assertFalse(bm.isExistAuctionId(activity, "10000002"));

        Cursor c = bm.selectAllBookmark(activity);
        assertTrue(c.moveToFirst());
        assertEquals("H27", c.getString(c.getColumnIndex("SYEARNUM")));
        assertEquals("26/12/15", c.getString(c.getColumnIndex("OPENDATE")));
        assertEquals("130", c.getString(c.getColumnIndex("DISTANCENUM")));
        assertEquals("6", c.getString(c.getColumnIndex("OPTIONS")));
        assertEquals("ナビ ETC", c.getString(c.getColumnIndex("OPTIONTEXT")));
        assertEquals("トヨタ", c.getString(c.getColumnIndex("MAKERNM")));
        // A row with no price stores an empty string, not null.
        assertEquals("", c.getString(c.getColumnIndex("PRICENUM")));
        c.close();

        // On the screen the stored shift code shows as its name, the mileage in 千km.
        drawer(activity, "ブックマーク");
        // The design is set before getView, so the row is built with the make2 and running2 views
        // checked below.
        AppConfig.getInstance().setDesign(1);
        ListView lv = bookmarkList(activity);
        View view = lv.getAdapter().getView(0, null, lv);
        // The stored shift code 6 is shown as CVT.
        assertTrue(((TextView) view.findViewById(R.id.make2)).getText().toString().contains("CVT"));
        assertTrue(((TextView) view.findViewById(R.id.running2)).getText().toString().startsWith("130千km"));
    }

    @Test
    public void anEmptyRowStoresNothingAndLeavesTheNextOneStorable() throws Exception {
        activity = startOnTop(0);
        BookmarkManager bm = BookmarkManager.getInstance();
        // An empty map returns false and stores no row.
        assertFalse(bm.registBookmark(activity, new HashMap<String, Object>()));
        Map<String, Object> row = new HashMap<>();
        row.put("auc_id", "10000001");
        // A row with only auc_id can be stored, and the count of 1 shows the empty attempt left
        // nothing behind.
        assertTrue(bm.registBookmark(activity, row));
        assertEquals(1, bm.getBookmarkCount(activity));
    }

    @Test
    public void rowsAddedToAnEmptyAdapterShowTheirShiftName() throws Exception {
        activity = startOnTop(0);
        Map<String, Object> row = new HashMap<>();
        row.put("auc_id", "10000001");
        row.put("shift", "6");
        BookmarkManager.getInstance().registBookmark(activity, row);
        // A fresh adapter, not the screen's, is filled straight from the cursor.
        BookmarkAdapter adapter = new BookmarkAdapter(activity);
        adapter.addItems(BookmarkManager.getInstance().selectAllBookmark(activity));
        View view = adapter.getView(0, null, null);
        assertEquals("CVT", ((TextView) view.findViewById(R.id.shift)).getText().toString());
    }
}
