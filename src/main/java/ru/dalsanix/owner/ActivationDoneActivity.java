/*
 * Shown after a successful activation: marks the owner as activated, starts GeoLocationService,
 * asks for fine location permission, and requests news sized to the screen width. Back opens
 * DriverProfileActivity at once. When the news reply arrives, the ids of all news items held by
 * OwnerInfoProvider are saved in shared preferences.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import ru.dalsanix.api.NewsItem;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;
import ru.dalsanix.foregroundservice.GeoLocationService;

public final class ActivationDoneActivity extends AppCompatActivity implements ResponceAvailableInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_activation_done);
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        prov.setActivated(true);
        Intent intent = new Intent(this, GeoLocationService.class);
        startService(intent);
        // The answer moves the owner on to DriverProfileActivity (onRequestPermissionsResult).
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display width in pixels is sent as a string, so 1080 becomes "1080".
        int screenWidth = display.getWidth();

        prov.PostAsyncArray(this, "getNews", Integer.toString(screenWidth));
    }

    @Override
    public void onBackPressed() {
        // Opens the profile at once, without the two-second wait after the permission answer.
        Intent intent = new Intent(this, DriverProfileActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The grant results are not checked, so a denial moves on just like a grant. The task runs
        // on the Timer's own thread, not the main thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent(ActivationDoneActivity.this, DriverProfileActivity.class);
                startActivity(intent);
                finish();
            }
        };
        Timer t = new Timer();
        t.schedule(task, 2000);
    }

    @Override
    public void responceAvailable(JSONObject params, String extraData) {
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // The reply's params are not read; the items come from the provider's getNews.
        ArrayList<NewsItem> items = prov.getNews();

        SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        // A new set replaces the stored one, so ids saved earlier but missing from this list are
        // dropped.
        Set<String> ids = new HashSet<String>();
        for( int i = 0; i < items.size(); ++i)
        {
            ids.add(items.get(i).getId());
        }
        // apply writes the change to disk in the background.
        edit.putStringSet("READEN_NEWS_KEY", ids);
        edit.apply();
    }

    /**
     * A cancelled news request leaves the saved ids unchanged.
     */
    @Override
    public void responceCanceled() {

    }
}
