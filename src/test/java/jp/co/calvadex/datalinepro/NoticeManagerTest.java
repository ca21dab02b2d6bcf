/*
 * Checks when NoticeManager fetches notices and how it sets the unread flag, with StubServer
 * answering three notices. queued lists the pending notice requests in Volley's queue; load
 * compares that list before and after loadNotice to tell whether a request went out. Both load and
 * fetch first write a marker notice date and then wait until the answer overwrites it, since the
 * fetch runs asynchronously.
 */
package jp.co.calvadex.datalinepro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.android.volley.Request;

import jp.co.calvadex.datalinepro.notice.NoticeManager;
import jp.co.calvadex.datalinepro.util.DateUtil;
import jp.co.calvadex.datalinepro.util.VolleyHelper;
import stub.StubServer;

/** NoticeManager with the stub's notices (ids 3, 2, 1): when it fetches, and what is unread. */
@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NoticeManager notices = NoticeManager.getInstance();
    private final AppConfig config = AppConfig.getInstance();

    @Before
    public void setUp() {
        StubServer.start();
        config.init(context);
        notices.clearPosts();
    }

    /**
     * An identity-based set, so distinct requests never merge through equals; the cancelAll filter
     * only collects and returns false, so nothing is cancelled.
     */
    private Set<Request<?>> queued() {
        Set<Request<?>> set = Collections.newSetFromMap(new IdentityHashMap<>());
        VolleyHelper.getInstance(context).getRequestQueue().cancelAll(r -> {
            if (r.getUrl().contains("get_recent_posts")) {
                set.add(r);
            }
            return false;
        });
        return set;
    }

    /** Whether loadNotice sent a request; if it did, waits for the answer to be applied. */
    private boolean load() {
        Set<Request<?>> before = queued();
        long date = config.getNoticeDate();
        // The stored date minus one is the marker: an applied answer writes a new date, and if
        // nothing was sent the old date is put back.
        config.setNoticeDate(date - 1);
        notices.loadNotice(context);
        boolean sent = !before.containsAll(queued());
        if (sent) {
            AppTestSupport.waitFor("notices", () -> config.getNoticeDate() != date - 1, 10000);
        } else {
            config.setNoticeDate(date);
        }
        return sent;
    }

    private void fetch() {
        // -1 marks the date as unwritten until the answer has been applied.
        config.setNoticeDate(-1);
        notices.doGetNotice(context);
        AppTestSupport.waitFor("notices", () -> config.getNoticeDate() != -1, 10000);
    }

    @Test
    public void fetchesOnceADayAndAgainOnlyForUnreadNoticesNotInMemory() {
        long today = DateUtil.clearTime(new Date()).getTime();
        config.setNoticeDate(today);
        config.setIsNoticeRead(true);
        // Fetched today and everything read: no request goes out.
        assertFalse(load());

        config.setIsNoticeRead(false); // a restart the same day with notices still unread
        assertTrue(load());
        assertEquals(3, notices.getPosts().size());
        // Still unread, but the posts are now in memory, so no second request.
        assertFalse(load());

        // A date one day (86,400,000 ms) before today counts as not fetched today, and the applied
        // answer stores today's date.
        config.setNoticeDate(today - 24L * 60 * 60 * 1000);
        assertTrue(load());
        assertEquals(today, config.getNoticeDate());
    }

    @Test
    public void theNewestIdMakesNoticesUnreadAndReadOnesAreDropped() {
        // The stored newest id 2 is below the stub's newest 3, so the fetch stores 3 and marks the
        // notices unread.
        config.setNoticeId(2);
        config.setIsNoticeRead(true);
        fetch();
        assertEquals(3, config.getNoticeId());
        assertFalse(config.getIsNoticeRead());
        assertEquals(3, notices.getPosts().size());

        fetch(); // nothing newer, still unread: kept
        assertFalse(config.getIsNoticeRead());
        assertEquals(3, notices.getPosts().size());

        config.setIsNoticeRead(true);
        fetch(); // nothing newer and read: dropped
        assertTrue(config.getIsNoticeRead());
        assertEquals(0, notices.getPosts().size());
    }
}
