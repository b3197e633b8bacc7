/*
 * Hosts the two address fields in a dialog and reports the chosen source and destination places to
 * an OnResult callback. The OK button closes through cancel, and so does onPlaceSelected once both
 * fields hold a place. onCancel then reads each field's getPlaceInfo, either of which may be null.
 * setOnResultHandler must run before the dialog closes, and setCurrentPlace before it is shown, to
 * prefill the source field.
 */
package ru.dalsanix.customer;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;

import junit.framework.Assert;

import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

/**
 * This class is wrapper, whole logic of this ( on example, hiding,
 * reset, autocomplete) has LocationAddress View (ru.dalsanix.customer.LocationAddress tag)
 */

public class LocationDialog extends DialogFragment implements PlaceSelectionListener {

    /**
     * Applied to the source field on the next onCreateView, not immediately.
     */
    public void setCurrentPlace(@NonNull PlaceInfo info) {
        mCurrentPlaceInfo = info;
    }

    public interface OnResult {
        void onReady(@Nullable PlaceInfo src, @Nullable PlaceInfo dst);
    }

    public void setOnResultHandler(@NonNull OnResult onResult) {
        mOnResult = onResult;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        LocationAddress addressSrc = (LocationAddress) getFragmentManager()
                .findFragmentById(R.id.id_customer_search_location_src_address);
        LocationAddress addressDst = (LocationAddress) getFragmentManager()
                .findFragmentById(R.id.id_customer_search_location_dst_address);
        // Both fields are looked up through the fragment manager, so their views must still exist
        // here; mOnResult must have been set, or this call fails.
        mOnResult.onReady(addressSrc.getPlaceInfo(), addressDst.getPlaceInfo());
    }

    private PlaceInfo mCurrentPlaceInfo;

    private OnResult mOnResult;

    private View mView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused across showings; a reused view is first detached
        // from its old parent, since Android lets a view have only one parent.
        if (mView == null) {
            mView = inflater.inflate(R.layout.customer_search_location, container, false);
        } else {
            Assert.assertNotNull(mView.getParent());
            ViewGroup viewGroup = (ViewGroup) mView.getParent();
            viewGroup.removeView(mView);
        }

        LocationAddress locationAddress =
                (LocationAddress) getFragmentManager()
                        .findFragmentById(R.id.id_customer_search_location_src_address);

        if (locationAddress != null) {
            // A null current place clears the field's stored place but keeps its text.
            locationAddress.setPlaceInfo(mCurrentPlaceInfo);
        }

        View okButton = mView.findViewById(R.id.ok_button);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel rather than dismiss, so onCancel fires and delivers the result.
                getDialog().cancel();
            }
        });

        return mView;
    }

    /**
     * Closes the dialog once both fields hold a place, through cancel, which reports the result.
     */
    @Override
    public void onPlaceSelected(Place place) {
        LocationAddress addressSrc = (LocationAddress) getFragmentManager()
                .findFragmentById(R.id.id_customer_search_location_src_address);
        LocationAddress addressDst = (LocationAddress) getFragmentManager()
                .findFragmentById(R.id.id_customer_search_location_dst_address);
        // The field that fired stores its place before forwarding, so only the other field can
        // still be missing.
        if (addressSrc.getPlaceInfo() != null && addressDst.getPlaceInfo() != null) {
            getDialog().cancel();
        }
    }

    @Override
    public void onError(Status status) {

    }
}
