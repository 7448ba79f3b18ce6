/*
 * Converts org.json trees into plain Java collections by recursing through toJava. Each JSONObject
 * becomes a HashMap and each JSONArray an ArrayList, at any depth. All other values, such as
 * numbers, strings, booleans and JSONObject.NULL, pass through unchanged.
 */
package com.velmeren.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON to Java collections: objects become maps and arrays become lists, all the way down.
 */
public class AppRTCUtils {

    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    /**
     * Like jsonToMap, as a ConcurrentHashMap for user properties.
     */
    public static ConcurrentHashMap<String, Object> jsonToConcurrentMap(JSONObject json) throws JSONException {
        // The HashMap is built first and then copied. json.get returns JSONObject.NULL rather than
        // Java null, so the ConcurrentHashMap, which rejects null values, accepts every entry.
        return new ConcurrentHashMap<String, Object>(jsonToMap(json));
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                // Arrays keep their element order, and nested objects and arrays inside them are
                // converted too.
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return value;
    }
}
