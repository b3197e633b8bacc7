// Stand-in for Google Maps' SupportMapFragment: instead of a rendered map, a plain view listing the markers as clickable labels.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    /** Ids callers look up: the camera caption, and the my-location button in the same parent. */
    private static final int CAPTION_ID = 1;
    private static final int MY_LOCATION_ID = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    /**
     * A FrameLayout holding the scrolling marker list and, over it, a RelativeLayout with the
     * camera caption (id 1) and the my-location button (id 2).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFFE8F0E0);

        ScrollView scroll = new ScrollView(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(pad, pad * 6, pad, pad);
        scroll.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        RelativeLayout controls = new RelativeLayout(context);
        TextView caption = new TextView(context);
        caption.setId(CAPTION_ID);
        caption.setPadding(pad, pad, pad, pad);
        caption.setTextColor(Color.BLACK);
        caption.setBackgroundColor(0xCCFFFFFF);
        RelativeLayout.LayoutParams captionParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        captionParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        captionParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        controls.addView(caption, captionParams);

        Button myLocation = new Button(context);
        myLocation.setId(MY_LOCATION_ID);
        myLocation.setText("◎");
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(myLocation, buttonParams);
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        mMap = new GoogleMap(list, caption, myLocation);
        for (OnMapReadyCallback callback : mPending)
            deliver(callback);
        mPending.clear();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /** Called back through the main looper once the view exists; posted at once if it already does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // This stub accepts a call from any thread, whereas Google Maps throws
        // IllegalStateException when getMapAsync is called off the main thread.
        if (mMap == null)
            mPending.add(callback);
        else
            deliver(callback);
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
