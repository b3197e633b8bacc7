/*
 * Base activity in which the toolbar Home button and the Back key share one path, so Up always
 * behaves like Back through the superclass's onBackPressed. It creates a Preferences instance in
 * onCreate for subclasses, so getPreferences only returns a value after that call. Subclasses must
 * supply restoreFromBundle.
 */
package ru.dalsanix.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.dalsanix.api.Preferences;

public abstract class BaseBackActivity extends AppCompatActivity {
    private Preferences mPreferences;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new Preferences(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Any item other than Home returns false without calling super, so normal menu dispatch
        // continues for it.
        return (item.getItemId() == android.R.id.home) && proceedBackNavigation();
    }

    @Override
    public void onBackPressed() {
        proceedBackNavigation();
    }

    private boolean proceedBackNavigation() {
        super.onBackPressed();
        return true;
    }

    @NonNull
    public Preferences getPreferences() {
        return mPreferences;
    }

    /**
     * Восстанавливает состояние из сохранённых данных
     * @param bundle сохранённые данные, может быть {@code null}
     */
    protected abstract void restoreFromBundle(@Nullable Bundle bundle);
}
