/*
 * Hosts the driver's main screen: a navigation drawer whose items open profile, phones, vehicle,
 * chat, news, sharing and agreement screens, with a header showing the owner's name, status and
 * picture. Location work runs through a Google API client built in onCreate, connected in onStart
 * and disconnected in onStop; the last known fix is kept in mLastLocation and preferences and
 * later attached to status updates arriving through onNewIntent. Each resume posts server requests
 * whose answers come back through responceAvailable, which refills the header, and through a local
 * updater, which refreshes the unread news and chat counters and the launcher badge.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import br.liveo.interfaces.OnItemClickListener;
import br.liveo.interfaces.OnPrepareOptionsMenuLiveo;
import br.liveo.model.HelpLiveo;
import br.liveo.navigationliveo.NavigationLiveo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.Set;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.ChatsSelectorActivity2;
import ru.dalsanix.foregroundservice.GeoLocationService;

public class DriverProfileActivity extends NavigationLiveo implements OnItemClickListener, ResponceAvailableInterface,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Fragment shown for drawer position 0; it stays null until that item is picked, so the
     * counter updater checks it before every use.
     */
    private MainFragment                   m_fragment = null;

    private OnPrepareOptionsMenuLiveo      onPrepare  = new OnPrepareOptionsMenuLiveo() {
        @Override
        public void onPrepareOptionsMenu(Menu menu, int position, boolean visible) {
        }
    };

    /**
     * Tapping the header user area only closes the drawer.
     */
    private View.OnClickListener onClickPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeDrawer();
        }
    };

    /**
     * Second footer item: starts the launcher's home screen in a new task, so the app goes to the
     * background while this activity is not finished.
     */
    private View.OnClickListener onClickExitFooter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            closeDrawer();
        }
    };

    /**
     * Help footer item: ACTION_DIAL opens the dialer with the number filled in; the user still has
     * to place the call.
     */
    private View.OnClickListener onClickHelpFooter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri number = Uri.parse("tel:88005550100");
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            startActivity(callIntent);
        }
    };


    @Override
    public void onCreate(Bundle savedInstance)  {
        super.onCreate(savedInstance);

        // Must run before onStart, which calls connect() on this client.
        buildGoogleApiClient();
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only coarse location is requested here; the answer arrives in
        // onRequestPermissionsResult, which starts the service and connects again if the grant
        // comes later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_ID);

        mGoogleApiClient.connect();

        // The service is started whether or not the permission is granted yet.
        startService(new Intent(this, GeoLocationService.class));

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

        // Отправляем токен устройства на сервер для FCM push-уведомлений
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is posted only when one is available; a null token skips registration until a
        // later start. A failed put still sends pushInfo with whatever fields were set.
        if (token != null) {
            JSONObject pushInfo = new JSONObject();
            try {
                pushInfo.put("osType", "android");
                pushInfo.put("osVersion", Build.VERSION.RELEASE);
                pushInfo.put("geoAccess", "always");
                pushInfo.put("geoBgUpdate", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A null receiver means nobody handles the server's answer.
            prov.PostAsync(null, "setPushToken", prov.getKey(), token, pushInfo);
        }
    }

    @Override protected void onStop() {
        super.onStop();
        // Disconnects only a live connection; the next onStart connects again.
        if(mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.private_profile_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean bResult = false;

        switch (item.getItemId()) {
            case R.id.id_show_on_map:

                Intent intent = new Intent(this, MapActivity.class);
                // The map screen gets the owner's key as its "KEY" extra.
                intent.putExtra(MapActivity.KEY, OwnerInfoProvider.getInstance().getKey());
                startActivity(intent);

                bResult = true;
                break;
            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }

        return bResult;
    }

    @Override
    public void onInt(Bundle savedInstanceState) {
        //Creating items navigation
        HelpLiveo helpLiveo = new HelpLiveo();
        // The hidden first entry takes position 0, so the visible items are numbered 1 to 7, the
        // same positions onItemClick switches on and the counter indexes 4 (chat) and 5 (news)
        // used by the updater.
        helpLiveo.addHide(getString(R.string.basic));

        helpLiveo.add(getString(R.string.myProfile),        R.drawable.icon_profile);
        helpLiveo.add(getString(R.string.phonesNumbers),    R.drawable.icon_phones);
        helpLiveo.add(getString(R.string.vehicleParameters),   R.drawable.icon_typetruck);
        helpLiveo.add(getString(R.string.chatText),         R.drawable.icon_chat,0);
        helpLiveo.add(getString(R.string.newsText),         R.drawable.icon_news,0);
        helpLiveo.add(getString(R.string.shareText),        R.drawable.icon_shared);
        helpLiveo.add(getString(R.string.userAgreementText), R.drawable.icon_profile);

        helpLiveo.addSeparator(); // Item separator

        // The first footer ("help") dials, the second ("exit") goes home.
        with(this).startingPosition(0) //Starting position in the list
                .addAllHelpItem(helpLiveo.getHelp())
                .colorLineSeparator(R.color.nliveo_black)
                .colorItemCounter(R.color.nliveo_white)

                .footerItem("Помощь", R.drawable.icon_help)
                .footerSecondItem("Выйти из программы", R.drawable.icon_exit)
                .setOnClickUser(onClickPhoto)
                .setOnPrepareOptionsMenu(onPrepare)
                .setOnClickFooter(onClickHelpFooter)
                .setOnClickFooterSecond(onClickExitFooter)
                .build();

        setElevationToolBar(0);

        fillGui();
    }

    /**
     * Fills the drawer header from the cached owner info; when it is null the header keeps its
     * text size change only. Called after the drawer is built and again on every server answer
     * that reaches responceAvailable.
     */
    private void fillGui() {
        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

        OwnerInfo info = prov.ownerInfo();

        this.userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);

        if (info != null) {
            // An empty name shows a placeholder prompt instead of a blank line.
            this.userName.setText(info.getName().isEmpty() ? "Ваше имя" : info.getName());

            // Maps the server status to a label and color: for example "partial" gives the yellow
            // "Догруз" label. A status matching none of the four leaves the label null and color
            // 0, which is a fully transparent color.
            String status = info.getStatus();
            String stat = null;
            int color = 0;
            if (status.equals("free")) {
                stat = "Свободен";
                color = getResources().getColor(R.color.nliveo_green_colorPrimary);
            }
            if (status.equals("partial")) {
                stat = "Догруз";
                color = getResources().getColor(R.color.nliveo_yellow_colorPrimary);
            }
            if (status.equals("busy")) {
                stat = "Занят";
                color = getResources().getColor(R.color.nliveo_red_colorPrimary);
            }
            if (status.equals("nonconfirmed")) {
                stat = "Не подтвержден";
                color = getResources().getColor(R.color.nliveo_white);
            }
            userEmail.setTextColor(color);
            userEmail.setText(stat);

            // The round photo is hidden; the owner's picture is shown as the header background
            // instead.
            userPhoto.setVisibility(View.INVISIBLE);

            Bitmap bm = OwnerInfoProvider.getInstance().getBitmap();
            this.userBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Falls back to the bundled background when the provider has no bitmap.
            this.userBackground.setImageBitmap(bm != null ? bm :
                    BitmapFactory.decodeResource(getResources(), R.drawable.main));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // Answer comes to responceAvailable on this activity, which either refills the header or
        // returns to OwnerActivity on a wrong key.
        prov.PostAsync(this, getString(R.string.getDriverPrivateProfile), prov.getKey());

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Screen width is sent with the news request below.
        int screenWidth = display.getWidth();

        final DriverProfileActivity activity = this;
        // Shared handler for all three requests below; every answer recomputes all counters from
        // the provider's current news, chats and owner info, so it does not matter which request
        // finished.
        ResponceAvailableInterface updater = new ResponceAvailableInterface() {
            @Override
            public void responceAvailable(JSONObject jsonObject, String s) {
                // определяем количество непрочитанных новостей
                SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
                // Read news ids are kept as a string set in the package-named preferences; an
                // absent set counts as zero read.
                Set<String> readen_set = prefs.getStringSet(
                        "READEN_NEWS_KEY", new HashSet<String>());

                OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

                // устанавливаем количество непрочитанных сообщений в чатах
                if (m_fragment != null)
                    m_fragment.setChatsCount(prov.getChatsCount());

                // устанавливаем бэйдж по количеству непрочитанных новостей и
                // их количество в левом пункте меню
                int readen  = readen_set.size();
                // Unread is total minus read: 5 news with 3 read ids gives 2, shown on drawer item
                // 5, in the fragment and on the launcher badge. If more ids are stored than news
                // exist, for example 6 read of 5, the result is -1 and the else branch clears
                // everything to 0 or empty.
                int notReaden = prov.getNews().size() - readen;
                if (notReaden > 0)
                {
                    activity.setNewCounterValue(5, notReaden);

                    String nr = Integer.toString(notReaden);
                    setNewsCount(nr);
                    ShortcutBadger.applyCount(getApplicationContext(), notReaden);
                    if (m_fragment != null)
                        m_fragment.setNewsCount(nr);
                }
                else
                {
                    activity.setNewCounterValue(5, 0);
                    setNewsCount("");
                    ShortcutBadger.applyCount(getApplicationContext(), 0);
                    if (m_fragment != null)
                        m_fragment.setNewsCount("");
                }

                // размещаем информацию о количестве поступивших сообщений в чатах
                // для водителя
                OwnerInfo info = prov.ownerInfo();
                // Chat messages set drawer item 4 only when the count is positive; a zero count
                // leaves the previous value in place.
                if (info != null && info.getMsgCount() > 0)
                {
                    activity.setNewCounterValue(4, info.getMsgCount());
                }
            }

            @Override
            public void responceCanceled() {

            }
        };

        // The news list is requested with the array variant, the other two with the object
        // variant.
        prov.PostAsyncArray(updater, "getNews", Integer.toString(screenWidth));

        // запрашиваем количество пользователей в чатах
        prov.PostAsync(updater, "chatUsersCount");
        prov.PostAsync(updater, getString(R.string.getDriverPrivateProfile), prov.getKey());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Carries a status update for the owner; intents without an "info" parcelable are ignored.
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            OwnerInfo info = extras.getParcelable("info");
            if (info == null) return;

            OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
            // When a fix is known it is saved to preferences as floats and written into info
            // before the update is sent; without one info keeps its own coordinates.
            if (mLastLocation != null)
            {
                prov.getPreferences().write("OWNER_LAT_KEY", (float) mLastLocation.getLatitude());
                prov.getPreferences().write("OWNER_LON_KEY", (float) mLastLocation.getLongitude());

                info.setLat(mLastLocation.getLatitude());
                info.setLon(mLastLocation.getLongitude());
            }

            prov.updateDriverStatus(info);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes are ignored; the code is the one sent from onStart.
        if (requestCode == LOCATION_PERMISSION_ID)
        {
// If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // permission was granted: start the location-related work
                startService(new Intent(this, GeoLocationService.class));
                // Connecting again lets onConnected read the last location now that it is allowed.
                if (!mGoogleApiClient.isConnected())
                    mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Stays null for items that do their own work, so only positions that set it launch an
        // activity at the end.
        Intent intent = null;

        setElevationToolBar(0);

        switch (position) {
            case 0:
                FragmentManager fragmentManager = getSupportFragmentManager();
                // A new fragment replaces the container each time and becomes the one the counter
                // updater writes to.
                m_fragment = new MainFragment();

                fragmentManager.beginTransaction().replace(R.id.container, m_fragment).commit();
                // Returns early because no activity is launched for this item.
                return;

            case 1:
                intent = new Intent(this, ProfileActivity.class);
                break;

            case 2:
                intent = new Intent(this, PhonesActivity.class);
                break;

            case 3:
                intent = new Intent(this, SelectTruckActivity.class);
                break;

            case 4:
                OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
                // Assumes owner info is already loaded; the initiator is built from its user id
                // and name.
                OwnerInfo info = prov.ownerInfo();

                intent = new Intent(this, ChatsSelectorActivity2.class);
                intent.putExtra("chatInitiator", new ChatInitiator(info.getUserId(), info.getName()));
                intent.putExtra("INITIATOR_KEY", OwnerInfoProvider.getInstance().getKey());
                break;

            case 5:
                intent = new Intent(this, NewsActivity.class);
                break;

            case 6:
                Intent shareIntent = new Intent();

                shareIntent.setAction(Intent.ACTION_SEND);

                // The picture is attached only when storage reading is granted; otherwise only the
                // text is shared.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_DENIED)
                {
                    Uri imageUri = null;
                    try {
                        // Inserting the bundled picture into the media store yields a content URI
                        // string; if it is null, Uri.parse throws, the catch leaves imageUri null
                        // and an empty stream extra is sent.
                        imageUri = Uri.parse(MediaStore.Images.Media
                                .insertImage(getContentResolver(), BitmapFactory.decodeResource(
                                        getResources(), R.drawable.share), null, null));
                    }
                    catch (NullPointerException ex)
                    {
                        ex.printStackTrace();
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                }

                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_text));
                // Wildcard type lets targets that accept text, images or both appear in the
                // chooser.
                shareIntent.setType("*/*");

                // Start chooser activity
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));

                break;

            case 7:
                intent = new Intent(this, LicenseActivity.class);
                break;
        }

        if (intent != null)
            startActivity(intent);
    }

    /**
     * Shows an unread count under the toolbar's title; an empty string clears it.
     */
    public void setNewsCount(String count) {
        getToolbar().setSubtitle(count);
    }

    @Override
    public void onBackPressed() {
        // Back closes this screen outright instead of going through the navigation component's
        // default handling.
        finish();
    }

    @Override
    public void responceAvailable(JSONObject json, String errorMessage) {
        // Only a failed answer whose error message carries the wrong-key text logs the owner out: the
        // cached owner is reset and OwnerActivity starts in a fresh task, clearing this one. Any
        // other answer, including failures, refills the header.
        if (json == null && errorMessage != null && !errorMessage.isEmpty() && errorMessage.contains(getResources().getString(R.string.string_owner_wrong_key))) {
            OwnerInfoProvider.getInstance().resetOwner();
            Intent intent = new Intent(this, OwnerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else fillGui();
    }

    @Override
    public void responceCanceled() {
    }

    /**
     * Request code tying the onStart permission request to its answer in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_ID = 101;

    protected GoogleApiClient mGoogleApiClient;
    /**
     * Last fix from the fused provider, null until onConnected finds one; read by onNewIntent.
     */
    protected Location        mLastLocation;




    @Override
    public void onConnected(Bundle connectionHint) {

        // Either fine or coarse permission is enough to read the last known location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {

            Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // The provider can return null when no fix exists yet, in which case the previous
            // values stay.
            if (loc != null)
            {
                mLastLocation = loc;
                OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

                prov.getPreferences().write("OWNER_LAT_KEY", (float) mLastLocation.getLatitude());
                prov.getPreferences().write("OWNER_LON_KEY", (float) mLastLocation.getLongitude());
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost. We call connect() to
        // attempt to re-establish the connection.
        Log.i(DriverProfileActivity.class.getSimpleName(), "Connection suspended");
        // Reconnects right away; onConnected then reads the location again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection is only logged; no retry is made until the next onStart.
        Log.i(DriverProfileActivity.class.getSimpleName(), "Connection failed: ConnectionResult.getErrorCode() = " +
                connectionResult.getErrorCode());
    }
}
