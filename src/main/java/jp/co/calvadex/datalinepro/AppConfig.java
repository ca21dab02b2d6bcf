/*
 * Keeps app settings in a private preferences file named app_config through one shared instance:
 * the list layout, whether notices are read, the last notice's id and date, and the login strings.
 * init must run with a non-null context before anything is stored; until then every getter returns
 * its default (0, true, -1 or null) and every setter does nothing. All writes go through put,
 * which picks the editor call from the value's boxed type and commits it.
 */
package jp.co.calvadex.datalinepro;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定値 (SharedPreferences) を読み書きする
 */
public class AppConfig {

    private static final String PREF_NAME = "app_config";
    private static final String KEY_DESIGN = "design";
    private static final String KEY_NOTICE_READ = "notice_read";
    private static final String KEY_NOTICE_ID = "notice_id";
    private static final String KEY_NOTICE_DATE = "notice_date";
    private static final String KEY_TICKET = "ticket";
    private static final String KEY_USER = "user";
    private static final String KEY_PASSWORD = "password";

    /**
     * Created eagerly, so getInstance never returns null, but the instance holds no preferences
     * until init runs.
     */
    private static AppConfig mInstance = new AppConfig();

    private SharedPreferences mPref;

    public static AppConfig getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        if (context != null) {
            // A null context leaves any earlier preferences in place, so calling init again is
            // harmless.
            mPref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }

    private String getString(String key) {
        return mPref == null ? null : mPref.getString(key, null);
    }

    /**
     * A null value removes the key, which is how deleteTicket and deleteUser work. Integer, Long
     * and Boolean keep their types; anything else is stored through toString.
     */
    private void put(String key, Object value) {
        if (mPref == null) {
            return;
        }
        SharedPreferences.Editor editor = mPref.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, value.toString());
        }
        // commit writes to storage before returning, on the calling thread.
        editor.commit();
    }

    /** 一覧のレイアウト 0: パターン① 1: パターン② */
    public int getDesign() {
        return mPref == null ? 0 : mPref.getInt(KEY_DESIGN, 0);
    }

    public void setDesign(int design) {
        put(KEY_DESIGN, design);
    }

    public boolean getIsNoticeRead() {
        // Notices count as read until false has been stored, so no unread mark appears on a fresh
        // install.
        return mPref == null || mPref.getBoolean(KEY_NOTICE_READ, true);
    }

    public void setIsNoticeRead(boolean read) {
        put(KEY_NOTICE_READ, read);
    }

    public int getNoticeId() {
        // -1 means no notice id has been stored yet; getNoticeDate uses -1 the same way.
        return mPref == null ? -1 : mPref.getInt(KEY_NOTICE_ID, -1);
    }

    public void setNoticeId(int noticeId) {
        put(KEY_NOTICE_ID, noticeId);
    }

    public long getNoticeDate() {
        return mPref == null ? -1 : mPref.getLong(KEY_NOTICE_DATE, -1);
    }

    public void setNoticeDate(long date) {
        put(KEY_NOTICE_DATE, date);
    }

    public String getTicket() {
        return getString(KEY_TICKET);
    }

    public void setTicket(String ticket) {
        put(KEY_TICKET, ticket);
    }

    public void deleteTicket() {
        put(KEY_TICKET, null);
    }

    public String getUser() {
        return getString(KEY_USER);
    }

    public void setUser(String user) {
        put(KEY_USER, user);
    }

    public void deleteUser() {
        put(KEY_USER, null);
    }

    public String getPassword() {
        return getString(KEY_PASSWORD);
    }

    public void setPassword(String password) {
        put(KEY_PASSWORD, password);
    }
}
