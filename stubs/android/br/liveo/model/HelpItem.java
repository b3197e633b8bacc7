// Stand-in for NavigationLiveo's HelpItem: one drawer entry (an item, possibly hidden, with a counter shown when above 0; or a separator).
package br.liveo.model;

public final class HelpItem {
    private final String mName;
    private final int mIcon;
    private final boolean mHide;
    private final boolean mSeparator;
    private int mCounter;

    HelpItem(String name, int icon, int counter, boolean hide, boolean separator) {
        mName = name;
        mIcon = icon;
        mCounter = counter;
        mHide = hide;
        mSeparator = separator;
    }

    public String getName() {
        return mName;
    }

    public int getIcon() {
        return mIcon;
    }

    public int getCounter() {
        return mCounter;
    }

    public void setCounter(int counter) {
        mCounter = counter;
    }

    public boolean isHide() {
        return mHide;
    }

    public boolean isSeparator() {
        return mSeparator;
    }
}
