// Stand-in for Google Maps' BitmapDescriptor: a marker icon, kept as the drawable resource it comes from.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

public final class BitmapDescriptor {
    private final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }

    /** The icon drawable, or null when the resource is missing. */
    Drawable load(Context context) {
        try {
            return ContextCompat.getDrawable(context, mResourceId);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
