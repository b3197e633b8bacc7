// Stand-in for Google Places' PlaceAutocompleteFragment: a search field that opens the stand-in picker and reports the place chosen.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

/**
 * Shows a read-only field and a clear button, built in code rather than from the Places library
 * layout. A tap on the field opens PlaceAutocompleteActivity. On RESULT_OK the field shows the
 * place name and the listener is told; on RESULT_ERROR the listener gets the status.
 */
public class PlaceAutocompleteFragment extends Fragment {
    private static final int REQUEST_PICK = 0x51ac;

    private PlaceSelectionListener mListener;
    private EditText mInput;
    private CharSequence mText;
    private CharSequence mHint;

    /**
     * A read-only field and a clear button. The field takes the app's id
     * place_autocomplete_search_input when the app defines it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.HORIZONTAL);

        mInput = new EditText(getActivity());
        int id = getResources().getIdentifier("place_autocomplete_search_input", "id", getActivity().getPackageName());
        if (id != 0)
            mInput.setId(id);
        mInput.setFocusable(false);
        mInput.setSingleLine(true);
        mInput.setText(mText);
        mInput.setHint(mHint);
        mInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivityForResult(new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                            .build(getActivity()), REQUEST_PICK);
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });
        root.addView(mInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button clear = new Button(getActivity());
        clear.setText("×");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setText("");
            }
        });
        root.addView(clear, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mInput = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK)
            return;
        if (resultCode == Activity.RESULT_OK) {
            Place place = PlaceAutocomplete.getPlace(getActivity(), data);
            if (place == null)
                return;
            setText(place.getName());
            if (mListener != null)
                mListener.onPlaceSelected(place);
        } else if (resultCode == PlaceAutocomplete.RESULT_ERROR && mListener != null) {
            mListener.onError(PlaceAutocomplete.getStatus(getActivity(), data));
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        mListener = listener;
    }

    /** Kept until the view exists when set earlier. */
    public void setText(CharSequence text) {
        mText = text;
        if (mInput != null)
            mInput.setText(text);
    }

    public void setHint(CharSequence hint) {
        mHint = hint;
        if (mInput != null)
            mInput.setHint(hint);
    }
}
