/*
 * Shows owners as map markers around a Google map and offers zoom, camera and my-location
 * controls. reset stores the owner list. fillMap runs from reset and again once the map becomes
 * ready; it syncs the marker table to that list, recenters the camera and installs a click handler
 * that opens the owner's profile. The map field stays null until getMapAsync delivers it, so the
 * public camera methods do nothing before then, and reset only keeps the list. On start the
 * fragment may ask for fine location and turns on the my-location layer only if a location
 * permission is held.
 */
package ru.dalsanix.customer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

public final class MapImplPage extends SupportMapFragment {
    private static final int REQUEST_CODE_PERMISSIONS = 100;
    private static final int REQUEST_CODE_PLAY_SERVICES = REQUEST_CODE_PERMISSIONS + 1;

    /**
     * Null until the async callback assigns it; callers check it before touching the map.
     */
    private GoogleMap mGoogleMap;
    private View mCustomerPosButton;
    /**
     * Owner id to its marker; each marker's snippet also holds the id as text, so a click can find
     * the owner again.
     */
    private final HashMap<Long, Marker> mMarkers = new HashMap<>();
    /**
     * Replaced wholesale by reset; read by fillMap and by the marker click handler at click time,
     * so a click sees the latest list.
     */
    private List<OwnerInfo> mOwners = new ArrayList<>();
    private boolean mIsFiltrated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The built-in my-location button is shrunk and moved; gotoCustomer() clicks it programmatically
        mCustomerPosButton = ((View) view.findViewById(Integer.parseInt("1")).getParent())
                .findViewById(Integer.parseInt("2"));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(1, 1);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Without a view under that id the button stays null, and gotoCustomer does nothing.
        if (mCustomerPosButton != null)
            mCustomerPosButton.setLayoutParams(rlp);
        return view; // original view
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final int fineLocationPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // The request is made only when the permission is missing and no rationale is due; if a
        // rationale is due, nothing is asked here. The request code is 101, and the answer goes to
        // the activity.
        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED
                && !shouldProvideRationale) {
           ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_PLAY_SERVICES);
        }

        getMapAsync(new OnMapReadyCallback() {
            private final Handler mHandler = new Handler();
            private final Runnable mOnMapReady = new Runnable() {
                @Override
                public void run() {
                    onMapReady(mGoogleMap);
                }
            };

            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {
                // Any owners passed to reset before this point are drawn now.
                mGoogleMap = googleMap;
                fillMap();
                // Checked at the moment the map arrives; if neither fine nor coarse location is
                // granted, the markers stay but the my-location layer and its button are left off.
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        ) {
                    // Have no permission

                    System.err.println("Unavailable location");

                    return;
                }
                // Enabling the layer needs a location permission, which the check above ensures.
                mGoogleMap.setMyLocationEnabled(true);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        });
    }

    /**
     * With no map yet, the owners are stored, and the markers are drawn once the map is ready.
     */
    public void reset(@NonNull List<OwnerInfo> owners) {
        mOwners = owners;
        if (mGoogleMap != null) {
            fillMap();
        }
    }

    private void fillMap() {
        if (mGoogleMap != null) {
            // Holds the markers kept or created in this pass; any marker in the table but not in
            // this set belongs to an owner who is no longer in the list.
            final HashSet<Marker> alive = new HashSet<>(mMarkers.size());
            double centerLatitude = .0;
            double centerLongitude = .0;
            for (int i = 0; i != mOwners.size(); i++) {
                OwnerInfo owner = mOwners.get(i);
                long ownerId = owner.getId();
                // A new owner gets a marker at (0, 0), which is moved to the real position just
                // below; the snippet keeps the id for the click handler.
                if (!mMarkers.containsKey(ownerId)) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(.0, .0));
                    options.snippet(String.valueOf(ownerId));
                    mMarkers.put(ownerId, mGoogleMap.addMarker(options));
                }
                Marker marker = mMarkers.get(ownerId);
                PlaceInfo place = owner.getPlace();
                // Sums for the camera center are taken over all owners, including those whose
                // markers are dropped below.
                centerLatitude += place.getLatitude();
                centerLongitude += place.getLongitude();
                marker.setPosition(new LatLng(place.getLatitude(), place.getLongitude()));
                marker.setTitle(owner.getName());
                // Only the exact status "free" picks the free icon; any other status, including a
                // different letter case, picks the partial one.
                boolean free = owner.getStatus().equals("free");
                marker.setIcon(BitmapDescriptorFactory.fromResource(free ? R.drawable.map_free
                        : R.drawable.map_partial));
                alive.add(marker);
            }

            for (Iterator<Map.Entry<Long, Marker>> iterator = mMarkers.entrySet().iterator(); iterator.hasNext(); ) {
                Marker marker = iterator.next().getValue();
                // A marker is removed from the map and the table when its owner has left the list
                // or its latitude or longitude is under 0.1. For example, an owner at (0.05, 37.6)
                // loses its marker, and a later fillMap recreates it and drops it again.
                if (!alive.contains(marker) || marker.getPosition().latitude < 0.1 || marker.getPosition().longitude < 0.1) {
                    marker.remove();
                    iterator.remove();
                }
            }

            // The camera moves to the plain mean; for example, owners at (55, 37) and (57, 39)
            // center it on (56, 38). With no owners the camera stays put, so no NaN center is
            // produced.
            if (!mOwners.isEmpty()) {
                centerLatitude /= mOwners.size();
                centerLongitude /= mOwners.size();
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(centerLatitude,
                        centerLongitude)));
            }

            // Installed again on each pass, replacing the previous listener.
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(final Marker marker) {
                    // The snippet set when the marker was made gives back the owner id, and the
                    // owner is then searched linearly in the current list.
                    long id = Long.parseLong(marker.getSnippet());
                    final Intent profileIntent = new Intent(getContext(), ProfileActivity.class);
                    OwnerInfo owner = null;
                    for (int i = 0; i < mOwners.size(); i++) {
                        if (mOwners.get(i).getId() == id) {
                            owner = mOwners.get(i);
                            break;
                        }
                    }
                    // If the owner is no longer in the list, the click is swallowed and nothing
                    // opens.
                    if (owner != null) {
                        profileIntent.putExtra(ProfileActivity.class.getName(), owner);
                        startActivity(profileIntent);
                    }
                    // Returning true consumes the click, so the map's default behaviour of
                    // centering and showing the info window does not run.
                    return true;
                }
            });
        }
    }

    private void refill() {
        mMarkers.clear();
        final HashSet<Marker> alive = new HashSet<>(mMarkers.size());
        mGoogleMap.clear();
        for (int i = 0; i != mOwners.size(); i++) {
            OwnerInfo owner = mOwners.get(i);
            long ownerId = owner.getId();
            if (!mMarkers.containsKey(ownerId)) {
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(.0, .0));
                options.snippet(String.valueOf(ownerId));
                mMarkers.put(ownerId, mGoogleMap.addMarker(options));
            }
            Marker marker = mMarkers.get(ownerId);
            Assert.assertEquals(marker.getSnippet(), String.valueOf(owner.getId()));
            marker.setPosition(new LatLng(owner.getLat(), owner.getLon()));
            marker.setTitle(owner.getName());
            marker.setIcon(BitmapDescriptorFactory.fromResource(owner.isFree() ?
                    R.drawable.map_free : R.drawable.map_partial));
            alive.add(marker);
        }

        for (Iterator<Map.Entry<Long, Marker>> iterator = mMarkers.entrySet().iterator(); iterator.hasNext(); ) {
            Marker marker = iterator.next().getValue();
            if (!alive.contains(marker) || marker.getPosition().latitude < 0.1 || marker.getPosition().longitude < 0.1) {
                marker.remove();
                iterator.remove();
            }
        }
    }

    public void zoomIn() {
        if (mGoogleMap != null) {
            // Goes one level up, capped at the map's maximum; for example, zoom 20.5 with a
            // maximum of 21 asks for 21.5 and gets 21.
            float currZoom = mGoogleMap.getCameraPosition().zoom + 1;
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(currZoom > mGoogleMap.getMaxZoomLevel() ?
                    mGoogleMap.getMaxZoomLevel() : currZoom));
        }
    }

    public void gotoCustomer() {
        if (mGoogleMap != null && mCustomerPosButton != null) {
            // Sends a programmatic click to the stored button; nothing happens if the lookup in
            // onCreateView found none.
            mCustomerPosButton.performClick();
        }
    }

    public void zoomOut() {
        if (mGoogleMap != null) {
            // Goes one level down, floored at the minimum; for example, zoom 2.4 with a minimum of
            // 2 asks for 1.4 and gets 2.
            float currZoom = mGoogleMap.getCameraPosition().zoom - 1;
            mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(currZoom < mGoogleMap.getMinZoomLevel() ?
                    mGoogleMap.getMinZoomLevel() : currZoom));
        }
    }

    public void gotoLatLng(LatLng cameraPosition) {
        // Jumps without animation at a fixed zoom of 12, unlike setLatLonZoom, which takes the
        // zoom from the caller.
        if (mGoogleMap != null)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition, 12));
    }

    public void setLatLonZoom(LatLng cameraPosition, float zoom) {
        if (mGoogleMap != null)
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition, zoom));
    }
}
