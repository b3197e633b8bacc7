// Stand-in for Google Maps' Marker: one row of the stand-in map's list, a label showing its icon, title, snippet and position.
package com.google.android.gms.maps.model;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;

public final class Marker {
    private final TextView mLabel;
    private LatLng mPosition;
    private String mTitle;
    private final String mSnippet;

    /** Made by GoogleMap.addMarker, which has already put the label in the map's list. */
    public Marker(MarkerOptions options, TextView label) {
        mLabel = label;
        mPosition = options.mPosition;
        mSnippet = options.mSnippet;
        render();
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        render();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTitle(String title) {
        mTitle = title;
        render();
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        Drawable drawable = icon == null ? null : icon.load(mLabel.getContext());
        if (drawable != null) {
            int size = (int) (mLabel.getTextSize() * 2);
            drawable.setBounds(0, 0, size, size);
        }
        mLabel.setCompoundDrawables(drawable, null, null, null);
    }

    public void remove() {
        if (mLabel.getParent() instanceof ViewGroup)
            ((ViewGroup) mLabel.getParent()).removeView(mLabel);
    }

    private void render() {
        StringBuilder text = new StringBuilder(mTitle != null ? mTitle : "•");
        text.append('\n');
        if (mSnippet != null)
            text.append(mSnippet).append("  ");
        text.append('(').append(mPosition).append(')');
        mLabel.setText(text);
    }
}
