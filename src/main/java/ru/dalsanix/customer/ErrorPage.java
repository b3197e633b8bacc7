/*
 * Shows an error page in place of the map when Google Play services cannot be used, with a
 * tappable message and a way to show the Play services resolution dialog. The layout is inflated
 * in onCreateView, and the text view is wired once the activity exists. Tapping the text opens the
 * Play services store listing, trying several intents in turn. A caller invokes activate() to
 * check availability again and, if the user can fix the problem, show the system dialog.
 */
package ru.dalsanix.customer;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import junit.framework.Assert;

import ru.dalsanix.app.R;

/**
 * Page shown in place of the map when Google Play services are unavailable. Tapping the text opens
 * the Google Play services store listing, and activate() offers the Play services resolution dialog.
 */
public final class ErrorPage extends Fragment {
    private static final int REQUEST_CODE = 1;

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_search_error_page, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() returns the layout inflated in onCreateView, so these assertions fail at once
        // if the layout lacks the expected text view.
        Assert.assertNotNull(getView());
        TextView textView = (TextView) getView().findViewById(R.id.id_customer_search_error_text);
        Assert.assertNotNull(textView);
        textView.setText(R.string.string_customer_search_error);
        textView.setOnClickListener(new View.OnClickListener() {
            private static final String URL_MARKET = "market://details?id=com.google.android.gms";
            private static final String URL_HTTP = "http://play.google.com/store/apps/details?id=com.google.android.gms";
            private static final String URL_WEB = "http://play.google.com/store/apps/details?id=com.google.android.gms";
            private static final String INTENT_PACKAGE = "com.android.vending";
            // The same flags go on every intent tried below.
            private static final int INTENT_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK;

            @Override
            public void onClick(@NonNull View v) {
                // Three attempts are made in order: the web listing URL in the Play Store app,
                // then the market: URL in the same app, then the web URL in any app that handles
                // it. Only the last attempt leaves the package unset, and its
                // ActivityNotFoundException is not caught.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_HTTP));
                    intent.addFlags(INTENT_FLAGS);
                    intent.setPackage(INTENT_PACKAGE);
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_MARKET));
                        intent.addFlags(INTENT_FLAGS);
                        intent.setPackage(INTENT_PACKAGE);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_WEB));
                        intent.addFlags(INTENT_FLAGS);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Queries availability on each call rather than caching it. Only user-resolvable error codes
     * show the dialog, and 0 is passed as its request code. The fragment must be attached, since
     * getContext() and getActivity() are used.
     */
    void activate() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(getContext());
        if (googleApiAvailability.isUserResolvableError(errorCode)) {
            Dialog dialog = googleApiAvailability.getErrorDialog(getActivity(), errorCode, 0);
            dialog.show();
        }
    }
}
