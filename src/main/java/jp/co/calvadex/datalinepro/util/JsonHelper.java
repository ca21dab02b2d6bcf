/*
 * Converts org.json data to plain collections, one level deep. An array of objects becomes a list
 * of key-to-value maps, and nested arrays or objects stay as JSONArray and JSONObject values.
 */
package jp.co.calvadex.datalinepro.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON を List / Map に変換する (JSON の null は JSONObject.NULL のまま残す)
 */
public class JsonHelper {

    public static List<Map<String, Object>> toList(JSONArray array) throws JSONException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            // Throws JSONException if any element is not an object.
            list.add(toMap(array.getJSONObject(i)));
        }
        return list;
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        // HashMap, so the JSON key order is lost.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }
}
