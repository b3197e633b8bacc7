/*
 * Lists owners passed in the fragment arguments and works in two modes chosen by IS_BESTS_FOR. In
 * the normal mode, tapping a row opens that owner's profile. In the bests-only mode, taps toggle
 * row positions in mHighlightedPositions, and selected() and owners() report those choices. The
 * inner adapter inflates each row and fills it with the owner's name, status colour, type icon,
 * logo and direction. DownloadImageTask fetches missing logos in the background, stores them on
 * the owner and refreshes the adapter. mAdapter only exists after onActivityCreated, so owners()
 * and reset() must not be called before then.
 */
package ru.dalsanix.customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.dalsanix.api.Description;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

public final class ListImplPage extends ListFragment {

    public static final String OWNERS = "OWNERS";
    public static final String IS_BESTS_FOR = "IS_BESTS_FOR";
    private SearchListAdapter mAdapter;
    private boolean mIsForBestsOnly;
    /**
     * Holds row positions, not owners, so a reset of the list clears them.
     */
    private ArrayList<Integer> mHighlightedPositions = new ArrayList<>();
    private ArrayList<OwnerInfo> mOwners;

    public ListImplPage() {
        mIsForBestsOnly = false;
        mOwners = new ArrayList<>();
    }

    /**
     * Counts highlighted rows, which only change in bests-only mode.
     */
    public int selected() {
        return mHighlightedPositions.size();
    }

    /**
     * Counts mOwners, the list the adapter was built on.
     */
    public int all() {
        return mOwners.size();
    }

    /**
     * Owners come back in the order their rows were tapped: tapping position 3 and then position 1
     * returns the owner at 3 first.
     */
    public ArrayList<OwnerInfo> owners() {
        ArrayList<OwnerInfo> result = new ArrayList<>();
        for (int i = 0; i < mHighlightedPositions.size(); i++) {
            result.add(mAdapter.getItem(mHighlightedPositions.get(i)));
        }

        return result;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customer_search_list_view, container, false);
    }

    /**
     * Arguments are read here rather than in the constructor. Without arguments, the empty list
     * from the constructor is shown and the normal mode applies.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mIsForBestsOnly = arguments.getBoolean(IS_BESTS_FOR, false);
            mOwners = arguments.getParcelableArrayList(OWNERS);
        }
        mAdapter = new SearchListAdapter(getActivity(), mOwners);
        setListAdapter(mAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!mIsForBestsOnly) {
                    OwnerInfo owner = mAdapter.getItem(position);
                    Intent intent = new Intent(getContext(), ProfileActivity.class);
                    intent.putExtra(ProfileActivity.class.getName(), owner);
                    startActivity(intent);
                } else {
                    // Integer.valueOf makes remove() drop the matching value rather than the
                    // element at that index. remove(int) would treat the position as an index and
                    // remove the wrong entry.
                    if (mHighlightedPositions.contains(position))
                        mHighlightedPositions.remove(Integer.valueOf(position));
                    else
                        mHighlightedPositions.add(Integer.valueOf(position));

                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Highlights are cleared first because they are positions in the old list and would point at
     * the wrong owners in the new one.
     */
    public void reset(@NonNull final List<OwnerInfo> definedOwners) {
        mHighlightedPositions.clear();
        mAdapter.clear();
        mAdapter.addAll(definedOwners);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * doInBackground runs off the UI thread and returns null on any failure. onPostExecute runs on
     * the UI thread, stores the result (even null) on the owner and refreshes the adapter it was
     * given. Its mAdapter field hides the fragment's field of the same name.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        OwnerInfo mOwner;
        ArrayAdapter mAdapter;

        public DownloadImageTask(ArrayAdapter adapter, OwnerInfo owner) {
            mAdapter = adapter;
            mOwner = owner;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String url = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                mOwner.setCompanyBitmap(result);
                mAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    class SearchListAdapter extends ArrayAdapter<OwnerInfo> {
        Context mContext;
        List<OwnerInfo> mList;

        public SearchListAdapter(Context context, List<OwnerInfo> data) {
            super(context, R.layout.customer_search_list_view_item, data);
            mContext = context;
            mList = data;
        }

        /**
         * Keeps the aspect ratio at the given height: a 200x100 bitmap scaled to height 90 has a
         * ratio of 2.0 and becomes 180x90.
         */
        private Bitmap rescaleBitmap(@NonNull Bitmap bitmap, int height) {
            float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
            int width = Math.round(height * aspectRatio);
            return Bitmap.createScaledBitmap(bitmap, width, height, false);
        }

        /**
         * On a display with a density of 2.0, 45 dip becomes 90 pixels.
         */
        private int dipToPixels(int dipValue) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.customer_search_list_view_item, parent, false);
            TextView textView = (TextView) view.findViewById(R.id.id_customer_search_list_view_text);
            ImageView statusView = (ImageView) view.findViewById(R.id.id_customer_search_list_view_status);
            ImageView typeView = (ImageView) view.findViewById(R.id.id_customer_search_list_view_type);
            TextView directionView = (TextView) view.findViewById(R.id.id_customer_direction_view);
            // Chosen rows show the check icon and the light primary background; all other rows use
            // the normal background.
            boolean isChoosen = mHighlightedPositions.contains(position);
            View choosenView = view.findViewById(R.id.id_choosen_icon);

            choosenView.setVisibility(isChoosen ?  View.VISIBLE : View.GONE);
            View rootView = view.findViewById(R.id.id_root_view);
            rootView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                    isChoosen ?  R.color.color_primary_light : R.color.color_background));

            OwnerInfo owner = getItem(position);
            View statusColorView = view.findViewById(R.id.id_customer_status_color_view);
            statusColorView.setBackgroundColor(ContextCompat.getColor(getActivity(),
                    owner.isFree() ? R.color.nliveo_green_colorAccent :
                            R.color.nliveo_orange_colorPrimary));
            textView.setText(owner.getName());
            // A download starts only when no logo bitmap is stored yet and the icon is not the
            // text "null". Any exception while doing this is printed, and the row is drawn without
            // a logo.
            try {
                String icon = owner.getCompanyIcon();
                if (owner.getCompanyBitmap() == null && !icon.equals("null"))
                    new DownloadImageTask(this, owner).execute(icon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            statusView.setImageBitmap(owner.getCompanyBitmap());

            typeView.setImageBitmap(rescaleBitmap(BitmapFactory.decodeResource(getResources(), owner.getImageId(false)), dipToPixels(45)));

            List<Description> directions = CustomerInfoProvider.getInstance().getDirections();
            PlaceInfo pi = owner.getPlace();

            // A real city on the owner's place wins. Otherwise the owner's direction slug is
            // looked up among the provider's directions: "anywhere" gets its own text, and any
            // other match is formatted with the direction's text. When nothing matches, the view
            // keeps its layout text.
            if (pi != null && !pi.getCity().equals("null"))
                directionView.setText(String.format(getResources().getString(R.string.string_customer_profile_direction_in), pi.getCity()));
            else {
                Description dir = null;
                for (Description direction : directions) {
                    if (direction.getSlug().equals(owner.getDirection())) {
                        dir = direction;
                        break;
                    }
                }
                if (dir != null) {
                    if (dir.getSlug().equals("anywhere"))
                        directionView.setText(getResources().getString(R.string.string_customer_profile_direction_anywhere));
                    else {
                        directionView.setText(String.format(getResources().getString(R.string.string_customer_profile_direction_on), dir.getText()));
                    }

                }
            }

            return view;
        }
    }
}
