// Stand-in for the NavigationLiveo drawer screen: a toolbar, a content frame (the app's R.id.container) and a drawer with header, item list and footers, all built in code.
package br.liveo.navigationliveo;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import br.liveo.interfaces.OnItemClickListener;
import br.liveo.interfaces.OnPrepareOptionsMenuLiveo;
import br.liveo.model.HelpItem;

public abstract class NavigationLiveo extends AppCompatActivity {
    /** Header views, made before onInt so the subclass can fill them there. */
    public TextView userName;
    public TextView userEmail;
    public ImageView userPhoto;
    public ImageView userBackground;

    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    private View mHeader;
    private ListView mList;
    private TextView mFooter;
    private TextView mFooterSecond;

    private final List<HelpItem> mItems = new ArrayList<>();
    /** Item position of each list row: hidden items have no row but keep their positions. */
    private final List<Integer> mRows = new ArrayList<>();
    private OnItemClickListener mListener;
    private OnPrepareOptionsMenuLiveo mOnPrepareOptionsMenu;
    private int mStartingPosition;
    private int mCurrentPosition;
    private int mSeparatorColor = 0x1F000000;
    private int mCounterColor = Color.WHITE;

    /** Builds the drawer items with with(...)...build(); called from onCreate. */
    public abstract void onInt(Bundle savedInstanceState);

    /** Makes the views, calls onInt, then picks the starting item. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDrawerLayout = new DrawerLayout(this);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        mToolbar = new Toolbar(this);
        mToolbar.setBackgroundColor(themeColor("colorPrimary", 0xFF3F51B5));
        content.addView(mToolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        int containerId = getResources().getIdentifier("container", "id", getPackageName());
        if (containerId != 0)
            container.setId(containerId);
        content.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mDrawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(Color.WHITE);
        drawer.setClickable(true);
        drawer.addView(makeHeader(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)));
        mList = new ListView(this);
        mList.setDivider(null);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
                selectItem(mRows.get(row));
                closeDrawer();
            }
        });
        drawer.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mFooter = makeFooter(drawer);
        mFooterSecond = makeFooter(drawer);
        mDrawerLayout.addView(drawer, new DrawerLayout.LayoutParams(dp(280), ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.START));
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                supportInvalidateOptionsMenu();
            }
        });

        setContentView(mDrawerLayout);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            DrawerArrowDrawable burger = new DrawerArrowDrawable(mToolbar.getContext());
            burger.setColor(Color.WHITE);
            actionBar.setHomeAsUpIndicator(burger);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        onInt(savedInstanceState);
        if (mListener != null)
            selectItem(mStartingPosition);
    }

    private View makeHeader() {
        FrameLayout header = new FrameLayout(this);
        header.setBackgroundColor(0xFF455A64);
        mHeader = header;
        userBackground = new ImageView(this);
        header.addView(userBackground, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setGravity(Gravity.BOTTOM);
        text.setPadding(dp(16), dp(16), dp(16), dp(12));
        userPhoto = new ImageView(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFB0BEC5);
        userPhoto.setImageDrawable(circle);
        text.addView(userPhoto, new LinearLayout.LayoutParams(dp(56), dp(56)));
        userName = new TextView(this);
        userName.setTextColor(Color.WHITE);
        userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        userName.setShadowLayer(2, 1, 1, Color.BLACK);
        text.addView(userName);
        userEmail = new TextView(this);
        userEmail.setTextColor(Color.WHITE);
        userEmail.setShadowLayer(2, 1, 1, Color.BLACK);
        text.addView(userEmail);
        header.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return header;
    }

    private TextView makeFooter(LinearLayout drawer) {
        TextView footer = new TextView(this);
        footer.setPadding(dp(16), dp(14), dp(16), dp(14));
        footer.setCompoundDrawablePadding(dp(24));
        footer.setTextColor(0xDE000000);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setVisibility(View.GONE);
        drawer.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return footer;
    }

    private void selectItem(int position) {
        mCurrentPosition = position;
        mAdapter.notifyDataSetChanged();
        mListener.onItemClick(position);
    }

    // The chain the subclass builds the drawer with in onInt.

    public NavigationLiveo with(OnItemClickListener listener) {
        mListener = listener;
        return this;
    }

    public NavigationLiveo startingPosition(int position) {
        mStartingPosition = position;
        return this;
    }

    public NavigationLiveo addAllHelpItem(List<HelpItem> items) {
        mItems.clear();
        mItems.addAll(items);
        return this;
    }

    public NavigationLiveo colorLineSeparator(int colorRes) {
        mSeparatorColor = ContextCompat.getColor(this, colorRes);
        return this;
    }

    public NavigationLiveo colorItemCounter(int colorRes) {
        mCounterColor = ContextCompat.getColor(this, colorRes);
        return this;
    }

    public NavigationLiveo footerItem(String title, int iconRes) {
        showFooter(mFooter, title, iconRes);
        return this;
    }

    public NavigationLiveo footerSecondItem(String title, int iconRes) {
        showFooter(mFooterSecond, title, iconRes);
        return this;
    }

    public NavigationLiveo setOnClickUser(View.OnClickListener listener) {
        mHeader.setOnClickListener(listener);
        return this;
    }

    public NavigationLiveo setOnPrepareOptionsMenu(OnPrepareOptionsMenuLiveo listener) {
        mOnPrepareOptionsMenu = listener;
        return this;
    }

    public NavigationLiveo setOnClickFooter(View.OnClickListener listener) {
        mFooter.setOnClickListener(listener);
        return this;
    }

    public NavigationLiveo setOnClickFooterSecond(View.OnClickListener listener) {
        mFooterSecond.setOnClickListener(listener);
        return this;
    }

    /** Shows the items given: hidden ones get no row. */
    public void build() {
        mRows.clear();
        for (int i = 0; i < mItems.size(); i++)
            if (!mItems.get(i).isHide())
                mRows.add(i);
        mAdapter.notifyDataSetChanged();
    }

