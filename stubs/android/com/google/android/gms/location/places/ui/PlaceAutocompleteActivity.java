// Stand-in for Google Places' autocomplete screen: the user types a place, Android's Geocoder finds where it is, or else
// the list of places shipped beside this class (places.tsv) does.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Unlike the real autocomplete screen, which lists Places suggestions while the user types, this
 * takes one query when OK is pressed. It geocodes the query, falls back to the bundled places.tsv,
 * and returns the first hit as the extras PlaceAutocomplete.getPlace reads. A Geocoder error
 * finishes the screen with RESULT_ERROR.
 */
public class PlaceAutocompleteActivity extends Activity {
    private EditText mQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        mQuery = new EditText(this);
        mQuery.setHint("Введите город или адрес");
        mQuery.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        mQuery.setSingleLine(true);
        root.addView(mQuery, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Button ok = new Button(this);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    /**
     * Geocodes the typed text (with the listener form from API 33, which answers off the main
     * thread); the first match is returned, no match keeps the screen open.
     */
    private void search() {
        final String text = mQuery.getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, "Введите город или адрес", Toast.LENGTH_SHORT).show();
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(text, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> found) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            found(text, found);
                        }
                    });
                }

                @Override
                public void onError(final String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            failed(message);
                        }
                    });
                }
            });
        } else {
            try {
                found(text, geocoder.getFromLocationName(text, 1));
            } catch (IOException e) {
                failed(e.getMessage());
            }
        }
    }

    private void failed(String message) {
        Intent error = new Intent();
        error.putExtra(PlaceAutocomplete.EXTRA_STATUS, "Geocoder: " + message);
        setResult(PlaceAutocomplete.RESULT_ERROR, error);
        finish();
    }

    private void found(String text, List<Address> found) {
        if (found == null || found.isEmpty() || !found.get(0).hasLatitude() || !found.get(0).hasLongitude()) {
            Address known = known(text);
            if (known == null) {
                Toast.makeText(this, "Место «" + text + "» не найдено", Toast.LENGTH_LONG).show();
                return;
            }
            found = Collections.singletonList(known);
        }
        Address address = found.get(0);
        String name = address.getFeatureName() != null ? address.getFeatureName() : text;
        Intent result = new Intent();
        // The id is a geo: string of the coordinates to six decimals, not a Places place ID as the
        // real result gives.
        result.putExtra(PlaceAutocomplete.EXTRA_ID, String.format(Locale.US, "geo:%.6f,%.6f",
                address.getLatitude(), address.getLongitude()));
        result.putExtra(PlaceAutocomplete.EXTRA_NAME, name);
        result.putExtra(PlaceAutocomplete.EXTRA_ADDRESS, addressText(address, name));
        result.putExtra(PlaceAutocomplete.EXTRA_LAT, address.getLatitude());
        result.putExtra(PlaceAutocomplete.EXTRA_LNG, address.getLongitude());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The first place in places.tsv (name, region, country, latitude, longitude, tab-separated)
     * whose name starts with the text, case aside; null if none does.
     */
    private static Address known(String text) {
        Scanner places = new Scanner(PlaceAutocompleteActivity.class.getResourceAsStream("places.tsv"), "UTF-8");
        try {
            while (places.hasNextLine()) {
                String[] place = places.nextLine().split("\t");
                if (place.length == 5 && place[0].toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT))) {
                    Address address = new Address(Locale.getDefault());
                    address.setFeatureName(place[0]);
                    address.setLocality(place[0]);
                    address.setAdminArea(place[1]);
                    address.setCountryName(place[2]);
                    address.setLatitude(Double.parseDouble(place[3]));
                    address.setLongitude(Double.parseDouble(place[4]));
                    return address;
                }
            }
            return null;
        } finally {
            places.close();
        }
    }

    /** The address lines joined by ", ", or else name, locality, region and country. */
    private static String addressText(Address address, String name) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
            if (address.getAddressLine(i) != null)
                parts.add(address.getAddressLine(i));
        if (parts.isEmpty()) {
            for (String part : new String[]{name, address.getLocality(), address.getAdminArea(), address.getCountryName()})
                if (part != null && !parts.contains(part))
                    parts.add(part);
        }
        StringBuilder text = new StringBuilder();
        for (String part : parts)
            text.append(text.length() == 0 ? "" : ", ").append(part);
        return text.toString();
    }
}
