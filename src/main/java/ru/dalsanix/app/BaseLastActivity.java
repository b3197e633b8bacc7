/*
 * Stores the concrete subclass's class name as the last activity on every pause, so
 * DispatcherActivity can reopen it at startup.
 */
package ru.dalsanix.app;

public abstract class BaseLastActivity extends BaseBackActivity {
    @Override
    protected void onPause() {
        getPreferences().write(R.string.preference_last_activity, getClass().getName());
        super.onPause();
    }
}
