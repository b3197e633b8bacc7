/*
 * Static helpers around org.json calls that throw the checked JSONException. Reads return the
 * caller's default when a key is absent or holds JSON null, or when an array index is out of
 * range; any JSONException from a read, write or copy is rethrown unchecked as
 * ArrayIndexOutOfBoundsException, and the two toString methods throw ArrayStoreException instead.
 * getGenericValue chooses one of the typed readers by the runtime class of the default, which is
 * how JsonLocator reads values of any key type.
 */
package ru.dalsanix.json;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.StdUtils;

public final class JsonFacade {

    /**
     * A key holding JSON null counts as missing, so {"a":null} yields the default instead of a
     * coercion error.
     */
    private static boolean isKeyExists(@NonNull JSONObject jsonValue, @NonNull String key) {
        return jsonValue.has(key) && !jsonValue.isNull(key);
    }

    @NonNull
    public static JSONObject createObject(@NonNull String jsonString) {
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            // Malformed text reaches the caller as an unchecked exception, so there is no checked
            // exception to declare.
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    /* JSONObject interface */

    public static boolean getValue(@NonNull JSONObject jsonValue, @NonNull String key, boolean defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            // The default covers only absence: a present value that org.json cannot coerce to
            // boolean throws here and is rethrown unchecked.
            return isKeyExists(jsonValue, key)
                    ? jsonValue.getBoolean(key)
                    : defaultValue;
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    public static long getValue(@NonNull JSONObject jsonValue, @NonNull String key, long defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            // A present value is coerced by org.json, so a stored 2.9 comes back as 2.
            return isKeyExists(jsonValue, key) ? jsonValue.getLong(key) : defaultValue;
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    public static int getValue(@NonNull JSONObject jsonValue, @NonNull String key, int defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            return isKeyExists(jsonValue, key)
                    ? jsonValue.getInt(key)
                    : defaultValue;
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    public static float getValue(@NonNull JSONObject jsonValue, @NonNull String key, float defaultValue) {
        // A stored value beyond float range becomes Infinity after the narrowing cast.
        return (float)getValue(jsonValue, key, (double)defaultValue); // floats are read as doubles
    }

    public static double getValue(@NonNull JSONObject jsonValue, @NonNull String key, double defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            return isKeyExists(jsonValue, key)
                    ? jsonValue.getDouble(key)
                    : defaultValue;
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    @NonNull
    public static String getValue(@NonNull JSONObject jsonValue, @NonNull String key, @NonNull String defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            return isKeyExists(jsonValue, key)
                    ? jsonValue.getString(key)
                    : defaultValue;
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    @NonNull
    public static JSONObject getValue(@NonNull JSONObject jsonValue, @NonNull String key, @NonNull JSONObject defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            // A present key whose value is an array or a number throws rather than returning the
            // default.
            return isKeyExists(jsonValue, key)
                    ? jsonValue.getJSONObject(key)
                    : defaultValue;
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    @NonNull
    public static JSONArray getValue(@NonNull JSONObject jsonValue, @NonNull String key, @NonNull JSONArray defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            return isKeyExists(jsonValue, key)
                    ? jsonValue.getJSONArray(key)
                    : defaultValue;
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    @NonNull
    static <T> T getGenericValue(@NonNull JSONObject jsonValue, @NonNull String key, @NonNull T defaultValue) {
        T result;
        // The branch comes from the default's boxed class, not from the stored value: a default of
        // 0 (Integer) reads with getInt even when the stored number needs a long. Boolean has no
        // branch of its own.
        if (defaultValue instanceof Integer)
            result = StdUtils.uncheckedCast(getValue(jsonValue, key, (int)defaultValue));
        else if (defaultValue instanceof Long)
            result = StdUtils.uncheckedCast(getValue(jsonValue, key, (long)defaultValue));
        else if (defaultValue instanceof Double)
            result = StdUtils.uncheckedCast(getValue(jsonValue, key, (double)defaultValue));
        else if (defaultValue instanceof Float)
            result = StdUtils.uncheckedCast(getValue(jsonValue, key, (float)defaultValue));
        else if (defaultValue instanceof String)
            result = StdUtils.uncheckedCast(getValue(jsonValue, key, (String)defaultValue));
        else if (defaultValue instanceof JSONObject)
            result = StdUtils.uncheckedCast(getValue(jsonValue, key, (JSONObject)defaultValue));
        else if (defaultValue instanceof JSONArray)
            result = StdUtils.uncheckedCast(getValue(jsonValue, key, (JSONArray)defaultValue));
        else
            try {
                // Any other default class, Boolean included, gets the stored object as it is,
                // unconverted, when the key exists.
                result =
                    isKeyExists(jsonValue, key)
                        ? StdUtils.uncheckedCast(jsonValue.get(key))
                        : defaultValue;
            } catch (JSONException e) {
                throw new ArrayIndexOutOfBoundsException(e.getMessage());
            }
        return result;
    }

    public static void putValue(@NonNull JSONObject jsonDst, @NonNull String name, @NonNull String value) {
        try {
            // put replaces any value already stored under that name.
            jsonDst.put(name, value);
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    public static void putValue(@NonNull JSONObject jsonDst, @NonNull String name, double value) {
        try {
            // org.json rejects NaN and infinite doubles with JSONException, which is rethrown
            // here.
            jsonDst.put(name, value);
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    /* JSONArray interface */

    public static long getValue(@NonNull JSONArray jsonValue, int index, long defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            // The index is checked first, so for a length of 3, the indexes -1 and 3 both give the
            // default; a JSON null element inside the range still throws.
            return index < 0 || index >= jsonValue.length()
                    ? defaultValue
                    : jsonValue.getLong(index);
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    public static String getValue(@NonNull JSONArray jsonValue, int index, @NonNull String defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            return index < 0 || index >= jsonValue.length()
                    ? defaultValue
                    : jsonValue.getString(index);
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    @NonNull
    public static JSONObject getValue(@NonNull JSONArray jsonValue, int index, @NonNull JSONObject defaultValue) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            // An element in range that is not an object throws instead of returning the default.
            return index < 0 || index >= jsonValue.length()
                    ? defaultValue
                    : jsonValue.getJSONObject(index);
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    public static void putValue(@NonNull JSONArray jsonDst, int index, @NonNull JSONObject value) {
        try {
            // An index past the end pads the array with nulls up to that index.
            jsonDst.put(index, value);
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    /**
     * With push set, the copy is appended to the end of jsonDst; otherwise it goes to the same
     * index it had in jsonSrc, overwriting or padding. A source index out of range, or one that
     * holds no object, throws.
     */
    public static void copyValue(@NonNull JSONArray jsonSrc, @NonNull JSONArray jsonDst,
                                 int index, boolean push) {
        /* Android SDK api is dependent on Exceptions !!! */
        try {
            if (push)
                jsonDst.put(jsonSrc.getJSONObject(index));
            else
                jsonDst.put(index, jsonSrc.getJSONObject(index));
        } catch (JSONException e) {
            throw new ArrayIndexOutOfBoundsException(e.getMessage());
        }
    }

    @NonNull
    public static String toString(@NonNull JSONArray jsonArray) {
        try {
            // The argument 1 indents each nesting level by one space.
            return jsonArray.toString(1);
        } catch (JSONException e) {
            throw new ArrayStoreException(e.getMessage());
        }
    }

    @NonNull
    public static String toString(@NonNull JSONObject jsonObject) {
        try {
            return jsonObject.toString(1);
        } catch (JSONException e) {
            throw new ArrayStoreException(e.getMessage());
        }
    }
}
