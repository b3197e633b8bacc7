/*
 * Answers lookups into a parameter catalogue stored in preferences as one JSON object. Each
 * parameter type maps to an object holding a display name and an items array, and each item
 * carries a slug, a full text and a short text. Each catalogue lookup starts with getJsonArray or
 * getJsonTitle, which turn a missing type or key into an unchecked UnsupportedOperationException,
 * and then resolves an item by slug or position. getSizeImage maps size codes to small van icons
 * without touching the JSON.
 */
package ru.dalsanix.api;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.app.R;
import ru.dalsanix.json.JsonFacade;
import ru.dalsanix.json.JsonLocator;

public final class ParamsValues {

    /**
     * TAG_ID, TAG_NAME and TAG_SHORT are keys inside each item, while TAG_ITEMS and TAG_TITLE are
     * keys of each type object.
     */
    public static final String TAG_ID = "slug";
    public static final String TAG_NAME = "text";
    public static final String TAG_STATUS = "status";
    public static final String TAG_DIRECTION = "direction";
    public static final String TAG_SIZE = "size";
    public static final String TAG_TONNAGE = "tonnage";
    public static final String TAG_LOADING = "loadType";
    public static final String TAG_TRAILER = "trailer";
    public static final String TAG_AWNING = "awning";
    public static final String TAG_SHORT = "short";
    public static final String TAG_ITEMS = "items";
    public static final String TAG_TITLE = "name";

    public static final int POSITION_STATUS_FREE = 0;
    public static final int POSITION_STATUS_BUSY = 1;
    public static final int POSITION_DIRECTION_CITY = 5;

    private JSONObject mJson;

    @SuppressWarnings("ConstantConditions")
    private ParamsValues(@NonNull JSONObject json) {
        this.mJson = json;
    }

    public ParamsValues(@NonNull Preferences preferences) {
        // When nothing is stored, the empty default object is used and every type lookup then
        // throws.
        this(preferences.read(R.string.string_app_get_params_values, new JSONObject()));
    }

    @NonNull
    public JSONArray getJsonArray(@NonNull String type) {
        // Both the type object and its items array must exist. A JSONException from either is
        // rethrown unchecked with the same message, so callers need no try block but must only ask
        // for types present in the catalogue.
        try {
            return mJson.getJSONObject(type).getJSONArray(TAG_ITEMS);
        } catch (JSONException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    @NonNull
    public String getJsonTitle(@NonNull String type) {
        try {
            return mJson.getJSONObject(type).getString(TAG_TITLE);
        } catch (JSONException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }

    /**
     * @return Parameter position from global parameters types.
     */
    public int getParamPosition(@NonNull String type, @NonNull String id) {
        // Runs getJsonArray first, so an unknown type throws before any search; -1 is passed as
        // the default position.
        return new JsonLocator<Object>(getJsonArray(type))
                .byKey(TAG_ID, id).getPosition(-1);
    }

    /**
     * @return Parameter id from global parameters types.
     */
    @NonNull
    public String getParamId(@NonNull String type, int position) {
        // The type must exist. An empty object and an empty string are passed as fallbacks for the
        // item at position and for its slug.
        return JsonFacade.getValue(
                JsonFacade.getValue(getJsonArray(type), position, new JSONObject()),
                TAG_ID, "");
    }

    /**
     * @return Parameter name from global parameters types.
     */
    @NonNull
    public String getParamName(@NonNull String type, @NonNull String id) {
        return new JsonLocator<Object>(getJsonArray(type))
                .byKey(TAG_ID, id).getValue(TAG_NAME, "");
    }

    /**
     * @return Short parameter name from global parameters types.
     */
    @NonNull
    public String getParamShort(@NonNull String type, @NonNull String id) {
        return new JsonLocator<Object>(getJsonArray(type))
                .byKey(TAG_ID, id).getValue(TAG_SHORT, "");
    }

    @DrawableRes
    public int getSizeImage(@NonNull String size) {
        // Unlike OwnerInfo.getImageId, this ignores the awning and uses only the small list icons.
        switch (size) {
            case "lg":
                return R.drawable.icon_lg_furgon;
            case "md":
                return R.drawable.icon_md_furgon;
            case "sm":
                return R.drawable.icon_sm_furgon;
            case "xs":
                return R.drawable.icon_xs_furgon;
            case "spec":
                return R.drawable.icon_spec;
        }
        // 0 is not a valid resource id, so callers must check for it before loading a drawable for
        // an unknown size.
        return 0;
    }

}
