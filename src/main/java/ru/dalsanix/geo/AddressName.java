/*
 * Looks up display names for the ids in an Address from a JSON document read from preferences,
 * which holds one array per level under the ELEMENTS keys. Each level's index, shared with the
 * AddressActivity modes, picks both the id in the Address and the array to search.
 */
package ru.dalsanix.geo;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.Preferences;
import ru.dalsanix.app.R;
import ru.dalsanix.json.JsonLocator;

public class AddressName {
    /**
     * Names of JSON array elements. Must be in order of levels:
     * 0: countries
     * 1: regions
     * 2: cities
     */
    private static final String[] ELEMENTS = new String[]{
            "countries",
            "regions",
            "cities"
    };

    private Address mAddress;
    private JSONObject mJson;

    public AddressName(@NonNull Address address, @NonNull Preferences preferences) {
        mAddress = address;
        mJson = preferences.read(R.string.preference_address_json, new JSONObject());
    }

    @NonNull
    public String getCountryName() {
        return getName(AddressActivity.MODE_COUNTRY);
    }

    @NonNull
    public String getRegionName() {
        return getName(AddressActivity.MODE_REGION);
    }

    @NonNull
    public String getCityName() {
        return getName(AddressActivity.MODE_CITY);
    }

    /**
     * Gives an empty string when the level is unset, without touching the JSON.
     */
    @NonNull
    public String getName(int position) {
        String result = "";
        int id = mAddress.getId(position);
        if (id != 0) {
            result = new JsonLocator<>(getJsonArray(position))
                    .byKey(Address.TAG_ID, id)
                    .getValue(Address.TAG_NAME, "");
        }
        return result;
    }

    @NonNull
    JSONArray getJsonArray(int position) {
        try {
            return mJson.getJSONArray(ELEMENTS[position]);
        } catch (JSONException exception) {
            throw new IndexOutOfBoundsException(exception.getMessage());
        }
    }
}
