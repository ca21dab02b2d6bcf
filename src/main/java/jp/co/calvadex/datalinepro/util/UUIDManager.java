/*
 * Singleton that returns one random UUID string. The UUID is created on the first request and
 * stored in private SharedPreferences, so later calls and later launches return the same value
 * until the app data is cleared.
 */
package jp.co.calvadex.datalinepro.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDManager {
    // shared
    private static final String UUID_PREF_NAME = "uuid_pref";
    private static final String KEY_UUID = "uuid_key";

    // singleton
    private static UUIDManager mInstance = new UUIDManager();

    private UUIDManager() {
    }

    public static UUIDManager getInstance() {
        return mInstance;
    }

    /**
     * UUIDが取得されていない場合は新しく作成し、以降は作成済みのUUIDを返すようになる
     *
     * @param context アプリケーションのコンテキスト
     * @return 取得したUUID
     */
    public String getUUID(Context context) {

        SharedPreferences pref = context.getSharedPreferences(UUID_PREF_NAME, Context.MODE_PRIVATE);
        String uuidText = pref.getString(KEY_UUID, null);

        // A new UUID is generated only when none is stored yet.
        if (uuidText == null) {
            uuidText = UUID.randomUUID().toString();

            // commit writes before returning, so the value persists even if the process ends right
            // after.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_UUID, uuidText);

            // 保存
            editor.commit();
        }

        return uuidText;
    }
}
