// Stand-in for Google Maps' CameraUpdate: a change of the camera's target and/or zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;

    /** A null target or a NaN zoom keeps the current one. */
    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition apply(CameraPosition from) {
        return new CameraPosition(mTarget != null ? mTarget : from.target, Float.isNaN(mZoom) ? from.zoom : mZoom);
    }
}
