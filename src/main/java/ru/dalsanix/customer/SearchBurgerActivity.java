/*
 * Main search screen for activated customers, inside a NavigationLiveo drawer. onInt builds the
 * drawer items, and their list positions are what onItemClick switches on. Position 0 creates the
 * SearchImplFragment kept in m_fragment, which later takes map intents and unread counts. Each
 * onResume hands the current Firebase push token to the provider and requests the private profile.
 * responceAvailable then refreshes the name, the drawer counter, the fragment counter and the
 * launcher badge.
 */
package ru.dalsanix.customer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import br.liveo.interfaces.OnItemClickListener;
import br.liveo.interfaces.OnPrepareOptionsMenuLiveo;
import br.liveo.model.HelpLiveo;
import br.liveo.navigationliveo.NavigationLiveo;

import com.google.firebase.iid.FirebaseInstanceId;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

import ru.dalsanix.api.CustomerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;
import ru.dalsanix.app.ViewPagerActivity;

public class SearchBurgerActivity extends NavigationLiveo implements OnItemClickListener, ResponceAvailableInterface {
    private SearchImplFragment m_fragment = null;

    /**
     * Insertion order fixes the positions used in onItemClick: hidden main item 0, profile 1,
     * favourites 2, messages 3 (created with a counter), share 4, hidden item 5, instructions 6.
     */
    @Override
    public void onInt(Bundle savedInstanceState) {
        HelpLiveo helpLiveo = new HelpLiveo();

        helpLiveo.addHide(getString(R.string.basic));
        helpLiveo.add(getString(R.string.myProfile), R.drawable.icon_profile);
        helpLiveo.add("Избранные водители", R.drawable.icon_star_full);
        helpLiveo.add("Мои сообщения", R.drawable.icon_chat, 0);
        helpLiveo.add(getString(R.string.shareText), R.drawable.icon_shared);
        helpLiveo.addHide("Написать нам", R.drawable.icon_chat);
        helpLiveo.add("Инструкция", R.drawable.icon_help);
        helpLiveo.addSeparator();

        userName.setText("Ваше имя");
        userEmail.setText("");
        userBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        userBackground.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.main));

        // The second footer item leaves the app, a tap on the user header only closes the drawer,
        // and the first footer and menu-prepare listeners do nothing.
        with(this)
                .startingPosition(0) //Starting position in the list
                .addAllHelpItem(helpLiveo.getHelp())
                .colorLineSeparator(R.color.nliveo_black)
                .colorItemCounter(R.color.nliveo_white)
                .footerSecondItem("Выйти из программы", R.drawable.icon_exit)
                .setOnClickUser(onClickPhoto)
                .setOnPrepareOptionsMenu(onPrepare)
                .setOnClickFooter(onClickHelpFooter)
                .setOnClickFooterSecond(onClickFooter)
                .build();

        // Customize the elevation.
        setElevationToolBar(0.0f);

        // fillGui dereferences the provider's customer info, so that info must already exist when
        // the drawer is built.
        fillGui();

        Handler h = new Handler();
        // Posted so it runs on a later pass of the main loop, after the drawer set up above; the
        // fragment's fake burger then stands in for the toolbar button.
        h.post(new Runnable() {
            @Override
            public void run() {
                getToolbar().setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets the drawer header name and the messages item at position 3 to the unread count, then
     * the fragment's counter if it is attached. One second later it reads the count again, updates
     * the fragment and sets the launcher badge through ShortcutBadger, so a fragment attached in
     * the meantime also gets the number.
     */
    private void fillGui()
    {
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        CustomerInfo info = prov.customerInfo();
        userName.setText(info.getName());

        int msgs = info.getNotReadenMsgsCount();
        // Список писем в меню с кол-вом непрОсмотренных писем.
        setNewCounterValue(3, msgs);

        // Список писем на основном экране.
        if (null != m_fragment && m_fragment.isAdded())
            m_fragment.setupNumberOfMsgs(msgs);

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
                CustomerInfo info = prov.customerInfo();
                if (null != m_fragment && m_fragment.isAdded())
                    m_fragment.setupNumberOfMsgs(info.getNotReadenMsgsCount());
                ShortcutBadger.applyCount(SearchBurgerActivity.this.getApplicationContext(), info.getNotReadenMsgsCount());
            }
        }, 1000);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Map intents, such as those from driver cards, are ignored until the search fragment is
        // attached.
        if (null != m_fragment && m_fragment.isAdded())
            m_fragment.gotoLatLng(intent);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();

        // The token can be null before Firebase has issued one; the provider is then left with
        // whatever token it had.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (null != token)
            prov.setPushToken(token);

        prov.get_private_profile(SearchBurgerActivity.this);
    }

    /**
     * Each selection resets the toolbar elevation to zero. Position 0 replaces the container with
     * a new search fragment, position 2 acts only once a fragment exists, and position 5 or any
     * other value does nothing.
     */
    @Override
    public void onItemClick(int position) {
        setElevationToolBar(0.0f);

        Intent intent = null;
        switch (position) {
            case 0:
                FragmentManager fragmentManager = getSupportFragmentManager();
                m_fragment = new SearchImplFragment();
                fragmentManager.beginTransaction().replace(R.id.container, m_fragment).commit();
                // Реагировать только для случаев, когда выбран главный элемент меню -- пункт 0.
                m_fragment.setFakeBurgerOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openDrawer();
                    }
                });
                break;
            case 1:
                intent = new Intent(this, CustomerProfileActivity.class);
                break;
            case 2:
                if (null != m_fragment) {
                    // Переехать на избранных.
                    m_fragment.gotoBests();
                    closeDrawer();
                }
                break;
            case 3:
                intent = new Intent(this, CustomerChatsActivity2.class);
                break;
            case 4:
                // Поделиться.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);

                // Runs only when read-storage permission is not denied. If inserting the image
                // returns null, Uri.parse throws NullPointerException, which is caught, so the
                // share goes out with text and a null stream extra.
                if (ContextCompat.checkSelfPermission(SearchBurgerActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED) {
                    // Картинка одна, потому хватит 1 юри.
                    Uri imageUri = null;
                    try {
                        imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), BitmapFactory.decodeResource(getResources(), R.drawable.share), null, null));
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                }

                //set the text and the type
                shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share_text));
                // The wildcard type lets the chooser offer apps that accept text, an image, or
                // both.
                shareIntent.setType("*/*");

                //show the chooser
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
                break;
            case 6:
                intent = new Intent(this, ViewPagerActivity.class);
                break;
            default:
                break;
        }

        if(intent != null)
            startActivity(intent);
    }

    private OnPrepareOptionsMenuLiveo onPrepare = new OnPrepareOptionsMenuLiveo() {
        @Override
        public void onPrepareOptionsMenu(Menu menu, int position, boolean visible) {
        }
    };

    private View.OnClickListener onClickPhoto = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            closeDrawer();
        }
    };

    /**
     * Sends the user to the home screen instead of finishing, so this activity stays in its task.
     */
    private View.OnClickListener onClickFooter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SearchBurgerActivity.this.startActivity(intent);
            closeDrawer();
        }
    };

    private View.OnClickListener onClickHelpFooter = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public void onBackPressed()
    {
        // Back finishes the activity outright without calling the base class handling.
        finish();
    }

    /**
     * Runs when the profile request from onResume returns; the arguments are ignored and
     * everything is reread from the provider.
     */
    @Override
    public void responceAvailable(JSONObject obj, String statusMessage)
    {
        fillGui();
    }

    @Override
    public void responceCanceled()
    {

    }
}
