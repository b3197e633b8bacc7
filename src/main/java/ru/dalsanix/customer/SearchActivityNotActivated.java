/*
 * Hosts the map search fragment for customers who are not activated. The fragment is kept in a
 * field so that intents delivered later, such as show-on-map from a driver card, can move the map
 * through gotoLatLng. The fragment's fake burger button is hidden one second after creation.
 */
package ru.dalsanix.customer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import ru.dalsanix.app.R;

public class SearchActivityNotActivated extends FragmentActivity {
    private SearchImplFragment m_fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customer_search_activity_not_activated);

        //retrieve FragmentManager and setup the search fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        m_fragment = new SearchImplFragment();
        fragmentManager.beginTransaction().replace(R.id.container, m_fragment).commit();

        //hide the fake burger after 1 second
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hide 'fake' burger.
                if (null != m_fragment)
                    m_fragment.changeFakeBurgerVisibility(false);
            }
        }, 1000);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents delivered to an existing instance move the map; the launching intent is not
        // passed to gotoLatLng.
        if (null != m_fragment)
            m_fragment.gotoLatLng(intent);
    }
}
