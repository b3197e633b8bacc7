/*
 * Shows the instruction_pages string array in a ViewPager, one TextView per string. Pages are
 * built and removed as the pager asks for them.
 */
package ru.dalsanix.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The instructions, one swipeable page each; Back closes it.
 */
public class ViewPagerActivity extends BaseBackActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        // Final so the anonymous adapter can read it. The page count is fixed by the resource.
        final String[] pages = getResources().getStringArray(R.array.instruction_pages);
        ((ViewPager) findViewById(R.id.id_view_pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem() returns the page view itself as its key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Inflated with attachToRoot false because the view is added to the container by
                // hand below, which the pager expects instantiateItem() to do.
                TextView page = (TextView) getLayoutInflater().inflate(R.layout.instruction_page, container, false);
                page.setText(pages[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view the pager hands back keeps only the pages it currently holds
                // inside the container.
                container.removeView((View) object);
            }
        });
    }

    @Override
    protected void restoreFromBundle(@Nullable Bundle bundle) {
        // Nothing to restore
    }
}