    private void showFooter(TextView footer, String title, int iconRes) {
        footer.setText(title);
        footer.setCompoundDrawables(icon(iconRes), null, null, null);
        footer.setVisibility(View.VISIBLE);
    }

    // What the subclasses call later.

    public void setElevationToolBar(float elevation) {
        ViewCompat.setElevation(mToolbar, elevation);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /** The counter of the item at this position (hidden items counted); shown when above 0. */
    public void setNewCounterValue(int position, int value) {
        mItems.get(position).setCounter(value);
        mAdapter.notifyDataSetChanged();
    }

    /** The burger (home) button opens or closes the drawer. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
                closeDrawer();
            else
                openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hands the menu on with the current item and whether the menu shows (the drawer is closed). */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mOnPrepareOptionsMenu != null)
            mOnPrepareOptionsMenu.onPrepareOptionsMenu(menu, mCurrentPosition,
                    !mDrawerLayout.isDrawerOpen(GravityCompat.START));
        return super.onPrepareOptionsMenu(menu);
    }

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int row) {
            return mItems.get(mRows.get(row));
        }

        @Override
        public long getItemId(int row) {
            return mRows.get(row);
        }

        @Override
        public boolean isEnabled(int row) {
            return !mItems.get(mRows.get(row)).isSeparator();
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            int position = mRows.get(row);
            HelpItem item = mItems.get(position);
            if (item.isSeparator()) {
                View line = new View(NavigationLiveo.this);
                line.setBackgroundColor(mSeparatorColor);
                line.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
                return line;
            }
            LinearLayout view = new LinearLayout(NavigationLiveo.this);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setMinimumHeight(dp(48));
            view.setPadding(dp(16), 0, dp(16), 0);
            view.setBackgroundColor(position == mCurrentPosition ? 0x1F000000 : Color.TRANSPARENT);

            ImageView icon = new ImageView(NavigationLiveo.this);
            if (item.getIcon() != 0)
                icon.setImageDrawable(icon(item.getIcon()));
            view.addView(icon, new LinearLayout.LayoutParams(dp(24), dp(24)));

            TextView name = new TextView(NavigationLiveo.this);
            name.setText(item.getName());
            name.setTextColor(0xDE000000);
            name.setPadding(dp(24), 0, dp(8), 0);
            view.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            if (item.getCounter() > 0) {
                TextView counter = new TextView(NavigationLiveo.this);
                counter.setText(String.valueOf(item.getCounter()));
                counter.setTextColor(mCounterColor);
                counter.setBackgroundColor(0xFFD32F2F);
                counter.setPadding(dp(6), dp(2), dp(6), dp(2));
                view.addView(counter);
            }
            return view;
        }
    };

    private Drawable icon(int res) {
        Drawable drawable = res == 0 ? null : ContextCompat.getDrawable(this, res);
        if (drawable != null)
            drawable.setBounds(0, 0, dp(24), dp(24));
        return drawable;
    }

    private int themeColor(String attrName, int fallback) {
        int attr = getResources().getIdentifier(attrName, "attr", getPackageName());
        TypedValue value = new TypedValue();
        return attr != 0 && getTheme().resolveAttribute(attr, value, true) ? value.data : fallback;
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
