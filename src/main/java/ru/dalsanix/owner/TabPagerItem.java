/*
 * Pairs a tab title with its fragment, both fixed at construction.
 */
package ru.dalsanix.owner;

import android.support.v4.app.Fragment;

/**
 * Holds the title of a tab together with the fragment shown in it.
 */
public class TabPagerItem {

    private final CharSequence mTitle;

    private final Fragment mFragment;


    /**
     * Both values are stored exactly as given, including null.
     */
    public TabPagerItem(CharSequence title, Fragment fragment) {
        this.mTitle = title;
        this.mFragment = fragment;
    }



    public Fragment getFragment() {
        return mFragment;
    }

    public CharSequence getTitle() {
        return mTitle;
    }
}
