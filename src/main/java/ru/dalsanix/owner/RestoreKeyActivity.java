/*
 * Confirms the owner's phone with an SMS code and, on success, stores the returned key and moves
 * on to the driver profile. The "new code" view posts requestCode for the provider's phone and
 * shows a waiting dialog. The "further" view posts auth with that phone and the entered code, and
 * the reply lands in responceAvailable. onCreate also fetches the news list for the screen width
 * and records every fetched item id as read in the app's private preferences. The progress dialog
 * is shared state that a timer, the handler and onPause may all dismiss.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.NewsItem;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class RestoreKeyActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {

    private static final int CUSTOMER_PERMISSIONS = 123;
    private static final int LOCATION_PERMISSION_ID = 124;
    /**
     * Set each time a new code is requested and null until then, which every dismiss call checks
     * for.
     */
    private ProgressDialog progress;
    private EditText codeEdit = null;
    private Handler mHandler = null;
    @Override
    public void onPause() {
        // Dismissing here keeps the waiting dialog from outliving the activity's window once it
        // leaves the foreground.
        super.onPause();
        if (progress != null)
            progress.dismiss();
    }

    @NonNull
    private View getProgressView() {
        final View result  = findViewById(R.id.id_owner_activation_progressBar);
        Assert.assertNotNull(result);
        return result;
    }

    @NonNull
    private View getNewKeyView() {
        return findViewById(R.id.id_owner_new_code);
    }

    @NonNull
    private View getFurtherView() {
        final View result  = findViewById(R.id.id_owner_further);
        Assert.assertNotNull(result);
        return result;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_owner_restore_key);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_toolbar);
        setSupportActionBar(toolbar);

        getFurtherView().setOnClickListener(this);

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        getNewKeyView().setOnClickListener(this);
        codeEdit = (EditText) findViewById(R.id.id_code_number);
        getProgressView().setVisibility(View.INVISIBLE);
        // Any message delivered to this handler closes the waiting dialog if one exists.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message message) {
                if(progress != null)
                    progress.dismiss();
                return true;
            }
        });

        // Location permission is asked for at start whenever it is not granted; responceAvailable
        // asks again after a successful auth.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_ID);
        }

        final String READEN_NEWS_KEY = "READEN_NEWS_KEY";

        // Получаем ширину экрана
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The screen width in pixels is sent as the getNews parameter; for example, a screen 1080
        // pixels wide posts "1080".
        final int screenWidth = display.getWidth();
        // Listener for the news reply only; a cancelled request is ignored.
        ResponceAvailableInterface r = new ResponceAvailableInterface() {
            @Override
            public void responceAvailable(final JSONObject obj, final String statusMessage) {
                OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                final ArrayList<NewsItem> news = prov.getNews();
                SharedPreferences.Editor edit = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
                // Builds a fresh set from all item ids, so the stored value replaces the earlier
                // one rather than merging with it, and duplicate ids collapse into one entry.
                Set<String> set = new HashSet<>();
                for(int i = 0; i < news.size(); i++) {
                    set.add(news.get(i).getId());
                }
                edit.putStringSet(READEN_NEWS_KEY, set);
                // commit() writes synchronously on the calling thread.
                edit.commit();
            }
            @Override
            public void responceCanceled() { }
        };
        prov.PostAsyncArray(r, "getNews", Integer.toString(screenWidth));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        return super.onTouchEvent(event);
    }


    @Override
    public void responceAvailable(JSONObject obj, final String statusMessage) {
        // Progress is hidden and the further view re-enabled before the result is examined, so
        // both happen on success and on failure.
        getProgressView().setVisibility(View.INVISIBLE);
        getFurtherView().setEnabled(true);
        try {
        // A null object is taken as a rejected phone and code pair: the code field is cleared and
        // a toast is shown.
        if(obj != null) {
            // getString throws JSONException when "key" is absent, which skips storing the key and
            // the navigation; the trace is printed and the user told.
            String key = obj.getString("key");
            OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                prov.setKey(key);
                prov.setActivated(true);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    android.support.v4.app.ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            LOCATION_PERMISSION_ID);
                }
            Intent intent = new Intent(this, DriverProfileActivity.class);
            startActivity(intent);
            // finish removes this screen, so pressing back on the driver profile does not return
            // here.
            finish();
        }
        else
        {
            codeEdit.setText("");
            Toast.makeText(this, "Не правильный номер телефона или код", Toast.LENGTH_LONG).show();
        }}
        catch( JSONException ex) {
            ex.printStackTrace();
            responceCanceled();
        }
    }

    @Override
    public void responceCanceled() {
        // Progress is hidden and the further view re-enabled, so the code can be sent again.
        getProgressView().setVisibility(View.INVISIBLE);
        getFurtherView().setEnabled(true);
        Toast.makeText(this, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG)
        .show();
    }

    @Override
    public void onClick(View button) {
        final int id = button.getId();
        if(id == getFurtherView().getId()) {
            // Dashes are stripped before sending, so "12-34" is posted as "1234"; other characters
            // pass through unchanged.
            String code = codeEdit.getText().toString().replace("-", "");
            if(code.isEmpty()) {
                Toast.makeText(this, "Введите код", Toast.LENGTH_LONG).show();
                return;
            }
            getProgressView().setVisibility(View.VISIBLE);
            // Disabled to block repeat submissions until responceAvailable enables it again.
            getFurtherView().setEnabled(false);
            final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
            prov.PostAsync(this, "auth", prov.getPhone(), code);
        }
        // Checked with a separate if rather than an else, so both ids are tested on every click.
        if(id == getNewKeyView().getId()) {
            OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
            prov.PostAsync(this, "requestCode", prov.getPhone());
            // The dialog closes after 3000 ms through the posted runnable, or earlier through
            // back, a touch outside it, or onPause.
            progress = ProgressDialog.show(this, "Ожидание смс", "Ожидайте смс с кодом подтверждения...", true);
            progress.setCanceledOnTouchOutside(true);
            progress.setCancelable(true);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (progress != null)
                        progress.dismiss();
                }
            }, 3000); // 3 seconds
        }
    }
}
