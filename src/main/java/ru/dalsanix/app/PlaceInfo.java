/*
 * Holds a place's id, city name and coordinates as a Parcelable value, filled from a maps Place,
 * from a Parcel or through the setters. The Place constructor takes the city from a fixed position
 * in the comma-separated address. When that yields nothing, it falls back to reverse geocoding the
 * place's coordinates. The three JSON getters build request objects from the same fields in
 * different combinations.
 */
package ru.dalsanix.app;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import ru.dalsanix.json.JsonFacade;

public class PlaceInfo implements Parcelable {

    private final static char PLACE_ADDRESS_SEPARATOR = ',';

    private String mId;
    private String mCity;
    private double mLatitude;
    private double mLongitude;
    /**
     * Rebuilds instances through the private Parcel constructor; the class loader argument is not
     * used.
     */
    public final static Parcelable.Creator CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks() {
        @Override
        public PlaceInfo[] newArray(final int size) {
            return new PlaceInfo[size];
        }

        @Override
        public PlaceInfo createFromParcel(@NonNull final Parcel in, @NonNull final ClassLoader loader) {
            return new PlaceInfo(in);
        }
    });

    public PlaceInfo() {
        // No-op
    }


    public PlaceInfo(final Context context, @NonNull final Place place) {
        final LatLng latLng = place.getLatLng();
        final String[] components = StringUtils.split(String.valueOf(place.getAddress()), PLACE_ADDRESS_SEPARATOR);
        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;
        try {
            final int length = components.length;
            final int token;
            // Worked example: five address parts pick index 1 (5 - 4), two parts pick index 0, and
            // three parts pick index 0. A single part gives index -2, which throws; the exception
            // is caught and leaves mCity null for the geocoder fallback.
            if (components.length > 3) {
                token = 4;
            } else if (components.length == 2) {
                token = 2;
            } else {
                token = 3;
            }
            mCity = components[length - token].trim();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reverse geocoding runs only when the address gave no city; an IOException or an empty
        // result leaves mCity as it was.
        if (mCity == null || mCity.isEmpty()) {
            try {
                // Asks for at most one address at the place's own coordinates and uses its
                // locality as the city.
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (addresses != null && addresses.size() > 0) {
                mCity = addresses.get(0).getLocality();
            }
        }
        // Id and coordinates are set whatever happened with the city.
        mId = place.getId();
        mLatitude = latLng.latitude;
        mLongitude = latLng.longitude;
    }

    /**
     * Reads fields in the order writeToParcel writes them (id, city, latitude, longitude);
     * changing one order without the other mixes the fields up.
     */
    private PlaceInfo(@NonNull final Parcel parcel) {
        mId = parcel.readString();
        mCity = parcel.readString();
        mLatitude = parcel.readDouble();
        mLongitude = parcel.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        dest.writeString(mId);
        dest.writeString(mCity);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getCity() {
        return mCity;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }


    @NonNull
    public JSONObject getLocation() {
        final JSONObject place = new JSONObject();
        final double lat = getLatitude();
        final double lon = getLongitude();
        // NaN coordinates are left out; the no-arg constructor leaves both at 0.0, which is not
        // NaN, so they are still written.
        if (!Double.isNaN(lat)) {
            JsonFacade.putValue(place, "lat", lat);
        }
        if (!Double.isNaN(lon)) {
            JsonFacade.putValue(place, "lon", lon);
        }
        return place;
    }

    @NonNull
    public JSONObject getPlaceLocation() {
        // Same lat and lon as getLocation, plus the place id.
        final JSONObject place = getLocation();
        JsonFacade.putValue(place, "placeId", mId);
        return place;
    }

    @NonNull
    public JSONObject getFullLocation() {
        // Place id, the city under "name", and any coordinate that is not NaN.
        final JSONObject place = new JSONObject();
        final double lat = getLatitude();
        final double lon = getLongitude();
        JsonFacade.putValue(place, "placeId", mId);
        JsonFacade.putValue(place, "name", mCity);
        if (!Double.isNaN(lat)) {
            JsonFacade.putValue(place, "lat", lat);
        }
        if (!Double.isNaN(lon)) {
            JsonFacade.putValue(place, "lon", lon);
        }
        return place;
    }



    public void setPlaceId(String v) {
        mId = v;
    }
    public void setCity(String v) {
        mCity = v;
    }
    public void setLat(double v) {
        mLatitude = v;
    }
    public void setLon(double v) {
        mLongitude = v;
    }
}
