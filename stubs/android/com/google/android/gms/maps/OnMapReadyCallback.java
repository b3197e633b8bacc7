// Stand-in for Google Maps' OnMapReadyCallback: handed the GoogleMap once the stand-in map view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
