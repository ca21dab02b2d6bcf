/*
 * Fetches recent notice posts as JSON, keeps them in memory, and keeps in AppConfig the highest
 * post id seen, a read flag and the day of the last successful fetch. loadNotice decides when to
 * fetch: when no fetch day is stored, when the stored day is at least 24 hours behind today, or
 * when nothing is cached and the notice is unread. A reply with a higher id marks the notice
 * unread; otherwise an already-read notice has its cached posts cleared. getPosts hands out the
 * live list, which each successful reply replaces.
 */
package jp.co.calvadex.datalinepro.notice;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.util.DateUtil;
import jp.co.calvadex.datalinepro.util.JsonHelper;
import jp.co.calvadex.datalinepro.util.LogUtil;
import jp.co.calvadex.datalinepro.util.VolleyHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeManager {
    /**
     * Created when the class loads; getInstance has no null check.
     */
    private static NoticeManager mInstance = new NoticeManager();
    private static final String NOTICE_URL = "http://info.service.example/dlpro/?json=get_recent_posts";
    /**
     * Replaced by a new list on each parsed reply; clearPosts empties the current list in place,
     * so callers holding it see it empty.
     */
    private List<Map<String, Object>> mList = new ArrayList<>();

    private NoticeManager() {

    }

    public static NoticeManager getInstance() {
        return mInstance;
    }

    /**
     * A null body makes Volley send a GET. The error listener does nothing, so a failed fetch
     * changes no state.
     */
    public void doGetNotice(final Context context) {
        JsonObjectRequest req = new JsonObjectRequest(
                NOTICE_URL,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("posts");
                            mList = JsonHelper.toList(jsonArray);

                            // notice_id (各投稿の "id" のうち最大のものを採用)
                            String noticeIdStr = "-1";
                            // For each post, the key scan stops at "id", and the running maximum
                            // starts at -1. For ids 12, 15 and 9 the result is 15; with no ids it
                            // stays -1. A null value or a non-integer id throws and is caught
                            // below, which also skips saveLoadedDate, so the next loadNotice tries
                            // again.
                            for (Map<String, Object> map : mList) {
                                Iterator<String> iterator = map.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    String value = map.get(key).toString();
                                    LogUtil.d("aida", key + " " + value);
                                    if (key.equals("id") && value != null) {
                                        noticeIdStr = String.valueOf(Math.max(Integer.parseInt(value), Integer.parseInt(noticeIdStr)));
                                        break;
                                    }
                                }
                            }
                            int newNoticeId = Integer.parseInt(noticeIdStr);

                            // Notice 最新データと現在のデータの比較
                            AppConfig.getInstance().init(context);
                            int savedNoticeId = AppConfig.getInstance().getNoticeId();
                            // Strictly greater: an equal id leaves the read flag as it is.
                            if (savedNoticeId < newNoticeId) {
                                // キャッシュの ID よりも新しければ
                                LogUtil.d("aida", String.format("savedNoticeId=%d, newNoticeId=%d", savedNoticeId, newNoticeId));
                                AppConfig.getInstance().setNoticeId(newNoticeId);

                                // 未読扱いに
                                AppConfig.getInstance().setIsNoticeRead(false);
                            } else {
                                // キャッシュの ID 以上 かつ 既読扱い
                                boolean isRead = AppConfig.getInstance().getIsNoticeRead();
                                // Once read, the list is emptied; because the read flag is true,
                                // loadNotice then waits for the next day instead of fetching
                                // again.
                                if (isRead) {
                                    // データをクリア
                                    clearPosts();
                                }
                            }

                            // 取得した日時を保存
                            saveLoadedDate(context);

                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        LogUtil.d("minami", "notice list=" + mList);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );

        // Add the request to the RequestQueue.
        VolleyHelper.getInstance(context).getRequestQueue().add(req);
    }

    public List<Map<String, Object>> getPosts() {
        return mList;
    }

    public void clearPosts() {
        mList.clear();
    }

    public void loadNotice(Context context) {
        if (checkTimeOneDay(context) || (mList.isEmpty() && !AppConfig.getInstance().getIsNoticeRead())) {
            doGetNotice(context);
        }
    }

    // 本日の日付 (時刻なし) を取得日時として保存
    private void saveLoadedDate(Context context) {
        // Today's date with the time cleared is stored, so checkTimeOneDay compares two midnights.
        Date date = DateUtil.clearTime(new Date());

        long nowTime = date.getTime();
        AppConfig.getInstance().init(context);
        AppConfig.getInstance().setNoticeDate(nowTime);
    }

    // 記憶されている日時からの経過時間を調べて、1日以上経っているかどうかを判定する
    private boolean checkTimeOneDay(Context context) {
        boolean result = true;

        AppConfig.getInstance().init(context);

        long updateDataTime = AppConfig.getInstance().getNoticeDate();
        // -1 means no fetch day is stored, so result stays true and a fetch happens.
        if (updateDataTime != -1) {
            Date today = DateUtil.clearTime(new Date());

            // Milliseconds are divided down to whole hours. With a fetch stored at midnight
            // Monday, any time on Monday gives 0 and skips the fetch; on Tuesday it gives 24, so a
            // fetch runs.
            int diffHour = (int) ((today.getTime() - updateDataTime) / (1000 * 60 * 60));
            LogUtil.d("aida", "diff hour=" + diffHour);
            if (diffHour < 24) {
                result = false;
            }
        }

        return result;
    }
}
