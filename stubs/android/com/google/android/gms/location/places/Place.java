// Stand-in for Google Places' Place: a place picked in the stand-in picker (id, name, address, position).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final String mId;
    private final CharSequence mName;
    private final CharSequence mAddress;
    private final LatLng mLatLng;

    public Place(String id, CharSequence name, CharSequence address, LatLng latLng) {
        mId = id;
        mName = name;
        mAddress = address;
        mLatLng = latLng;
    }

    public String getId() {
        return mId;
    }

    public CharSequence getName() {
        return mName;
    }

    public CharSequence getAddress() {
        return mAddress;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }
}
