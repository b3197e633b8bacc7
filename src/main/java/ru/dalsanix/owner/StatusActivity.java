/*
 * Lets the owner pick one of three statuses: busy, partial (shown by the loading icon) or free.
 * Each is an icon that switches to an active drawable when selected. fillGui draws the icons from
 * the provider's cached OwnerInfo each time the screen starts or a reply arrives. A tap highlights
 * the chosen icon and writes the status into the cached OwnerInfo. It then leaves for the driver
 * profile when the owner is activated, or for the activation invite otherwise.
 */
package ru.dalsanix.owner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONObject;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;

public final class StatusActivity extends AppCompatActivity implements View.OnClickListener, ResponceAvailableInterface {

    /**
     * The three getters look the view up on every call; each returns a view from the layout set in
     * onCreate.
     */
    ImageView getBusyView() {
        return (ImageView) findViewById(R.id.id_owner_busy_view);
    }
    ImageView getLoadingView() {
        return (ImageView)findViewById(R.id.id_owner_loading_view);
    }
    ImageView getFreeView() {
        return (ImageView)findViewById(R.id.id_owner_free_view);
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_owner_status);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_phone_toolbar);
        setSupportActionBar(toolbar);

        getBusyView().setOnClickListener(this);
        getLoadingView().setOnClickListener(this);
        getFreeView().setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing in onStart redraws the icons whenever the screen becomes visible again, not
        // only when it is created.
        fillGui();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void responceAvailable(JSONObject obj, final String statusMessage) {
        fillGui();
    }

    @Override
    public void responceCanceled() {
        Toast.makeText(this, "Вероятно отсутствует интернет соединение, проверьте соединение и попробуйте еще раз.", Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Exactly one icon gets its active drawable for "busy", "partial" or "free"; any other status
     * leaves all three icons as they are.
     */
    private void fillGui()
    {
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        OwnerInfo info = prov.ownerInfo();
        String status = info.getStatus();
        if(status.equals("busy")) {
            getBusyView().setImageResource(R.drawable.icon_busy_status_active);
            getLoadingView().setImageResource(R.drawable.icon_loading_status);
            getFreeView().setImageResource(R.drawable.icon_free_status);
        }
        if(status.equals("free")) {
            getBusyView().setImageResource(R.drawable.icon_busy_status);
            getLoadingView().setImageResource(R.drawable.icon_loading_status);
            getFreeView().setImageResource(R.drawable.icon_free_status_active);
        }
        if(status.equals("partial")) {
            getBusyView().setImageResource(R.drawable.icon_busy_status);
            getLoadingView().setImageResource(R.drawable.icon_loading_status_active);
            getFreeView().setImageResource(R.drawable.icon_free_status);
        }
    }

    @Override
    public void onClick(View button) {
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

        // Stays null only for an id other than the three status views, which are the only views
        // registered with this listener.
        String currStatus = null;
        final int id = button.getId();
        switch (id) {
            case R.id.id_owner_busy_view: {
                getBusyView().setImageResource(R.drawable.icon_busy_status_active);
                getLoadingView().setImageResource(R.drawable.icon_loading_status);
                getFreeView().setImageResource(R.drawable.icon_free_status);
                currStatus = "busy";
                break; }
            case R.id.id_owner_loading_view: {
                getBusyView().setImageResource(R.drawable.icon_busy_status);
                getLoadingView().setImageResource(R.drawable.icon_loading_status_active);
                getFreeView().setImageResource(R.drawable.icon_free_status);
                currStatus = "partial";
                break; }
            case R.id.id_owner_free_view: {
                getBusyView().setImageResource(R.drawable.icon_busy_status);
                getLoadingView().setImageResource(R.drawable.icon_loading_status);
                getFreeView().setImageResource(R.drawable.icon_free_status_active);
                currStatus = "free";
                break; }
        }
        OwnerInfo info = prov.ownerInfo();
        // The status is set on the provider's cached OwnerInfo object; no request is posted from
        // this screen.
        info.setStatus(currStatus);
        if(prov.getActivated() == true) {
            Intent nextIntent = new Intent(this, DriverProfileActivity.class);
            // REORDER_TO_FRONT brings an existing DriverProfileActivity forward instead of
            // creating another one.
            nextIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The updated info is also passed along as the "info" extra.
            nextIntent.putExtra("info", info);
            startActivity( nextIntent);
            finish();
        }
        else {
            final Intent intent = new Intent(this, ActivationInviteActivity.class);
            // The non-activated path passes the phone so the invite screen has it; this screen
            // closes on either path.
            intent.putExtra("phone", prov.getPhone());
            startActivity(intent);
            finish();
        }
    }
}
