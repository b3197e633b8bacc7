/*
 * Runs a driver search screen: a two-page pager holds a list page and, when Google Play Services
 * is available, a map page. Above it, a filter panel, tonnage tabs and a location picker feed a
 * request built from one shared Filter plus the selected tonnage tab, and a favourites toggle
 * narrows what is shown. Changes lead to refreshDrivers, which posts "getDrivers" through
 * CustomerInfoProvider; the reply arrives in responceAvailable, which passes the provider's driver
 * list to the pages through onModelLoaded. The pager's enabled flag and mIsRefreshAgain keep one
 * request in flight and merge edits made in the meantime. onViewCreated must run setupPager first,
 * because most helpers reach the pages through the pager's adapter.
 */
package ru.dalsanix.customer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.appus.checkableitemviews.CheckableItemGroup;
import pro.appus.checkableitemviews.CheckableView;

import ru.dalsanix.api.CustomScrollView;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ParamsValues;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.api.StdUtils;
import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.json.JsonAdapter;
import ru.dalsanix.json.JsonFacade;
import ru.dalsanix.json.JsonLocator;

/**
 * Receives the replies to the getDrivers requests sent by refreshDrivers, through
 * responceAvailable and responceCanceled.
 */
public final class SearchImplFragment extends Fragment
    implements ResponceAvailableInterface {

    /**
     * The listener is attached to the location icon only inside setupLocation, and only when
     * location permission needs no request there. It must therefore be set before onViewCreated
     * runs, or the icon gets a null listener.
     */
    public void setFakeBurgerOnClickListener(View.OnClickListener listener) {
        mFakeListener = listener;
    }

    /**
     * Needs the fragment's view to exist, since getView() is dereferenced directly; calling it
     * before onViewCreated or after the view is destroyed throws.
     */
    public void changeFakeBurgerVisibility(boolean visibility) {
        ImageView locationIcon             = (ImageView)getView().findViewById(R.id.id_customer_search_location_icon);
        if (locationIcon != null) {
            locationIcon.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Arrows that scroll the truck-size tab strip; onViewCreated shows or hides each one depending
     * on whether the first or last tab is in view.
     */
    private View mGotoRightArrow;
    private View mGotoLeftArrow;
    /**
     * Looked up on every call rather than cached, so each caller sees the view as it is in the
     * current view hierarchy.
     */
    private View zoomInView() {
        return getView().findViewById(R.id.id_zoom_in);
    }

    private View zoomOutView() {
        return getView().findViewById(R.id.id_zoom_out);
    }

    /**
     * Caps the number of digits in the tonnage field. Both counts must be at least 1, because a
     * count of 0 builds a range such as {0,-1}, which Pattern.compile rejects.
     */
    class DecimalDigitsInputFilter implements InputFilter {
        Pattern mPattern;
        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // With (2, 1), as used for tonnage, the pattern is
            // "[0-9]{0,1}+((\.[0-9]{0,0})?)||(\.)?". It accepts an empty string, a single digit, a
            // digit followed by a point, or a lone point.
            mPattern = Pattern.compile(
                "[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0,"+ (digitsAfterZero - 1) +"})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)  {
            // The test runs on dest, the text before this edit, not on the result. Returning ""
            // drops the typed characters and null keeps them. For example, dest "7" accepts the
            // next key, dest "7." accepts it too, and dest "7.5" or "75" rejects it.
            Matcher matcher = mPattern.matcher(dest);
            return !matcher.matches() ? "" : null;
        }
    }

    private static final int REQUEST_CODE_PERMISSIONS  = 100;
    /**
     * Request code passed with the fine-location permission request in setupLocation.
     */
    private static final int REQUEST_CODE_PLAY_SERVICES = 101;
    private View.OnClickListener mFakeListener;
    /**
     * Last source place chosen in the location dialog, possibly null. It is handed back to the
     * dialog on each open so the previous choice is shown.
     */
    private PlaceInfo mCurrentPlace;
    /**
     * Filter panel page views, inflated once in onCreateView without a parent. They outlive the
     * InnerFragment pages that display them, so values and listeners set on them persist when
     * pages are recreated.
     */
    private View mCustomerSearchFilterCommon;
    private View mCustomerSearchFilterAddon;

    @SuppressLint("ValidFragment")
    public static class InnerFragment extends Fragment {
        private View mCustomerSearchFilter;

        /** For the fragment manager's restore; such a page has no view of its own. */
        public InnerFragment() {
        }

        @SuppressLint("ValidFragment")
        public InnerFragment(View filterView) {
            // The same view object is returned from every onCreateView call, so it can sit in only
            // one page's hierarchy at a time.
            mCustomerSearchFilter = filterView;
        }

        @Nullable @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // A null view here means the page shows nothing.
            return mCustomerSearchFilter;
        }

    }

    /**
     * Upper bounds given to EditFilterMinMax for the capacity, pallets and tonnage fields; each
     * field uses 1 as its lower bound.
     */
    private final static int MAX_CAPACITY = 500;
    private final static int MAX_PALLETS  = 90;
    private final static int MAX_TONNAGE  = 100;

    /**
     * Type spinner position that both the spec button selects and the SPEC_IDS hiding rule tests
     * for, so both depend on the server's order of truck types.
     */
    private final static int SPEC_POSITION = 4;
    /**
     * Tab indices in the tonnage TabLayout. TONNAGE_ANY's tab view is hidden and only selected
     * from code; SMALL and LARGE map to tonnage parameter indices 0 and 1 in getJsonFilter.
     */
    private final static int TONNAGE_ANY   = 0;
    private final static int TONNAGE_SMALL = 1;
    private final static int TONNAGE_LARGE = 2;

    /**
     * Separator between the parts of the filter caption, for example "name/capacity/ADR".
     */
    private final static char FILTER_TEXT_DELIMITER = '/';

    /**
     * Clear buttons, parallel to SPINNER_IDS: entry i clears spinner i. Both are indexed by the
     * Filter type index.
     */
    @IdRes
    private final static int[] SPINNER_CLEAR = {
        R.id.id_customer_search_filter_type_clear,
        R.id.id_customer_search_filter_awning_clear,
        R.id.id_customer_search_filter_loading_clear
    };

    /**
     * One spinner per Filter type index: 0 is truck size, 1 is the type shown in the caption by
     * its short name, 2 is the one shown by its full name.
     */
    @IdRes
    private final static int[] SPINNER_IDS = {
        R.id.id_customer_search_filter_type_spinner,
        R.id.id_customer_search_filter_awning_spinner,
        R.id.id_customer_search_filter_loading_spinner
    };

    /**
     * Checkboxes on the addon page; one shared listener tells them apart by id.
     */
    @IdRes
    private final static int[] FLAG_IDS = {
        R.id.id_customer_search_filter_koniki_flag,
        R.id.id_customer_search_filter_adr_flag,
        R.id.id_customer_search_filter_tir_flag
    };

    /**
     * Views of the truck-size selector; setupTonnage hides them while the small tonnage tab is
     * chosen.
     */
    @IdRes
    private final static int[] TYPE_IDS = {
        R.id.id_customer_search_filter_type_spinner,
        R.id.id_customer_search_filter_type_icon,
        R.id.id_customer_search_filter_type_clear,
    };

    /**
     * Views hidden while the type spinner sits at SPEC_POSITION. They live on both filter pages,
     * so lookups try the common page first and then the addon page.
     */
    @IdRes
    private final static int[] SPEC_IDS = {
        R.id.id_customer_search_filter_awning_icon,
        R.id.id_customer_search_filter_awning_spinner,
        R.id.id_customer_search_filter_awning_clear,
        R.id.id_customer_search_filter_loading_icon,
        R.id.id_customer_search_filter_loading_spinner,
        R.id.id_customer_search_filter_loading_clear,
        R.id.id_customer_search_filter_capacity_icon,
        R.id.id_customer_search_filter_capacity_icon,
        R.id.id_customer_search_filter_capacity_edit,
        R.id.id_customer_search_filter_capacity_clear,
        R.id.id_customer_search_filter_pallets_icon,
        R.id.id_customer_search_filter_pallets_edit,
        R.id.id_customer_search_filter_pallets_clear,
        R.id.id_customer_search_filter_koniki_icon,
        R.id.id_customer_search_filter_koniki_flag
    };

    static {
        // Checked when the class is initialised, so a mismatch in array lengths fails on first use
        // of the class, not later inside the spinner loop.
        Assert.assertTrue(SPINNER_CLEAR.length == SPINNER_IDS.length);
        Assert.assertTrue(SPINNER_IDS.length == Filter.getTypeCount());
    }

    /**
     * Current filter state, shared by every listener in this class and read by getJsonFilter and
     * updateFilterCaption.
     */
    private Filter mFilter = new Filter();
    /**
     * True means the pager should be on page 0 and false means page 1; switchMode applies it.
     */
    private boolean mIsList = true;
    private ParamsValues mParamsValues;
    /**
     * Drivers most recently handed to the pages, after the favourites filter; passed to
     * BestsOwnersActivity as the "OWNERS" extra.
     */
    private ArrayList<OwnerInfo> mLoaded = new ArrayList<OwnerInfo>();

    /**
     * Favourites-only mode, flipped by the bests icon; onModelLoaded reads it on each refresh.
     */
    private boolean mIsFiltrateBests = false;
    /**
     * Set when refreshDrivers is called while a request is pending; responceAvailable then sends
     * one more request.
     */
    private boolean mIsRefreshAgain = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_search, container, false);
        // Makes the root fill its container whatever params the inflater produced.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        mCustomerSearchFilterCommon = inflater.inflate(R.layout.customer_search_filter_common, null);
        // Inflated with a null parent, so any layout params on their root elements are not applied
        // until a page adds them to a container.
        mCustomerSearchFilterAddon = inflater.inflate(R.layout.customer_search_filter_addon, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*
            Create pager of tonnage and its mode.
         */
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // Loaded before the setup calls because setupFilterCommon and getJsonFilter read spinner
        // values and tonnage ids from it.
        mParamsValues = prov.getParamsValues();
        // Must come first: the later helpers call getPagerFragment, which dereferences the pager's
        // adapter.
        setupPager();
        setupTonnage();
        setupFilter();
        setupLocation();
        // Sends the first request with the restored filter. setupMode then calls switchMode, which
        // makes onModelLoaded keep retrying until both pager pages exist.
        refreshDrivers();
        setupMode();


        mGotoRightArrow = getView().findViewById(R.id.arrow_right);
        mGotoLeftArrow = getView().findViewById(R.id.arrow_left);
        // The favourites hint starts hidden; onModelLoaded shows it when favourites mode finds
        // nothing to show.
        getCreateYourBests().setVisibility(View.GONE);

        View chatsItem = getView().findViewById(R.id.id_customer_bests_chat);
        // Chats entry is only for activated customers; switchMode also hides it outside list mode.
        chatsItem.setVisibility(prov.getCustomerActivated() ? View.VISIBLE : View.GONE);
        chatsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getContext(), BestsOwnersActivity.class);
                // Sends the drivers currently shown, so in favourites mode only the matched
                // favourites are passed.
                intent.putExtra("OWNERS", mLoaded);
                getContext().startActivity(intent);
            }
        });

        final CustomScrollView hs = (CustomScrollView)getView().findViewById(R.id.id_types_tabs);

        mGotoRightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls the tab strip 100 pixels per tap in either direction.
                hs.smoothScrollBy(100, 0);
            }
        });

        mGotoLeftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hs.smoothScrollBy(-100, 0);
            }
        });

        // The strip starts scrolled to its left edge, so only the right arrow shows until the user
        // scrolls.
        mGotoLeftArrow.setVisibility(View.GONE);
        hs.setOnScrollChangedListener(new CustomScrollView.OnScrollChangedListener(){
            public void onScrollChanged(int l, int t, int oldl, int oldt) {

                View xs = getView().findViewById(R.id.id_xs_button);
                View spec  = getView().findViewById(R.id.id_spec_button);
                Rect scrollBounds = new Rect();

                hs.getHitRect(scrollBounds);
                // getLocalVisibleRect returns false when the view is entirely scrolled out. The
                // left arrow appears once the first tab leaves view, and the right arrow once the
                // last tab leaves view.
                if(xs.getLocalVisibleRect(scrollBounds)) {
                    mGotoLeftArrow.setVisibility(View.GONE);
                }
                else {
                    mGotoLeftArrow.setVisibility(View.VISIBLE);
                }

                if (spec.getLocalVisibleRect(scrollBounds)) {
                    mGotoRightArrow.setVisibility(View.GONE);
                }
                else {
                    mGotoRightArrow.setVisibility(View.VISIBLE);
                }
            }
        });

        // The zoom and show-me buttons act only when page 1 is a registered MapImplPage; if the
        // page is not yet created or is an ErrorPage, the tap does nothing.
        zoomInView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapImplPage fragment = null;
                Fragment pagerFragment = getPagerFragment(1);
                if (pagerFragment instanceof MapImplPage) {
                    fragment = (MapImplPage) pagerFragment;
                }

                if (fragment != null) {
                    fragment.zoomIn();
                }
            }
        });

        zoomOutView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapImplPage fragment = null;
                Fragment pagerFragment = getPagerFragment(1);
                if (pagerFragment instanceof MapImplPage) {
                    fragment = (MapImplPage) pagerFragment;
                }

                if (fragment != null) {
                    fragment.zoomOut();
                }
            }
        });

        getShowMeView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapImplPage fragment = null;
                Fragment pagerFragment = getPagerFragment(1);
                if (pagerFragment instanceof MapImplPage) {
                    fragment = (MapImplPage) pagerFragment;
                }

                if (fragment != null) {
                    fragment.gotoCustomer();
                }
            }
        });

        getBestsView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling only changes what onModelLoaded shows, but a new request is still sent,
                // and the list is refiltered when its reply arrives.
                mIsFiltrateBests = !mIsFiltrateBests;
                getBestsView().setImageResource(mIsFiltrateBests ? R.drawable.icon_star_circle_down : R.drawable.icon_star_circle);
                if (!mIsFiltrateBests) {
                    // The hint is hidden when leaving favourites mode; entering the mode does not
                    // hide it on its own.
                    getCreateYourBests().setVisibility(View.GONE);
                }

                refreshDrivers();
            }
        });

        // If page 1 is not a registered MapImplPage at this moment, the show-me button starts
        // hidden.
        Fragment fragment = getPagerFragment(1);
        boolean isMap = fragment instanceof MapImplPage;

        getBestsView().setVisibility(prov.getCustomerActivated() ? View.VISIBLE : View.GONE);
        getShowMeView().setVisibility(!isMap ? View.GONE : View.VISIBLE);
    }

    /**
     * Acts as a tap on the bests icon, so each call toggles favourites mode instead of just
     * turning it on.
     */
    public void gotoBests() {
        View v = getBestsView();
        v.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        if (prov.getCustomerActivated()) {
            // Refreshes the customer's private profile on every resume, without a result callback.
            prov.get_private_profile(null);
        }
    }

    /**
     * Package-visible read of the current mode: true for page 0.
     */
    boolean isList() {
        return mIsList;
    }

    @NonNull
    private View getProgressView() {
        return getView().findViewById(R.id.id_customer_search_progress);
    }

    @NonNull
    private ViewPager getPagerView() {
        return (ViewPager)getView().findViewById(R.id.id_customer_search_pager);
    }

    @NonNull
    private TabLayout getTonnageTabs() {
        return (TabLayout)getView().findViewById(R.id.id_customer_search_tonnage);
    }

    @NonNull
    private ImageView getBestsView() {
        return (ImageView)getView().findViewById(R.id.id_customer_search_best);
    }

    /**
     * Returns null for a page the pager has not instantiated yet or has destroyed. It throws if
     * setupPager has not set the adapter.
     */
    @Nullable
    private Fragment getPagerFragment(int position) {
        SearchPagerAdapter searchAdapter = (SearchPagerAdapter)getPagerView().getAdapter();
        return searchAdapter.getRegisteredFragment(position);
    }

    @NonNull
    private View getShowMeView() {
        return getView().findViewById(R.id.id_show_me);
    }

    @NonNull
    private View getCreateYourBests() {
        return getView().findViewById(R.id.id_create_bests);
    }

    /**
     * Reads the "map", "lat" and "lon" extras. Missing coordinates default to 0, and nothing
     * happens unless "map" is true.
     */
    public void gotoLatLng(Intent intent) {
        if (intent != null) {

            Bundle bundle = intent.getExtras();
            if (bundle !=null) {
                final boolean gotoMap = bundle.getBoolean("map", false);
                final double lat = bundle.getDouble("lat", 0);
                final double lon = bundle.getDouble("lon", 0);

                if (gotoMap) {
                    View listContainer = getView().findViewById(R.id.id_customer_search_list);

                    // The map move runs 1000 ms later, after the tap below has switched the pager
                    // to page 1. If page 1 is still not a MapImplPage by then, nothing moves.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MapImplPage fragment = null;
                            Fragment pagerFragment = getPagerFragment(1);
                            if (pagerFragment instanceof MapImplPage) {
                                fragment = (MapImplPage) pagerFragment;
                            }

                            if (fragment != null) {
                                fragment.gotoLatLng(new LatLng(lat, lon));
                            }
                        }
                    }, 1000);

                    Assert.assertNotNull(listContainer);
                    // The list view's listener sets mIsList to false and switches to page 1, the
                    // map.
                    listContainer.performClick();
                }

            }
        }
    }

    /**
     * Redraws the location icon with a numeric badge; a count of 0 restores the plain icon.
     */
    public void setupNumberOfMsgs(int numMsgs) {
        BitmapFactory.Options myOptions = new BitmapFactory.Options();
        myOptions.inDither = true;
        // Density scaling is turned off, so the bitmap keeps the resource's pixel size and the
        // badge geometry below is in those pixels.
        myOptions.inScaled = false;
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        myOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.threelines, myOptions);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLUE);

        Bitmap workingBitmap = Bitmap.createBitmap(bitmap);
        // decodeResource bitmaps are immutable, and Canvas needs a mutable one, hence the
        // ARGB_8888 copy.
        Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

        if (numMsgs != 0) {
            Paint textPaint = new Paint();

            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setFakeBoldText(true);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextScaleX(1f);

            Paint circlePaint = new Paint();
            circlePaint.setColor(Color.RED);
            circlePaint.setAntiAlias(true);

            // The colour from resources replaces the red set two lines above.
            circlePaint.setColor(getResources().getColor(R.color.nliveo_red_alpha_colornotification));

            Rect textBounds = new Rect();

            String txtValue = Integer.toString(numMsgs);
            // Bounds are measured before the text size is set below, so they use the paint's
            // default size.
            textPaint.getTextBounds(txtValue, 0, txtValue.length(), textBounds);
            Canvas canvas = new Canvas(mutableBitmap);

            // Badge radius relative to the icon width
            float radius = canvas.getWidth()/5;

            // The radius is the canvas width divided by 5 in integer arithmetic. For a 100 px icon
            // the radius is 20 and the text size is 30.
            textPaint.setTextSize(radius * 1.5f);

            // The badge centre sits one radius plus 5 px in from the right and bottom edges: 75 px
            // for a 100 px wide icon.
            int xlow = (int) (canvas.getClipBounds().right - radius - 5);
            int ylow = (int) (canvas.getClipBounds().bottom - radius - 5);
            canvas.drawCircle(xlow, ylow - textBounds.height()/2, radius, circlePaint);
            canvas.drawText(txtValue, xlow, ylow + radius/2, textPaint);
        }

        ImageView imageView = (ImageView)getView().findViewById(R.id.id_customer_search_location_icon);
        imageView.setAdjustViewBounds(true);
        imageView.setImageBitmap(mutableBitmap);
    }

    @NonNull
    private JSONObject getJsonFilter() {
        JSONObject result = new JSONObject();
        try {
            JSONObject filter = new JSONObject();
            PlaceInfo placeFrom = mFilter.getFromCity();
            PlaceInfo placeTo = mFilter.getToCity();
            int tonnageTab = getTonnageTabs().getSelectedTabPosition();

            if (placeFrom != null) {
                filter.put("fromCity", placeFrom.getLocation());
            }
            if (placeTo != null) {
                filter.put("toCity", placeTo.getPlaceLocation());
            }

            // Each type index whose Filter entry is set adds its own tag and value; indices with
            // no type add nothing.
            for (int i = 0; i != Filter.getTypeCount(); ++i) {
                Pair<String, String> tagAndType = mFilter.getTagAndType(i);
                if (tagAndType != null) {
                    filter.put(tagAndType.first, tagAndType.second);
                }
            }

            if (mFilter.getCapacity() != 0) {
                filter.put("capacity", mFilter.getCapacity());
            }

            if (mFilter.getPallets() != 0) {
                filter.put("pallets", mFilter.getPallets());
            }

            if (mFilter.getTonnage() != 0) {
                filter.put("tonnage", mFilter.getTonnage());
            }

            if (mFilter.isHasKoniki()) {
                filter.put("koniki", true);
            }

            if (mFilter.isHasADR()) {
                filter.put("adr", true);
            }

            if (mFilter.isHasTIR()) {
                filter.put("tir", true);
            }

            // The any tab adds no range; small and large map to tonnage parameter indices 0 and 1.
            // For example, tab 2 calls getParamId("tonnage", 1).
            switch (tonnageTab) {
                case TONNAGE_SMALL:
                case TONNAGE_LARGE:
                    filter.put("tonnageRange", mParamsValues.getParamId("tonnage", tonnageTab - 1));
                    break;
            }

            result.put("filter", filter);
        } catch (JSONException exception) {
            // A JSON failure surfaces as an unchecked exception on the UI thread instead of
            // sending a partial filter.
            throw new IllegalStateException(exception.getMessage());
        }

        Log.d(getClass().getName(), result.toString());

        return result;
    }

    /**
     * Sets up the location text and icon, or asks for location permission instead.
     */
    private void setupLocation() {
        int code = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        boolean ask = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);

        // A request is made only when permission is missing and no rationale is due. In that case
        // this call attaches no click listener to the location text or icon.
        if (code != PackageManager.PERMISSION_GRANTED && !ask) {
            ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_PLAY_SERVICES);
        }
        else {
            final TextView locationText = (TextView)getView().findViewById(R.id.id_customer_search_location_text);
            final ImageView locationIcon = (ImageView)getView().findViewById(R.id.id_customer_search_location_icon);
            // The icon runs the listener supplied through setFakeBurgerOnClickListener, not the
            // location dialog.
            locationIcon.setOnClickListener(mFakeListener);

            Assert.assertNotNull(locationText);
            Assert.assertNotNull(locationIcon);

            if (code != PackageManager.PERMISSION_DENIED && mCurrentPlace == null) {
                GoogleApiClient.ConnectionCallbacks connectListener = new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Log.w(getClass().getName(), "connected");
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.w(getClass().getName(), "suspended");
                    }
                };

                GoogleApiClient.OnConnectionFailedListener unconnectedListener = new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.w(getClass().getName(), "error " + connectionResult.getErrorCode());
                    }
                };
            }

            // One dialog instance and one result handler are built with the listener and reused
            // for every tap.
            View.OnClickListener clickListener = new View.OnClickListener() {
                private final LocationDialog mLocationDialog = new LocationDialog();
                private final String mTag = mLocationDialog.getClass().getName();
                private final FragmentManager mFragmentManager = getActivity().getFragmentManager();
                private final LocationDialog.OnResult mOnResult = new LocationDialog.OnResult() {
                    @Override
                    public void onReady(@Nullable PlaceInfo srcPlaceInfo, @Nullable PlaceInfo dstPlaceInfo) {
                        // Stored even when null, so the dialog opens empty next time after a
                        // cleared choice.
                        mCurrentPlace = srcPlaceInfo;
                        // Four cases: both places cleared, both set, only source, only
                        // destination. Only the cases with a source move the map and switch to it.
                        if (srcPlaceInfo == null && dstPlaceInfo == null) {
                            mFilter.setFromCity(null);
                            mFilter.setToCity(null);
                            locationText.setText(Html.fromHtml(getString(R.string.string_customer_search_location_any)));
                        }
                        else if (srcPlaceInfo != null && dstPlaceInfo != null) {
                            mFilter.setFromCity(srcPlaceInfo);
                            mFilter.setToCity(dstPlaceInfo);
                            locationText.setText(Html.fromHtml(getString(
                                R.string.string_customer_search_location_both,
                                srcPlaceInfo.getCity(), dstPlaceInfo.getCity())));
                            View listContainer = getView().findViewById(R.id.id_customer_search_list);

                            MapImplPage mapFragment = null;

                            Fragment pagerFragment = getPagerFragment(1);
                            if (pagerFragment instanceof MapImplPage) {
                                mapFragment = (MapImplPage) pagerFragment;
                            }

                            // The map is centred on the source at zoom 10 only when the place has
                            // a non-empty city name; otherwise the pager still switches to the map
                            // without moving it.
                            if (srcPlaceInfo.getCity() != null && !srcPlaceInfo.getCity().isEmpty()) {
                                if (mapFragment != null) {
                                    mapFragment.setLatLonZoom(new LatLng(srcPlaceInfo.getLatitude(), srcPlaceInfo.getLongitude()), 10.0f);
                                }
                            }

                            if (listContainer != null) {
                                // The tap on the list view switches the pager to page 1, the map.
                                listContainer.performClick();
                            }
                        }
                        else if (srcPlaceInfo != null) {
                            Assert.assertNotNull(srcPlaceInfo);
                            mFilter.setFromCity(srcPlaceInfo);
                            mFilter.setToCity(null);
                            locationText.setText(Html.fromHtml(getString(
                                R.string.string_customer_search_location_source,
                                srcPlaceInfo.getCity())));
                            View listContainer = getView().findViewById(R.id.id_customer_search_list);

                            MapImplPage mapFragment = null;

                            Fragment pagerFragment = getPagerFragment(1);
                            if (pagerFragment instanceof MapImplPage) {
                                mapFragment = (MapImplPage) pagerFragment;
                            }

                            if (srcPlaceInfo.getCity() != null && !srcPlaceInfo.getCity().isEmpty()) {
                                if (mapFragment != null) {
                                    mapFragment.setLatLonZoom(new LatLng(srcPlaceInfo.getLatitude(), srcPlaceInfo.getLongitude()), 10.0f);
                                }
                            }

                            if (listContainer != null) {
                                listContainer.performClick();
                            }
                        }
                        else {
                            Assert.assertNotNull(dstPlaceInfo);
                            mFilter.setFromCity(null);
                            mFilter.setToCity(dstPlaceInfo);
                            locationText.setText(Html.fromHtml(getString(
                                R.string.string_customer_search_location_destination,
                                dstPlaceInfo.getCity())));
                        }

                        // Reached in every case, so each dialog result sends a new request.
                        refreshDrivers();
                    }
                };

                @Override
                public void onClick(@NonNull View v) {
                    // The same listener may serve both the text and the icon, hence the check for
                    // either.
                    Assert.assertTrue(locationText.equals(v) || locationIcon.equals(v));
                    mLocationDialog.setOnResultHandler(mOnResult);
                    mLocationDialog.setCurrentPlace(mCurrentPlace);
                    mLocationDialog.show(mFragmentManager, mTag);
                }
            };
            locationText.setOnClickListener(clickListener);
        }
    }

    /**
     * Builds the filter panel from the two pre-inflated pages. The panel is open exactly while
     * filterLayout is a child of filterContainer.
     */
    private void setupFilter() {
        final View button = getView().findViewById(R.id.id_customer_search_button_filter);
        final ViewGroup filterContainer = (ViewGroup)getView().findViewById(R.id.id_customer_search_filter);
        final View filterLayout = getView().findViewById(R.id.id_customer_search_filter_content);
        final TabLayout filterTabs = (TabLayout) getView().findViewById(R.id.id_customer_search_filter_tabs);
        final ViewPager filterPager = (ViewPager)getView().findViewById(R.id.id_customer_search_filter_pager);

        // Two listeners keep the tabs and the pager in step in both directions.
        filterTabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(filterPager));
        filterPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(filterTabs));

        setupFilterCommon(mCustomerSearchFilterCommon);
        setupFilterAddon(mCustomerSearchFilterAddon);

        // The page count is read from the tabs once, when the adapter is built.
        final FragmentStatePagerAdapter filterPagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            final int mCount = filterTabs.getTabCount();
            @Override
            public Fragment getItem(int position) {
                // Position 0 shows the common page; every other position shows the addon page.
                return new InnerFragment(position == 0 ? mCustomerSearchFilterCommon : mCustomerSearchFilterAddon);
            }

            @Override
            public int getCount() {
                return mCount;
            }
        };

        filterPager.setAdapter(filterPagerAdapter);
        // The panel starts closed; it is kept as a detached view and added back when opened.
        filterContainer.removeView(filterLayout);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Assert.assertTrue(button.equals(v));

                ImageView img = (ImageView) button;
                // Opening hides the map controls and the bests icon so they do not sit over the
                // panel.
                if (filterContainer.indexOfChild(filterLayout) == -1) {
                    filterContainer.addView(filterLayout);
                    img.setImageResource(R.drawable.icon_done_circle);

                    zoomInView().setVisibility(View.GONE);
                    zoomOutView().setVisibility(View.GONE);
                    getShowMeView().setVisibility(View.GONE);
                    getBestsView().setVisibility(View.GONE);

                }
                else {
                    filterContainer.removeView(filterLayout);
                    img.setImageResource(R.drawable.icon_search_setting_circle);

                    CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                    getBestsView().setVisibility(prov.getCustomerActivated() ? View.VISIBLE : View.GONE);

                    // Closing restores the bests icon by activation, and the zoom and show-me
                    // buttons only when the map view is visible.
                    View mapView = getView().findViewById(R.id.id_customer_search_map);
                    if (mapView != null) {
                        if (mapView.getVisibility() == View.VISIBLE) {
                            zoomInView().setVisibility(View.VISIBLE);
                            zoomOutView().setVisibility(View.VISIBLE);
                            getShowMeView().setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        });

        // Truck-size tabs. Checking one opens the panel and picks the matching type; unchecking
        // resets the type to none.
        final CheckableItemGroup checkableItemGroup = (CheckableItemGroup)getView().findViewById(R.id.tabs_group);
        checkableItemGroup.setOnCheckedChangeListener(new CheckableItemGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CheckableView view, int checkedId, int prev) {
                final ImageView button = (ImageView)getView().findViewById(R.id.id_customer_search_button_filter);

                // The panel is attached only if it is closed, so checking a tab never closes it.
                if (view.isChecked() && filterContainer.indexOfChild(filterLayout) == -1) {
                    filterContainer.addView(filterLayout);
                    zoomInView().setVisibility(View.GONE);
                    zoomOutView().setVisibility(View.GONE);
                    getShowMeView().setVisibility(View.GONE);
                    button.setImageResource(R.drawable.icon_done_circle);
                }

                // The type is picked 500 ms later, through the spinner, so the spinner's own
                // listener updates the Filter.
                if (view.isChecked()) {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onTopFilterClicked(view);
                        }
                    }, 500);
                }
                else {
                    // Unchecking swaps the button icon back but leaves the panel attached.
                    button.setImageResource(R.drawable.icon_search_setting_circle);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final Spinner spinner = (Spinner) mCustomerSearchFilterCommon.findViewById(R.id.id_customer_search_filter_type_spinner);
                            if (spinner != null) {
                                final AdapterView.OnItemSelectedListener trueListener = spinner.getOnItemSelectedListener();
                                // The listener is detached so that moving to the hint does not run
                                // its own update. The Filter, caption and request are updated by
                                // hand below.
                                spinner.setOnItemSelectedListener(null);
                                // The type array already ends with its hint from
                                // setupFilterCommon, so length() - 1 is the "none" position.
                                String typeTag = Filter.getTypeTag(0);
                                JSONArray jsonArray = mParamsValues.getJsonArray(typeTag);
                                // With 3 server types plus the hint, length() is 4 and position 3
                                // is the hint, which is also the adapter's getCount().
                                spinner.setSelection(jsonArray.length() - 1);
                                if (mFilter != null) {
                                    mFilter.setType(0, null);
                                }

                                updateFilterCaption();
                                refreshDrivers();

                                // Reattached in a posted task so that it is back only after the
                                // work queued by the selection change.
                                spinner.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        spinner.setOnItemSelectedListener(trueListener);
                                    }
                                });
                            }
                        }
                    }, 500);

                }
            }
        });

        updateFilterCaption();
    }

    /**
     * Selects the type spinner position for a truck-size tab. The spinner's listener then updates
     * the Filter.
     */
    private void onTopFilterClicked(CheckableView view) {
        final Spinner spinner = (Spinner) mCustomerSearchFilterCommon.findViewById(R.id.id_customer_search_filter_type_spinner);
        if (spinner != null) {
            switch (view.getId()) {
                case R.id.id_xs_button:
                    spinner.setSelection(0);
                    break;
                case R.id.id_sm_button:
                    spinner.setSelection(1);
                    break;
                case R.id.id_md_button:
                    // Positions follow the server's type array order, not the button order: md
                    // selects 3 and lg selects 2.
                    spinner.setSelection(3);
                    break;
                case R.id.id_lg_button:
                    spinner.setSelection(2);
                    break;
                case R.id.id_spec_button:
                    spinner.setSelection(SPEC_POSITION);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Wires the common page: capacity, tonnage and one spinner per Filter type, each restored from
     * mFilter before its listener is added.
     */
    private void setupFilterCommon(@NonNull View root) {
        final String[] prompts = getResources().getStringArray(R.array.string_customer_search_spinner_prompts);
        final EditText capacityEdit = (EditText)root.findViewById(R.id.id_customer_search_filter_capacity_edit);
        final ImageView capacityClear = (ImageView)root.findViewById(R.id.id_customer_search_filter_capacity_clear);

        final EditText tonnageEdit = (EditText)root.findViewById(R.id.id_customer_search_filter_tonnage_edit);
        final ImageView tonnageClear = (ImageView)root.findViewById(R.id.id_customer_search_filter_tonnage_clear);

        Assert.assertNotNull(capacityEdit);
        Assert.assertNotNull(capacityClear);

        Assert.assertNotNull(tonnageEdit);
        Assert.assertNotNull(tonnageClear);

        // Clearing sets empty text, which also runs the watcher below, so the caption and request
        // are updated through it.
        capacityClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (capacityEdit.getText().length() != 0) {
                    mFilter.setCapacity(0);
                    capacityEdit.setText(R.string.string_empty);
                    capacityClear.setImageResource(R.drawable.drawable_transparent);
                }
            }
        });

        // Restored before the watcher is added, so restoring does not send a request.
        if (mFilter.getCapacity() != 0) {
            capacityEdit.setText(String.valueOf(mFilter.getCapacity()));
            capacityClear.setImageResource(R.drawable.delete);
        }

        // Input is checked by EditFilterMinMax with a range of 1 to MAX_CAPACITY.
        capacityEdit.setFilters(new InputFilter[] {new EditFilterMinMax(1, MAX_CAPACITY)});
        capacityEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(@NonNull CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                // An empty field counts as capacity 0, which removes it from the request and hides
                // the clear icon.
                int capacityValue = StdUtils.parseInt(s.toString());
                mFilter.setCapacity(capacityValue);
                capacityClear.setImageResource(capacityValue == 0 ? R.drawable.drawable_transparent : R.drawable.delete);

                updateFilterCaption();
                refreshDrivers();
            }
        });

        tonnageClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (tonnageEdit.getText().length() != 0) {
                    mFilter.setTonnage(0.0);
                    tonnageEdit.setText(R.string.string_empty);
                    tonnageClear.setImageResource(R.drawable.drawable_transparent);
                }
            }
        });

        if (mFilter.getTonnage() != 0.0) {
            tonnageEdit.setText(String.valueOf(mFilter.getTonnage()));
            tonnageClear.setImageResource(R.drawable.delete);
        }

        // Both filters run on each edit: the range check up to MAX_TONNAGE and the digit limit of
        // two before and one after the point.
        tonnageEdit.setFilters(new InputFilter[] {new EditFilterMinMax(1, MAX_TONNAGE), new DecimalDigitsInputFilter(2, 1)});
        tonnageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(@NonNull CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                String str = s.toString();
                double tonnageValue = 0;
                if (str != null && !str.isEmpty()) {
                    try {
                        // Commas become points so that input in either format parses.
                        double ss = Double.valueOf(str.replace(',','.'));
                        // Rounds to one decimal, then turns any locale comma back into a point:
                        // "12,37" parses as 12.37, formats as "12.4" and is stored as 12.4. A
                        // parse failure leaves the value at 0.
                        tonnageValue = Double.parseDouble((new DecimalFormat("##.#")).format(ss).replace(',', '.'));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                mFilter.setTonnage(tonnageValue);
                tonnageClear.setImageResource(tonnageValue == 0 ? R.drawable.drawable_transparent : R.drawable.delete);
                // Typing a tonnage selects the hidden any tab, so the tonnage range from the small
                // or large tab is dropped from the request.
                if (tonnageValue != 0) {
                    TabLayout.Tab tab = getTonnageTabs().getTabAt(TONNAGE_ANY);
                    tab.select();
                }

                updateFilterCaption();
                refreshDrivers();
            }
        });

        // One pass per Filter type index, pairing spinner i with clear button i and the server's
        // array for that type.
        for (int i = 0; i != SPINNER_IDS.length; ++i) {
            final int index = i;
            final String typeTag = Filter.getTypeTag(i);
            final String filterType = mFilter.getType(i);
            final JSONArray jsonArray = mParamsValues.getJsonArray(typeTag);
            final ImageView clear = (ImageView)root.findViewById(SPINNER_CLEAR[i]);
            final Spinner spinner = (Spinner)root.findViewById(SPINNER_IDS[i]);

            Assert.assertNotNull(clear);
            Assert.assertNotNull(spinner);
            Assert.assertTrue(jsonArray.length() != 0);

            // Appends the hint item, so the array's last position becomes the "none" choice for
            // the spinner and for later resets.
            addArrayHint(jsonArray, mParamsValues.getJsonTitle(typeTag));

            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    // getCount() is one less than the array length, so it is the hint's position;
                    // selecting it clears the type through the listener.
                    if (spinner.getSelectedItemPosition() != spinner.getAdapter().getCount()) {
                        spinner.setSelection(spinner.getAdapter().getCount());
                    }
                }
            });

            spinner.setPrompt(prompts[i]);
            spinner.setAdapter(new JsonAdapter() {
                @Override
                public JSONArray getJsonArray() {
                    return jsonArray;
                }

                @Override
                public Context getContext() {
                    return getActivity();
                }

                @Override
                public String getIdColumnName() {
                    return "slug";
                }

                @Override
                @LayoutRes
                public int getItemResourceId() {
                    return R.layout.customer_search_filter_spinner_item;
                }

                @Override
                public int getCount() {
                    // Hides the appended hint from the count, so the drop-down lists only the
                    // server's items. For example, 4 entries give a count of 3.
                    int result = super.getCount();
                    return result != 0 ? result - 1 : 0;
                }

                @Override
                public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
                    View result = super.getView(position, convertView, parent);
                    JSONObject item = (JSONObject)getItem(position);
                    TextView textView = (TextView)result.findViewById(R.id.id_customer_search_filter_spinner_item_text);
                    ImageView iconView = (ImageView)result.findViewById(R.id.id_customer_search_filter_spinner_item_image);

                    Assert.assertNotNull(textView);
                    Assert.assertNotNull(iconView);

                    // The size spinner, index 0, shows an icon for each real item; the other
                    // spinners, and the hint in any spinner, show text.
                    if (index != 0 || position == getCount()) {
                        textView.setText(JsonFacade.getValue(item, "text", ""));
                    }
                    else {
                        iconView.setImageResource(mParamsValues.getSizeImage(JsonFacade.getValue(item, getIdColumnName(), "")));
                    }

                    return result;
                }

                @Override
                public View getDropDownView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
                    View result = getView(position, convertView, parent);
                    int padding = (int)getContext().getResources().getDimension(R.dimen.dimen_layout_padding);
                    result.setPadding(padding, padding, padding, padding);
                    return result;
                }
            });

            // A null type shows the hint; a stored slug must exist in the array, or the assertion
            // fails.
            if (filterType == null) {
                spinner.setSelection(jsonArray.length() - 1);
            }
            else {
                int position = new JsonLocator<>(jsonArray).byKey("slug", filterType).getPosition(-1);
                Assert.assertTrue(position >= 0);
                spinner.setSelection(position);
                clear.setImageResource(R.drawable.delete);
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(@NonNull AdapterView<?> parentView) {
                }

                @Override
                public void onItemSelected(@NonNull AdapterView<?> parentView, @NonNull View selectedItemView, int position, long id) {
                    Assert.assertTrue(spinner.equals(parentView));

                    // The hint position clears the type; any other position stores the item's
                    // slug.
                    if (position == parentView.getAdapter().getCount()) {
                        mFilter.setType(index, null);
                        clear.setImageResource(R.drawable.drawable_transparent);
                    }
                    else {
                        JSONObject item = (JSONObject)parentView.getItemAtPosition(position);
                        mFilter.setType(index, JsonFacade.getValue(item, "slug", ""));
                        clear.setImageResource(R.drawable.delete);
                    }

                    // Position SPEC_POSITION of the type spinner hides every SPEC_IDS view; any
                    // other position shows them again. This relies on the order of the type array
                    // sent by the server. The views are found in the filter pages even while the
                    // panel is closed.
                    if (index == 0) {
                        int visibility = position != SPEC_POSITION ? View.VISIBLE : View.GONE;
                        for (int i = 0; i != SPEC_IDS.length; ++i) {
                            View view = mCustomerSearchFilterCommon.findViewById(SPEC_IDS[i]);
                            if (view == null) {
                                view = mCustomerSearchFilterAddon.findViewById(SPEC_IDS[i]);
                            }
                            Assert.assertNotNull(view);
                            view.setVisibility(visibility);
                        }
                    }

                    // The caption and request update 500 ms later, so a quick run of selections
                    // each schedules its own update.
                    final Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateFilterCaption();
                            refreshDrivers();
                        }
                    }, 500);
                }
            });
        }
    }

    /**
     * Wires the addon page: pallets, plus the three flags through one listener that tells them
     * apart by id.
     */
    private void setupFilterAddon(@NonNull View root) {
        final EditText palletsEdit = (EditText)root.findViewById(R.id.id_customer_search_filter_pallets_edit);
        final ImageView palletsClear = (ImageView)root.findViewById(R.id.id_customer_search_filter_pallets_clear);
        final CompoundButton.OnCheckedChangeListener onCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.id_customer_search_filter_koniki_flag:
                        mFilter.setHasKoniki(isChecked);
                        break;
                    case R.id.id_customer_search_filter_adr_flag:
                        mFilter.setHasADR(isChecked);
                        break;
                    case R.id.id_customer_search_filter_tir_flag:
                        mFilter.setHasTIR(isChecked);
                        break;
                }
                updateFilterCaption();
                refreshDrivers();

            }
        };

        Assert.assertNotNull(palletsEdit);
        Assert.assertNotNull(palletsClear);

        palletsClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (palletsEdit.getText().length() != 0) {
                    mFilter.setPallets(0);
                    palletsEdit.setText(R.string.string_empty);
                    palletsClear.setImageResource(R.drawable.drawable_transparent);
                }
            }
        });

        // Restored before the watcher is added, so restoring does not send a request.
        if (mFilter.getPallets() != 0) {
            palletsEdit.setText(String.valueOf(mFilter.getPallets()));
            palletsClear.setImageResource(R.drawable.delete);
        }

        palletsEdit.setFilters(new InputFilter[] {new EditFilterMinMax(1, MAX_PALLETS)});
        palletsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(@NonNull CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(@NonNull Editable s) {
                int palletsValue = StdUtils.parseInt(s.toString());
                mFilter.setPallets(palletsValue);
                palletsClear.setImageResource(palletsValue == 0 ? R.drawable.drawable_transparent : R.drawable.delete);
                updateFilterCaption();
                refreshDrivers();
            }
        });


        // FLAG_IDS are found on the addon page, so each must exist there.
        for (int i = 0; i != FLAG_IDS.length; ++i) {
            final CheckBox checkBox = (CheckBox)root.findViewById(FLAG_IDS[i]);

            Assert.assertNotNull(checkBox);
            checkBox.setOnCheckedChangeListener(onCheckedChanged);
        }
    }

    /**
     * Links the list and map buttons to the pager. A button disables itself on a tap, so
     * onPageSelected can tell a tap from a swipe.
     */
    private void setupMode() {
        final ViewPager pagerView = getPagerView();
        final View listView = getView().findViewById(R.id.id_customer_search_list);
        final View mapView = getView().findViewById(R.id.id_customer_search_map);

        Assert.assertNotNull(pagerView);
        Assert.assertNotNull(listView);
        Assert.assertNotNull(mapView);

        // Applies the starting mode before any listener is attached.
        switchMode(pagerView);

        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Assert.assertTrue(listView.equals(view));
                // Tapping the list view switches to page 1, the map, and makes the zoom and
                // show-me buttons visible.
                mIsList = false;
                view.setEnabled(false);
                switchMode(pagerView);

                final ViewPager filterPager = (ViewPager)getView().findViewById(R.id.id_customer_search_filter_pager);
                zoomInView().setVisibility(View.VISIBLE);
                zoomOutView().setVisibility(View.VISIBLE);
                getShowMeView().setVisibility(View.VISIBLE);

                CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                getBestsView().setVisibility(prov.getCustomerActivated() ? View.VISIBLE : View.GONE);

                // findViewById finds the filter pager only while the panel is attached, so a
                // non-null, visible pager means the panel is open, and the map controls stay
                // hidden.
                if (filterPager != null) {
                    if (filterPager.getVisibility() == View.VISIBLE) {
                        zoomInView().setVisibility(View.GONE);
                        zoomOutView().setVisibility(View.GONE);
                        getShowMeView().setVisibility(View.GONE);
                    }
                }

            }
        });

        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Assert.assertTrue(mapView.equals(view));
                // Tapping the map view switches to page 0, the list.
                mIsList = true;
                view.setEnabled(false);
                switchMode(pagerView);
                zoomInView().setVisibility(View.GONE);
                zoomOutView().setVisibility(View.GONE);
                getShowMeView().setVisibility(View.GONE);
            }
        });

        pagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // A disabled button means the change came from a tap; the other button, which was
                // disabled by an earlier tap, is enabled again. A swipe instead sets the mode from
                // the page.
                if (!listView.isEnabled() || !mapView.isEnabled()) {
                    (mIsList ? mapView : listView).setEnabled(true);
                }
                else {
                    // Position 0 means list mode, anything else map mode.
                    mIsList = position == 0;
                    switchMode(pagerView);
                }
            }
        });
    }

    /**
     * Installs SearchPagerAdapter; getPagerFragment depends on it from here on.
     */
    private void setupPager() {
        final ViewPager pagerView = (ViewPager)getView().findViewById(R.id.id_customer_search_pager);
        Assert.assertNotNull(pagerView);

        FragmentStatePagerAdapter pagerAdapter = new SearchPagerAdapter();
        pagerView.setAdapter(pagerAdapter);
    }

    /**
     * Adds click behaviour to the tonnage tabs and hides the any tab, which is then selected only
     * from code.
     */
    private void setupTonnage() {
        final TabLayout tabLayout = getTonnageTabs();
        // The TabLayout's first child is its tab strip, whose children are the tab views in tab
        // order.
        final ViewGroup layoutContent = (ViewGroup)tabLayout.getChildAt(0);
        final ViewGroup layoutDefault = (ViewGroup)layoutContent.getChildAt(TONNAGE_ANY);
        final TabLayout.Tab tabDefault = tabLayout.getTabAt(TONNAGE_ANY);

        Assert.assertNotNull(tabDefault);

        // Listeners are set on the tab views inside the tab strip, not on the tabs themselves
        View.OnClickListener onClickListener = new View.OnClickListener() {
            final Runnable selectDefaultTabHandler = new Runnable() {
                @Override
                public void run() {
                    tabDefault.select();
                }
            };

            final Runnable refreshDriversHandler = new Runnable() {
                @Override
                public void run() {
                    refreshDrivers();
                }
            };

            @Override
            public void onClick(@NonNull View v) {
                EditText tonnageEdit = (EditText)mCustomerSearchFilterCommon.findViewById(R.id.id_customer_search_filter_tonnage_edit);
                Spinner typeSpinner = (Spinner)mCustomerSearchFilterCommon.findViewById(R.id.id_customer_search_filter_type_spinner);

                int positionOld = tabLayout.getSelectedTabPosition();
                // The tab's own selection is not yet applied while this listener runs, so the
                // selected position is still the previous tab.
                int positionNew = layoutContent.indexOfChild(v);

                int visibility = View.VISIBLE;

                // Tapping a new small or large tab keeps it, and small also hides the truck-size
                // views. Tapping the current tab again falls back to the any tab, which shows the
                // views again.
                if (positionOld != positionNew && positionNew != TONNAGE_ANY) {
                    if (positionNew == TONNAGE_SMALL) {
                        visibility = View.GONE;
                    }
                }
                else {
                    // Posted so that it runs after the tap's own selection of the tapped tab.
                    tabLayout.post(selectDefaultTabHandler);
                }

                if (tonnageEdit != null) {
                    tonnageEdit.setText("");
                }

                // Any tab tap clears the tonnage field and moves the type spinner to the hint;
                // both reset the matching Filter values through their listeners.
                if (typeSpinner != null) {
                    typeSpinner.setSelection(typeSpinner.getAdapter().getCount());
                }

                for (int i = 0; i != TYPE_IDS.length; ++i) {
                    View view = mCustomerSearchFilterCommon.findViewById(TYPE_IDS[i]);
                    if (view != null) {
                        view.setVisibility(visibility);
                    }
                }

                // Posted so the request reads the selected tab after the tap's selection has been
                // applied.
                tabLayout.post(refreshDriversHandler);
            }
        };

        // Each tab view is matched by position; the any tab view is hidden and gets no listener.
        for (int i = 0; i != layoutContent.getChildCount(); ++i) {
            ViewGroup tabView = (ViewGroup)layoutContent.getChildAt(i);
            if (tabView.equals(layoutDefault)) {
                tabView.setVisibility(View.GONE);
            }
            else {
                tabView.setOnClickListener(onClickListener);
            }
        }
    }

    /**
     * Builds the hint item from the keys of the first element: "text" gets the hint, "slug" gets
     * "_hint_", and other keys are left out.
     */
    private void addArrayHint(@NonNull JSONArray jsonArray, @NonNull String hint) {
        try
        {
            // An empty array throws here and is rethrown as UnsupportedOperationException;
            // setupFilterCommon asserts the array is non-empty first.
            JSONObject model = jsonArray.getJSONObject(0);
            JSONObject hintItem = new JSONObject();
            Iterator<String> iterator = model.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key.equals("text")) {
                    hintItem.put(key, hint);
                }
                else if (key.equals("slug")) {
                    hintItem.put(key, "_hint_");
                }
            }
            // Each call appends one more item, so calling it twice on the same array adds two
            // hints.
            jsonArray.put(hintItem);
        }
        catch (JSONException exception) {
            throw new UnsupportedOperationException(exception.getMessage());
        }
    }

    /**
     * Applies mIsList to the buttons and the pager, then refreshes both pages from the provider.
     */
    private void switchMode(@NonNull ViewPager viewPager) {
        final View listView = getView().findViewById(R.id.id_customer_search_list);
        final View mapView = getView().findViewById(R.id.id_customer_search_map);
        int currentItem = mIsList ? 0 : 1;

        View chatsItem = getView().findViewById(R.id.id_customer_bests_chat);
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // The chats entry shows only in list mode and only for activated customers.
        chatsItem.setVisibility(prov.getCustomerActivated() && mIsList ? View.VISIBLE : View.GONE);

        Assert.assertNotNull(listView);
        Assert.assertNotNull(mapView);
        Assert.assertNotNull(viewPager);

        if (mIsList) {
            listView.setVisibility(View.VISIBLE);
            mapView.setVisibility(View.GONE);
            zoomInView().setVisibility(View.GONE);
            zoomOutView().setVisibility(View.GONE);
            getShowMeView().setVisibility(View.GONE);
            getBestsView().setVisibility(prov.getCustomerActivated() ? View.VISIBLE : View.GONE);
        }
        else {
            mapView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            zoomInView().setVisibility(View.VISIBLE);
            zoomOutView().setVisibility(View.VISIBLE);
            getShowMeView().setVisibility(View.VISIBLE);
            getBestsView().setVisibility(prov.getCustomerActivated() ? View.VISIBLE : View.GONE);
        }

        // The page is changed only when it differs, so repeated calls do not fire onPageSelected.
        if (viewPager.getCurrentItem() != currentItem) {
            final Fragment fragment = getPagerFragment(currentItem);

            viewPager.setCurrentItem(currentItem);

            // The target page is looked up before the switch; an ErrorPage is activated only if it
            // already exists at that moment.
            if (fragment instanceof ErrorPage) {
                ErrorPage errorPage = (ErrorPage)fragment;
                errorPage.activate();
            }
        }

        // Called on every mode change, so the pages are refilled even without a new request.
        onModelLoaded();
    }

    /**
     * The caption shows the truck-size icon when a size is chosen; otherwise it shows the short
     * name of type 1. The type 2 name and the numeric and flag filters follow, joined with '/'.
     * With nothing set, the caption is hidden. A delayed call that comes after the view is gone
     * does nothing.
     */
    private void updateFilterCaption() {
        if (getView() == null) {
            return;
        }
        final ParamsValues paramsValues = CustomerInfoProvider.getInstance().getParamsValues();
        final List<String> stringList = new ArrayList<String>(Filter.getTypeCount());
        final TextView captionText = (TextView)getView().findViewById(R.id.id_customer_search_filter_caption_text);
        final ImageView captionIcon = (ImageView)getView().findViewById(R.id.id_customer_search_filter_caption_icon);

        Assert.assertNotNull(captionText);
        Assert.assertNotNull(captionIcon);

        captionIcon.setImageResource(R.drawable.drawable_transparent);

        // A truck size shows its icon and takes the place of type 1 in the text.
        if (mFilter.getType(0) != null) {
            captionIcon.setImageResource(mFilter.getImageId());
        }
        else if (mFilter.getType(1) != null) { // if no truck size, add truck type
            String type = mFilter.getType(1);
            Assert.assertNotNull(type); // type is filtrated by above if statement
            stringList.add(paramsValues.getParamShort(Filter.getTypeTag(1), type));
        }

        if (mFilter.getType(2) != null) {
            String type = mFilter.getType(2);
            Assert.assertNotNull(type); // type is filtrated by above if statement
            stringList.add(paramsValues.getParamName(Filter.getTypeTag(2), type));
        }

        if (mFilter.getCapacity() != 0) {
            stringList.add(getString(R.string.string_customer_capacity, mFilter.getCapacity()));
        }

        if (mFilter.getPallets() != 0) {
            stringList.add(getString(R.string.string_customer_pallets, mFilter.getPallets()));
        }

        if (mFilter.getTonnage() != 0) {
            stringList.add(getString(R.string.string_customer_tonnage, mFilter.getTonnage()));
        }

        if (mFilter.isHasKoniki()) {
            stringList.add(getString(R.string.string_customer_koniki));
        }

        if (mFilter.isHasADR()) {
            stringList.add(getString(R.string.string_customer_adr));
        }

        if (mFilter.isHasTIR()) {
            stringList.add(getString(R.string.string_customer_tir));
        }

        if (stringList.isEmpty()) {
            captionText.setText("");
            captionText.setVisibility(View.GONE);
        }
        else {
            // For example, type 2 set with capacity 20 and ADR gives "<type 2 name>/<capacity
            // text>/<ADR text>".
            captionText.setText(StringUtils.join(stringList, FILTER_TEXT_DELIMITER));
            captionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pager's enabled flag works as an in-flight guard. While a getDrivers request is pending
     * the pager is disabled, so further calls only mark that responceAvailable is to refresh once
     * more with the filter as it is then. A delayed call that comes after the view is gone does
     * nothing.
     */
    private void refreshDrivers() {
        if (getView() == null) {
            return;
        }
        View pagerView = getPagerView();
        if (pagerView.isEnabled()) {
            if (!mFilter.isEmpty() || getTonnageTabs().getSelectedTabPosition() != TONNAGE_ANY) {
                // Gives the pager a non-null tag while any filter or non-any tab is active; the
                // tag is not cleared here.
                pagerView.setTag(pagerView);
            }
            getProgressView().setVisibility(View.VISIBLE);
            pagerView.setEnabled(false);
            // Runs at once when called from the UI thread. The filter is read when the task runs,
            // not when it is posted.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                    JSONObject filter = getJsonFilter();
                    prov.PostAsyncJSON(SearchImplFragment.this, "getDrivers", filter);
                }
            });
        }
        else {
            mIsRefreshAgain = true;
        }
    }

    /**
     * Hands the loaded drivers to the list page and, if Play Services gave a map, to the map page.
     * Until the pager has registered both page fragments, this retries every 300 ms while the view
     * exists.
     */
    private void onModelLoaded() {
        ListImplPage listPage = (ListImplPage)getPagerFragment(0);
        MapImplPage mapPage;
        Fragment fragment =  getPagerFragment(1);
        boolean isMap = fragment instanceof MapImplPage;
        if (isMap) {
            mapPage = (MapImplPage) fragment;
        }
        else {
            mapPage = null;
        }

        if (listPage != null && fragment != null) {
            CustomerInfoProvider prov = CustomerInfoProvider.getInstance();

            ArrayList<OwnerInfo> ownerList = prov.getDrivers();
            ArrayList<OwnerInfo> shownOwners = new ArrayList<OwnerInfo>();

            // Keeps drivers whose user id is in the customer's favourites. With no customer info,
            // the favourites list is empty and nothing is kept.
            if (mIsFiltrateBests) {
                ArrayList<Integer> favs = new ArrayList<Integer>();
                if (prov.customerInfo() != null) {
                    favs = prov.customerInfo().getFavs();
                }

                for (int i = 0; i < ownerList.size(); ++i) {
                    int userId = ownerList.get(i).getUserId();

                    // A linear search for each driver, stopping at the first match, so duplicate
                    // favourite ids do not add a driver twice.
                    for (int j = 0; j < favs.size(); ++j) {
                        long id = favs.get(j);
                        if (id == userId) {
                            shownOwners.add(ownerList.get(i));
                            break;
                        }
                    }
                }
                // The hint is shown here when nothing matches but is not hidden when matches
                // exist; leaving favourites mode hides it.
                if (shownOwners.isEmpty()) {
                    getCreateYourBests().setVisibility(View.VISIBLE);

                }
            }
            else {
                shownOwners = ownerList;
            }

            // Outside favourites mode this holds the provider's own list object, not a copy.
            mLoaded = shownOwners;

            if (isMap) {
                mapPage.reset(shownOwners);
            }

            listPage.reset(shownOwners);
        }
        else {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        onModelLoaded();
                    }
                }
            }, 300);
        }
    }

    /**
     * The list and map are refreshed from the provider's driver list before the progress view is
     * hidden. Enabling the pager here is what allows the next refreshDrivers call to send a
     * request; a change made while this one was pending is sent now. A reply that arrives after
     * the view is gone is dropped.
     */
    @Override
    public void responceAvailable(JSONObject obj, String statusMessage) {
        if (getView() == null) {
            return;
        }
        // The pages are filled before the pager is enabled again, so a request sent below starts
        // after this reply's data is shown.
        onModelLoaded();
        getProgressView().setVisibility(View.GONE);
        getPagerView().setEnabled(true);
        if (mIsRefreshAgain) {
            mIsRefreshAgain = false;
            refreshDrivers();
        }
    }

    @Override
    public void responceCanceled() {

    }

    /**
     * Supplies the list page at position 0 and the map or error page at position 1, and tracks
     * live page fragments by position.
     */
    private final class SearchPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Captured from the enclosing fragment when the adapter is built.
         */
        private Context mContext = getContext();
        /**
         * Filled by instantiateItem and emptied by destroyItem, so it holds only pages the pager
         * currently has.
         */
        private SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

        /**
         * Construct the adapter.
         */
        SearchPagerAdapter() {
            super(getActivity().getSupportFragmentManager());
        }

        /**
         * Page 1 depends on Google Play Services when it is first created: a map on SUCCESS, an
         * ErrorPage for the listed failures, and null for any other result.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result = null;

            switch (position) {
                case 0:
                    result = Fragment.instantiate(mContext, ListImplPage.class.getName());
                    break;
                case 1:
                    switch (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)) {
                        case ConnectionResult.SUCCESS:
                            result = Fragment.instantiate(mContext, MapImplPage.class.getName());
                            break;
                        case ConnectionResult.SERVICE_MISSING:
                        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        case ConnectionResult.SERVICE_DISABLED:
                        case ConnectionResult.SERVICE_INVALID:
                        case ConnectionResult.SERVICE_UPDATING:
                            result = Fragment.instantiate(mContext, ErrorPage.class.getName());
                            break;
                    }
                    break;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Records the fragment, including one that the fragment manager restored instead of
         * building through getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mRegisteredFragments.put(position, fragment);
            return fragment;
        }

        /**
         * Removed before the superclass detaches it, so getRegisteredFragment never returns a
         * destroyed page.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mRegisteredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Nullable
        Fragment getRegisteredFragment(int position) {
            return mRegisteredFragments.get(position);
        }
    }

}
