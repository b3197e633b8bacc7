// Stand-in for NavigationLiveo's HelpLiveo: builds the drawer's entries in order; every entry, hidden or not, takes a position.
package br.liveo.model;

import java.util.ArrayList;
import java.util.List;

public class HelpLiveo {
    private final List<HelpItem> mItems = new ArrayList<>();

    public void add(String name, int icon) {
        mItems.add(new HelpItem(name, icon, 0, false, false));
    }

    public void add(String name, int icon, int counter) {
        mItems.add(new HelpItem(name, icon, counter, false, false));
    }

    public void addHide(String name) {
        mItems.add(new HelpItem(name, 0, 0, true, false));
    }

    public void addHide(String name, int icon) {
        mItems.add(new HelpItem(name, icon, 0, true, false));
    }

    public void addSeparator() {
        mItems.add(new HelpItem(null, 0, 0, false, true));
    }

    public List<HelpItem> getHelp() {
        return mItems;
    }
}
