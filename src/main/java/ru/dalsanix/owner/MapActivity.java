/*
 * Shows drivers as markers on a Google map, or a single owner when one is passed in the intent
 * under OWNER. onCreate stores the extras and asks for the map asynchronously. It also shrinks the
 * view found by numeric id in the map fragment to 1×1 at the bottom-left, leaving a separate
 * show-me button to click it. Once the map is ready, onMapReady requests "getDrivers" from the
 * OwnerInfoProvider singleton, and the answer reaches responceAvailable, which runs fillMap.
 * fillMap keeps mMarkers, keyed by owner id, in step with the current owner list, centres the
 * camera and opens ViewProfileActivity for a tapped marker.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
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
import java.util.Map;

import org.json.JSONObject;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

public class MapActivity extends FragmentActivity
        implements OnMapReadyCallback, ResponceAvailableInterface
{
    /**
     * Intent extra keys: OWNER holds one OwnerInfo parcel, and KEY holds the initiator key passed
     * on to profile screens.
     */
    public static final String OWNER = "OWNER";
    public static final String KEY = "KEY";

    /**
     * Карта
     */
    private GoogleMap mGoogleMap;
    /**
     * Кнопка "моё местоположение"
     */
    private View mCustomerPosButton;

    /**
     * один владелец (может быть null)
     */
    private OwnerInfo mOwner;
    /**
     * список всех владельцев
     */
    private ArrayList<OwnerInfo> mOwners   = new ArrayList<>();
    /**
     * Маркеры на карте
     * ключ - id владельца
     */
    private final HashMap<Long, Marker> mMarkers = new HashMap<>();

    /**
     * Passed on unchanged to ViewProfileActivity with each tapped marker.
     */
    private String mInitiatorKey;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_map);

        Intent intent = getIntent();
        if (intent != null)
        {
            // Missing extras leave mOwner null, which makes fillMap show every fetched driver.
            mOwner = intent.getParcelableExtra(OWNER);
            mInitiatorKey = intent.getStringExtra(KEY);
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then mGoogleMap is null, and both fillMap and
        // the show-me button do nothing.
        mapFragment.getMapAsync(this);

        // Reaches into the map fragment's own view hierarchy by numeric ids and keeps the match in
        // mCustomerPosButton; a null result is allowed for below.
        mCustomerPosButton = ((View)mapFragment.getView().findViewById(Integer.parseInt("1")).getParent())
                .findViewById(Integer.parseInt("2"));

        // A 1×1 size at the bottom-left keeps the view in the layout, so performClick still
        // reaches it, while it takes no visible room.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1,
                1);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        if (null != mCustomerPosButton)
        {
            mCustomerPosButton.setLayoutParams(params);
        }

        View showMe = findViewById(R.id.id_show_me);
        showMe.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Clicks only once the map is ready and the view was found.
                if (null != mGoogleMap && null != mCustomerPosButton)
                    mCustomerPosButton.performClick();
            }
        });
    }

    @Override public void onMapReady(GoogleMap googleMap)
    {
        mGoogleMap = googleMap;

        // Without either location permission, the location layer stays off; the drivers are
        // requested either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
        } else
        {
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
        OwnerInfoProvider prov =  OwnerInfoProvider.getInstance();
        // Drivers are requested even when a single owner was given; the reply still triggers
        // fillMap.
        prov.PostAsync(this, "getDrivers");
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    private void fillMap()
    {
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        if (mGoogleMap != null)
        {
            // Collects the markers touched in this pass; any map entry not among them is removed
            // below.
            HashSet<Marker> markers = new HashSet<>(mMarkers.size());

            mOwners = prov.getDrivers();

            double centerLatitude  = 0;
            double centerLongitude = 0;

            if (mOwner != null)
            {
                // A single owner replaces the fetched list, so only that owner's marker is drawn
                // and clickable.
                mOwners.clear();
                mOwners.add(mOwner);
            }

            for (int i = 0; i != mOwners.size(); ++i)
            {
                OwnerInfo owner = mOwners.get(i);
                long   ownerId = owner.getId();

                // Если маркер ещё не присутствует на карте
                if (!mMarkers.containsKey(ownerId))
                {
                    MarkerOptions markerOptions = new MarkerOptions();
                    // New markers start at (0, 0) and get their real position below. The snippet
                    // carries the owner id, which the click listener reads back.
                    markerOptions.position(new LatLng(0, 0));
                    markerOptions.snippet(String.valueOf(ownerId));

                    Marker marker  = mGoogleMap.addMarker(markerOptions);

                    // Добавляем все новые маркеры в словарь
                    mMarkers.put(ownerId, marker);
                }

                Marker   marker     = mMarkers.get(ownerId);
                PlaceInfo place      = owner.getPlace();

                // Sums the coordinates of every owner in the list for the average that centres the
                // camera.
                centerLatitude += place.getLatitude();
                centerLongitude += place.getLongitude();

                marker.setPosition(new LatLng(
                        place.getLatitude(), place.getLongitude()));
                marker.setTitle(owner.getName());

                // Only the status "free" gets the free icon; busy, partial and any other value get
                // the partial icon.
                int iconId = owner.getStatus().equals("free") ?  R.drawable.map_free : R.drawable.map_partial;
                marker.setIcon(BitmapDescriptorFactory.fromResource(iconId));
                markers.add(marker);
            }

            Iterator<Map.Entry<Long, Marker>> iterator =
                    mMarkers.entrySet().iterator();
            while (iterator.hasNext())
            {
                Marker marker = iterator.next().getValue();
                // Also drops markers left near (0, 0), within 0.1 of it in both latitude and
                // longitude.
                if (!markers.contains(marker) || Math.abs(marker.getPosition().latitude) < 0.1 && Math.abs(marker.getPosition().longitude) < 0.1)
                {
                    marker.remove();
                    iterator.remove();
                }
            }

            if (mOwner == null)
            {
                // Example: owners at (10, 20) and (30, 40) give a centre of (20, 30). The camera
                // moves without changing the zoom.
                if (!mMarkers.isEmpty())
                {
                    // Divides by the owners whose markers stay; the removed ones lie near (0, 0).
                    centerLatitude /= mMarkers.size();
                    centerLongitude /= mMarkers.size();

                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(centerLatitude, centerLongitude)));
                }
            }
            else
            {
                // For a single owner, the camera uses getLat/getLon at zoom 10, not the place
                // coordinates used for the marker.
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mOwner.getLat(), mOwner.getLon()), 10.0f));
            }

            // Set again on each fillMap, replacing the previous listener. It searches mOwners as
            // it is at the time of the tap.
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
            {
                @Override public boolean onMarkerClick(Marker marker)
                {
                    // The snippet holds the owner id as text, written when the marker was created.
                    long ownerId = Long.parseLong(marker.getSnippet());

                    Intent intent = new Intent(getApplicationContext(), ViewProfileActivity.class);

                    OwnerInfo owner = null;
                    for (int i = 0; i < mOwners.size(); ++i)
                    {
                        if (mOwners.get(i).getId() == ownerId)
                        {
                            owner = mOwners.get(i);
                            break;
                        }
                    }

                    if (owner != null)
                    {
                        intent.putExtra(ViewProfileActivity.OWNER_INFO, owner);
                        intent.putExtra(ViewProfileActivity.INITIATOR_KEY, mInitiatorKey);
                        startActivity(intent);
                    }

                    // Returning true consumes the tap, so the map skips its default marker
                    // behaviour. A marker whose owner is no longer in mOwners opens nothing.
                    return true;
                }
            });
        }
    }

    @Override public void responceAvailable(JSONObject obj, String statusMessage)
    {
        // Any answer refills the map from the provider; obj is not read.
        fillMap();
    }

    @Override public void responceCanceled()
    {

    }
}
