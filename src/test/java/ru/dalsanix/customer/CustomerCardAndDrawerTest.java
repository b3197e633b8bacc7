/*
 * Robolectric tests cover what a customer sees of one driver, and the search screen's side drawer,
 * run against the test backend. A driver's card is reached by tapping the driver in the search's
 * list page. Each action on the card is judged by the intent it starts or by the provider
 * preference that stores the backend's answer. The drawer test sends a message over a raw
 * WebSocket as a seeded driver to produce an unread count, then walks the drawer's items. Native
 * graphics mode gives the drawer icon real pixels to compare.
 */
package ru.dalsanix.customer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.net.URI;
import java.time.Duration;

import br.liveo.model.HelpItem;
import ru.dalsanix.TestBackend;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.app.ViewPagerActivity;
import ru.dalsanix.chat.PrivateChatActivity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalsanix.TestBackend.*;
import static ru.dalsanix.customer.CustomerSteps.*;

/** Jobs 6 and 8: a driver's card, the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomerCardAndDrawerTest {

    @Test
    public void driverCard() throws Exception {
        ActivityController<SearchBurgerActivity> search = Robolectric.buildActivity(SearchBurgerActivity.class,
                activate(startScreen(), freshPhone(), "Борис")).setup();
        final CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        // The card of a seeded driver, whose direction, status and summary are checked below.
        ProfileActivity card = card(search.get(), "Сергей Смирнов");
        assertEquals("В город Санкт-Петербург", text(card, R.id.id_customer_profile_direction_text));
        assertEquals("Догруз", text(card, R.id.id_customer_profile_status));
        assertTrue(text(card, R.id.id_customer_profile_summary).contains("тент"));
        // Opening the card counts a view; the stored incCounter answer gains a count once the
        // backend replies.
        TestBackend.await("the view counted", () -> prov.getPreferences().read("incCounter", new JSONObject()).has("count"));

        ListView phones = (ListView) card.findViewById(R.id.id_customer_profile_phones);
        // Tapping the first phone starts the dialer with that number.
        phones.performItemClick(null, 0, 0);
        Intent dial = next(null);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79160000002", dial.getDataString());

        // The star adds the driver to favourites, and the provider's stored answer shows the
        // backend accepted it.
        click(card, R.id.id_is_choosen);
        TestBackend.await("the favourite added", () -> prov.getPreferences().read("org_add_fav_driver", new JSONObject()).has("status"));
        // The star's tag holds the id of the drawable it shows, so the waits compare it with
        // resource ids.
        final ImageView star = (ImageView) card(search.get(), "Сергей Смирнов").findViewById(R.id.id_is_choosen);
        TestBackend.await("the full star", () -> star.getTag().equals(R.drawable.icon_star_full_orange));
        // Tapping the full star on the newly opened card removes the favourite.
        star.performClick();
        TestBackend.await("the favourite removed", () -> prov.getPreferences().read("org_del_fav_driver", new JSONObject()).has("status"));
        final ImageView again = (ImageView) card(search.get(), "Сергей Смирнов").findViewById(R.id.id_is_choosen);
        TestBackend.await("the empty star", () -> again.getTag().equals(R.drawable.icon_star_empty_orange));

        click(card, R.id.id_send_message);
        Intent chat = next(PrivateChatActivity2.class);
        // The chat opens with the driver's user id, 2.
        assertEquals(2, chat.getIntExtra("PRIVATE_ID", 0));

        click(card, R.id.id_view_on_map);
        // The map button starts the search activity again. Its intent is delivered to the running
        // search as a new intent, and two seconds of main-thread time let the map page settle.
        search.newIntent(next(SearchBurgerActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MapImplPage map = null;
        for (Fragment page : search.get().getSupportFragmentManager().getFragments())
            if (page instanceof MapImplPage)
                map = (MapImplPage) page;
        // The map page's camera label, the view with id 1, shows the driver's coordinates to five
        // places and the zoom.
        assertEquals("55.70000, 37.50000 · zoom 12", ((TextView) map.getView().findViewById(1)).getText().toString());

        // a customer who is not activated is invited to register instead
        click(startScreen(), R.id.id_main_button_customer);
        click(open(InviteActivation.class), R.id.id_go_further);
        ProfileActivity limited = card(open(SearchActivityNotActivated.class), "Сергей Смирнов");
        // On the unactivated search the same card hides the favourite star.
        assertFalse(shown(limited.findViewById(R.id.id_is_choosen)));
        // Sending a message from this card leads to the invite instead of a chat.
        click(limited, R.id.id_send_message);
        next(InviteActivation.class);
    }

    @Test
    public void drawerItemsAndUnreadCount() throws Exception {
        ActivityController<SearchBurgerActivity> controller = Robolectric.buildActivity(SearchBurgerActivity.class,
                activate(startScreen(), freshPhone(), "Вера")).setup();
        SearchBurgerActivity search = controller.get();
        TestBackend.await("the name in the drawer", () -> "Вера".equals(search.userName.getText().toString()));

        // The customer's own user id, which is where the driver's message is sent.
        int me = Integer.parseInt(CustomerInfoProvider.getInstance().customerInfo().getUserId());
        // The chat socket uses the backend's port plus one. The base URL's scheme becomes ws, its
        // trailing port digits are dropped, and the backend.port property plus one is appended,
        // followed by the seeded driver's path. With the default property of 18080, the port
        // becomes 18081.
        WebSocketClient driver = new WebSocketClient(new URI(TestBackend.BASE.replace("http", "ws")
                .replaceAll("\\d+$", "") + (Integer.getInteger("backend.port", 18080) + 1) + "/seeddriver1/")) {
            // On connect, the driver sends one private message to the customer.
            public void onOpen(ServerHandshake handshake) {
                send("{\"method\":\"s_msg\",\"params\":{\"msg\":{\"toUserId\":" + me + ",\"text\":\"Здравствуйте\"}}}");
            }
            // The first reply closes the socket, which is the event the wait below watches for.
            public void onMessage(String message) {
                close();
            }
            public void onClose(int code, String reason, boolean remote) {
            }
            public void onError(Exception ex) {
            }
        };
        driver.connectBlocking();
        TestBackend.await("the message sent", () -> driver.isClosed());
        // The pause and resume cycle lets the screen pick up the new message.
        controller.pause().resume();
        // The drawer's menu is its second child, and the adapter of its ListView holds the items;
        // item 2 carries the unread counter.
        ListAdapter items = find(find(search.getWindow().getDecorView(), DrawerLayout.class).getChildAt(1), ListView.class).getAdapter();
        TestBackend.await("the unread count", () -> {
            // Each poll advances the main looper by 1.1 seconds, so a timed refresh gets a chance
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            return ((HelpItem) items.getItem(2)).getCounter() == 1;
        });
        // With an unread message, the location icon no longer matches the plain three-line image.
        Bitmap burger = ((BitmapDrawable) ((ImageView) search.findViewById(R.id.id_customer_search_location_icon)).getDrawable()).getBitmap();
        assertFalse(burger.sameAs(BitmapFactory.decodeResource(search.getResources(), R.drawable.threelines)));

        // Drawer item 1 opens the profile, item 4 a share chooser wrapping the share text, and
        // item 6 the pager activity.
        drawer(search, 1);
        next(CustomerProfileActivity.class);
        drawer(search, 4);
        Intent share = next(null);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(search.getString(R.string.share_text),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        drawer(search, 6);
        next(ViewPagerActivity.class);
        // The exit entry is the last child of the drawer's menu.
        ViewGroup menu = (ViewGroup) find(search.getWindow().getDecorView(), DrawerLayout.class).getChildAt(1);
        TextView exit = (TextView) menu.getChildAt(menu.getChildCount() - 1);
        assertEquals("Выйти из программы", exit.getText().toString());
        exit.performClick();
        // Exit leads to the home screen.
        assertTrue(next(null).hasCategory(Intent.CATEGORY_HOME));
    }

    /** Taps the driver in the list page and opens the card it starts. */
    private static ProfileActivity card(FragmentActivity search, String driver) {
        // The tap happens inside the wait, so the pages are polled until the list has loaded.
        // Returning true right after the click stops any further taps.
        TestBackend.await(driver + " listed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Fragment page : search.getSupportFragmentManager().getFragments())
                if (page instanceof ListImplPage && ((ListImplPage) page).getListAdapter() != null) {
                    ListImplPage list = (ListImplPage) page;
                    for (int i = 0; i < list.getListAdapter().getCount(); i++)
                        if (((OwnerInfo) list.getListAdapter().getItem(i)).getName().equals(driver)) {
                            list.getListView().performItemClick(null, i, i);
                            return true;
                        }
                }
            return false;
        });
        // The card is opened from the intent the tap started.
        return open(ProfileActivity.class);
    }

    private static String text(ProfileActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }
}
