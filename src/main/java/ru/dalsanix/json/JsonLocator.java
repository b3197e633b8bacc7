/*
 * Searches a JSON array for objects whose field equals a chosen key value, then reports the
 * position of a match or reads another field from it. byKey must be called before getPosition or
 * any getValue, since matching uses the key name and value it stores; it returns the same locator,
 * so calls can be chained.
 */
package ru.dalsanix.json;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonLocator<Key> {

    private JSONArray  mJsonArray;
    private String     mKeyName;
    private Key        mKeyValue;

    public JsonLocator(@NonNull JSONArray jsonArray) { mJsonArray = jsonArray; }

    @NonNull
    public JsonLocator byKey(@NonNull String keyName, @NonNull Key keyValue) {
        mKeyName = keyName;
        mKeyValue = keyValue;
        return this;
    }

    /**
     * Returns the first matching index, or defaultValue when no element matches.
     */
    public int getPosition(int defaultValue) {
        int result = defaultValue;
        for(int i = 0; i < mJsonArray.length(); i++) {
            // Elements that are not objects come back as empty objects and so never match.
            JSONObject element = JsonFacade.getValue(mJsonArray, i, new JSONObject());
            if (matches(element))
            {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * An element lacking the key, an empty one too, is no match.
     */
    private boolean matches(@NonNull JSONObject element) {
        // The stored value is read with the key value's type through getGenericValue: with an
        // Integer key 5, a stored 5.0 is read by getInt as 5 and matches.
        return element.has(mKeyName) && JsonFacade.<Key>getGenericValue(element, mKeyName, mKeyValue).equals(mKeyValue);
    }

    public int getValue(@NonNull String valueName, int defaultValue) {
        return getGenericValue(valueName, defaultValue);
    }

    public long getValue(@NonNull String valueName, long defaultValue) {
        return getGenericValue(valueName, defaultValue);
    }

    public float getValue(@NonNull String valueName, float defaultValue) {
        // The float is boxed as Float and goes through the float reader in JsonFacade.
        return getGenericValue(valueName, defaultValue);
    }

    public double getValue(@NonNull String valueName, double defaultValue) {
        return getGenericValue(valueName, defaultValue);
    }

    @NonNull
    public String getValue(@NonNull String valueName, @NonNull String defaultValue) {
        return getGenericValue(valueName, defaultValue);
    }

    @NonNull
    private <T> T getGenericValue(@NonNull String valueName, @NonNull T defaultValue) {
        T result = defaultValue;
        // The loop has no break, so when several elements match, the last one wins: matches at 0
        // and 2 give the value from 2.
        for(int i = 0; i < mJsonArray.length(); i++) {
            JSONObject element = JsonFacade.getValue(mJsonArray, i, new JSONObject());
            if (matches(element))
            {
                result = JsonFacade.getGenericValue(element, valueName, defaultValue);
            }
        }
        return result;
    }
}
