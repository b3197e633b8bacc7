// Stand-in for Google Maps' GoogleMap: drives the stand-in map view (a list of marker labels, a camera caption, a my-location button).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final LinearLayout mList;
    private final TextView mCaption;
    private final View mMyLocationButton;
    private final UiSettings mUiSettings = new UiSettings(this);
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mOnMarkerClick;

    GoogleMap(LinearLayout list, TextView caption, View myLocationButton) {
        mList = list;
        mCaption = caption;
        mMyLocationButton = myLocationButton;
        mMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToMyLocation();
            }
        });
        updateMyLocationButton();
        showCamera();
    }

    /** Adds a clickable label; a click goes to the marker-click listener, else centres the camera on it. */
    public Marker addMarker(MarkerOptions options) {
        TextView label = new TextView(mList.getContext());
        int pad = (int) (8 * mList.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        label.setCompoundDrawablePadding(pad);
        label.setClickable(true);
        mList.addView(label);
        final Marker marker = new Marker(options, label);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false return from the listener only centres the camera in this stub, whereas
                // Google Maps then also opens the marker's info window, which this stub lacks.
                if (mOnMarkerClick == null || !mOnMarkerClick.onMarkerClick(marker))
                    moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        });
        return marker;
    }

    public void clear() {
        mList.removeAllViews();
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(mCamera);
        mCamera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        showCamera();
    }

    /** There is nothing to animate in a list: the camera just moves. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    /**
     * This stub always returns 21, whereas Google Maps gives a maximum that depends on the map
     * type and the location shown.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stub only records the flag, whereas Google Maps throws SecurityException when
        // location permission has not been granted.
        mMyLocationEnabled = enabled;
        updateMyLocationButton();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClick = listener;
    }

    void updateMyLocationButton() {
        mMyLocationButton.setVisibility(mMyLocationEnabled && mUiSettings.mMyLocationButtonEnabled
                ? View.VISIBLE : View.GONE);
    }

    private void showCamera() {
        mCaption.setText(String.format(Locale.US, "%s · zoom %.0f", mCamera.target, mCamera.zoom));
    }

    /** Centres the camera on the newest last-known fix of Android's location providers, if any. */
    private void moveToMyLocation() {
        if (!mMyLocationEnabled)
            return;
        LocationManager lm = (LocationManager) mList.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime()))
                    best = loc;
            }
        } catch (SecurityException e) {
            return;
        }
        if (best != null)
            moveCamera(CameraUpdateFactory.newLatLng(new LatLng(best.getLatitude(), best.getLongitude())));
    }
}
