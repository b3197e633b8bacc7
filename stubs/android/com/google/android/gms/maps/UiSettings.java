// Stand-in for Google Maps' UiSettings: whether the stand-in map shows its my-location button.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap mMap;
    boolean mMyLocationButtonEnabled = true;

    UiSettings(GoogleMap map) {
        mMap = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
        mMap.updateMyLocationButton();
    }
}
