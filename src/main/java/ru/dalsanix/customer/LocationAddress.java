/*
 * Wraps the Places autocomplete fragment as one address field of the route dialog. A place the
 * user picks becomes a PlaceInfo, is kept in mPlaceInfo and is forwarded to the LocationDialog
 * found by its tag. A place set from code also fills the input with its city. getPlaceInfo reads
 * the stored value back only while the input still holds text, so a cleared field reports no
 * place.
 */
package ru.dalsanix.customer;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.EditText;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;

import junit.framework.Assert;

import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

/**
 * Simple wrapper of place autocomplete (ru.dalsanix.customer.LocationAddress tag in XML)
 * View has adapters for google api place autocomplete.
 */

public class LocationAddress extends PlaceAutocompleteFragment {

    /**
     * Returns null when the input is empty even if a place was stored, as after the user clears
     * the text; both asserts require the fragment's view to exist.
     */
    @Nullable
    public PlaceInfo getPlaceInfo() {
        Assert.assertNotNull(getView());
        EditText editText =
                (EditText) getView().findViewById(R.id.place_autocomplete_search_input);
        Assert.assertNotNull(editText);
        return editText.getText().toString().isEmpty() ? null : mPlaceInfo;
    }

    public void setPlaceInfo(@Nullable final PlaceInfo placeInfo) {
        mPlaceInfo = placeInfo;
        // A null place only clears the stored value; the input text stays as it was.
        if (mPlaceInfo != null) {
            // setText is posted to the main looper, so the text is set on the UI thread after the
            // current message, whichever thread calls this.
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    setText(placeInfo.getCity());
                }
            });
        }
    }

    private PlaceInfo mPlaceInfo;

    private static final char PLACE_ADDRESS_SEPARATOR = ',';

    private final PlaceSelectionListener mListener = new PlaceSelectionListener() {
        @Override
        public void onPlaceSelected(@NonNull Place place) {
            Log.d(getClass().getName(), 
                String.format("%s %s", place.getName(), place.getAddress())
            );
            // Stored before the dialog is notified, so the dialog's check already sees this field
            // as filled.
            mPlaceInfo = new PlaceInfo(getActivity(), place);
            // Handed on to the route dialog, shown under its class name, which listens too.
            Fragment dialog = getFragmentManager().findFragmentByTag(LocationDialog.class.getName());
            if (dialog instanceof PlaceSelectionListener) {
                ((PlaceSelectionListener) dialog).onPlaceSelected(place);
            }
        }

        @Override
        public void onError(@NonNull Status status) {
            Log.e(getClass().getName(), String.valueOf(status.getStatusMessage()));
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setOnPlaceSelectedListener(mListener);
        // The fragment's layout id picks the hint: the source-address id gets the source text, and
        // any other id gets the destination text.
        setHint(getString(getId() == R.id.id_customer_search_location_src_address ?
                R.string.string_customer_search_location_src :
                R.string.string_customer_search_location_dst));
    }

}
