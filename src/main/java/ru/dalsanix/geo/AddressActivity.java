/*
 * Lets the user pick one level of an address (country, region or city) from a list and returns the
 * updated Address to the caller. The level comes from the TAG_MODE intent extra and indexes the
 * title, the Address ids and the JSON list. The address comes from saved state or from the
 * launching intent. onCreate restores the address, builds the filtered list, installs the adapter
 * and checks the current choice. The choose button writes the chosen id back, clears deeper levels
 * when the choice changed, and finishes with RESULT_OK.
 */
package ru.dalsanix.geo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.app.BaseBackActivity;
import ru.dalsanix.app.R;
import ru.dalsanix.json.JsonAdapter;
import ru.dalsanix.json.JsonLocator;

public class AddressActivity extends BaseBackActivity {
    /**
     * Intent extra key for the level; the result intent carries it back as well.
     */
    public static final String TAG_MODE = AddressActivity.class.getName();

    public static final int MODE_COUNTRY = 0;

    public static final int MODE_REGION = MODE_COUNTRY + 1;

    public static final int MODE_CITY = MODE_REGION + 1;

    @StringRes
    private static final int[] TITLES = new int[]{
            R.string.string_geo_address_country_title,
            R.string.string_geo_address_region_title,
            R.string.string_geo_address_city_title
    };

    /**
     * Starts with all ids at zero, so a launch without an address extra still works.
     */
    private Address mAddress = new Address();

    private JSONArray mJsonArray;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_address);
        setSupportActionBar((Toolbar)findViewById(R.id.id_customer_geo_location_toolbar));
        // Must run before createJsonArray, because the region and city lists are filtered by the
        // restored ids.
        restoreFromBundle(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        final ListView listView = (ListView)findViewById(R.id.id_geo_address_list);
        final View chooseView = findViewById(R.id.id_geo_address_choose);
        Assert.assertNotNull(actionBar);
        Assert.assertNotNull(listView);
        Assert.assertNotNull(chooseView);
        actionBar.setDisplayHomeAsUpEnabled(true);
        createJsonArray();
        switchMode(actionBar, listView);
        listView.setItemChecked(getSelectedItemPosition(), true);
        chooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                final int position = listView.getCheckedItemPosition();
                // The item id comes from the id column set in switchMode, so it is the JSON
                // entry's id.
                final int id = (int)listView.getAdapter().getItemId(position);
                // The launching intent is reused as the result, so its extras go back along with
                // the new mode and address.
                final Intent intent = getIntent();
                final int mode = getMode();
                // Changing a level clears the levels below it. For example, in region mode with
                // ids {5,3,12}, picking region 7 gives {5,7,0}, while picking region 3 again keeps
                // the city.
                if (mAddress.getId(mode) != id) {
                    for (int i = mode; i != mAddress.getIdCount(); i++) {
                        mAddress.setId(i, i == mode ? id : 0);
                    }
                }
                intent.putExtra(TAG_MODE, mode);
                intent.putExtra(Address.class.getName(), mAddress);
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable(Address.class.getName(), mAddress);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreFromBundle(@Nullable Bundle bundle) {
        if (bundle != null) {
            // Saved state takes precedence over the intent extra.
            mAddress = bundle.getParcelable(Address.class.getName());
        } else {
            Address address = getIntent().getParcelableExtra(Address.class.getName());
            if (address != null) {
                mAddress = address;
            }
        }
    }

    private int getMode() {
        return getIntent().getIntExtra(TAG_MODE, MODE_COUNTRY);
    }

    private void switchMode(@NonNull ActionBar actionBar, @NonNull ListView listView) {
        actionBar.setTitle(TITLES[getMode()]);
        // Captured because inside the anonymous adapter, this refers to the adapter.
        final AddressActivity activity = this;
        listView.setAdapter(new JsonAdapter() {
            @Override
            public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
                final View result = super.getView(position, convertView, parent);
                try {
                    // The item layout's root must be a TextView for this cast. A missing name is
                    // logged, and the row keeps what the base adapter set.
                    final TextView textView = (TextView)result;
                    final JSONObject object = (JSONObject)getItem(position);
                    Assert.assertNotNull(textView);
                    Assert.assertNotNull(object);
                    textView.setText(object.getString(Address.TAG_NAME));
                } catch (JSONException exception) {
                    Log.e(JsonLocator.class.getName(), "position: ".concat(Integer.toString(position)), exception);
                }
                return result;
            }

            @Override
            public JSONArray getJsonArray() {
                return mJsonArray;
            }

            @Override
            public Context getContext() {
                return activity;
            }

            @Override
            @LayoutRes
            protected int getItemResourceId() {
                return R.layout.geo_address_list_view_item;
            }

            @Override
            public String getIdColumnName() {
                return Address.TAG_ID;
            }
        });
    }

    /**
     * Returns 0 when this level is unset; otherwise it returns the row with the matching id, or -1
     * when that id is not in the list.
     */
    private int getSelectedItemPosition() {
        int result = 0;
        final int id = mAddress.getId(getMode());
        if (id != 0) {
            result = new JsonLocator<>(mJsonArray)
                    .byKey(Address.TAG_ID, id)
                    .getPosition(-1);
        }
        return result;
    }

    /**
     * Country mode shows the whole list. Region mode keeps regions whose countryId equals the
     * chosen country, and city mode keeps cities whose regionId equals the chosen region, so
     * country 5 shows only regions with countryId 5.
     */
    private void createJsonArray() {
        final int mode = getMode();
        final JSONArray array = new AddressName(mAddress, getPreferences()).getJsonArray(mode);
        switch (mode) {
            case MODE_COUNTRY:
                mJsonArray = array;
                break;
            case MODE_REGION:
            case MODE_CITY:
                {
                    mJsonArray = new JSONArray();
                    int i = 0;
                    while (i != array.length()) {
                        try {
                            JSONObject object = array.getJSONObject(i);
                            boolean valid = mode == MODE_REGION ?
                                    object.getInt(Address.TAG_COUNTRY) == mAddress.getCountryId() :
                                    object.getInt(Address.TAG_REGION) == mAddress.getRegionId();
                            if (valid) {
                                mJsonArray.put(object);
                            }
                        } catch (JSONException exception) {
                            // An entry missing the key aborts the activity with an unchecked
                            // exception instead of being skipped.
                            throw new ArrayIndexOutOfBoundsException(exception.getMessage());
                        }
                        ++i;
                    }
                }
                break;
        }
    }
}
