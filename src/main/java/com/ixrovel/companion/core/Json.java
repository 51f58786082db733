/*
 * The JSON the engines read and write: parse turns text into plain Java values (Map, List,
 * String, Long or Double, Boolean, null) and write turns those back into text. Both hand on to
 * the platform's org.json; the small readers str, num and bool take a value out of a parsed map
 * with a fallback, so a missing or odd field never throws.
 */
package com.ixrovel.companion.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON in and out, as plain maps and lists. */
public final class Json {

    private Json() {}

    /**
     * One JSON value; objects keep their key order.
     *
     * @throws IllegalArgumentException when the text is not JSON
     */
    public static Object parse(String text) {
        try {
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A JSON object, as a map. @throws IllegalArgumentException when the text isn't one */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        Object value = parse(text);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        return (Map<String, Object>) value;
    }

    /** Maps, lists, strings, numbers, booleans and null as JSON text. */
    public static String write(Object value) {
        Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof JSONObject || wrapped instanceof JSONArray) {
            return wrapped.toString();
        }
        try {
            // A single value is written as the only item of an array, which is then unwrapped.
            String array = new JSONArray().put(wrapped == null ? JSONObject.NULL : wrapped).toString();
            return array.substring(1, array.length() - 1);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("can't write " + value, e);
        }
    }

    /** The string under key, or "" when it is missing or null; other values as their text. */
    public static String str(Map<?, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** The whole number under key, or fallback when it is missing or not a number. */
    public static long num(Map<?, ?> map, String key, long fallback) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value instanceof String ? Long.parseLong(((String) value).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The flag under key, or fallback when it is missing or not a boolean. */
    public static boolean bool(Map<?, ?> map, String key, boolean fallback) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String ? Boolean.parseBoolean((String) value) : fallback;
    }

    /** org.json's values as plain ones, whole numbers as Long. */
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
