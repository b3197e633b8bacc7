// Stand-in for NavigationLiveo's OnPrepareOptionsMenuLiveo: lets the screen adjust its menu for the current item and drawer state.
package br.liveo.interfaces;

import android.view.Menu;

public interface OnPrepareOptionsMenuLiveo {
    void onPrepareOptionsMenu(Menu menu, int position, boolean visible);
}
