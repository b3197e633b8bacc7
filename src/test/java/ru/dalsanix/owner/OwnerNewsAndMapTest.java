/*
 * Registers a fresh owner and drives four screens: the news list and viewer, drivers on the map,
 * another driver's card, and the user agreement link. Map markers are TextViews whose text starts
 * with the driver's name and a newline. marker waits for one to appear, because markers load after
 * the map screen opens. Expected names, ids and phones come from the backend's fixed driver data.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dalsanix.TestBackend;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.PrivateChatActivity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalsanix.TestBackend.*;
import static ru.dalsanix.owner.OwnerSteps.*;

/** Jobs 10-13: news, drivers on the map, another driver's card, the agreement. */
@RunWith(RobolectricTestRunner.class)
public class OwnerNewsAndMapTest {

    /**
     * Unlike the home screen setup in OwnerHomeTest, this keeps the read news set; news clears it
     * itself.
     */
    private static DriverProfileActivity home(String name) throws Exception {
        Intent intent = activate(freshPhone(), name);
        return Robolectric.buildActivity(DriverProfileActivity.class, intent).setup().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The map's marker label of the driver with this name. */
    private static TextView marker(MapActivity map, String name) {
        // Polls until the label exists, then searches again to return it.
        TestBackend.await("the markers", () -> label(map.getWindow().getDecorView(), name) != null);
        return label(map.getWindow().getDecorView(), name);
    }

    /**
     * Depth first, returning the first label whose text starts with the title plus a newline.
     * Pablo therefore matches "Pablo\n…" but not "Pablo Ruiz\n…".
     */
    private static TextView label(android.view.View view, String title) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(title + "\n"))
            return (TextView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = label(((android.view.ViewGroup) view).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static MapActivity map(DriverProfileActivity home) throws Exception {
        // The map opens from the home screen's menu item.
        shadowOf(home).clickMenuItem(R.id.id_show_on_map);
        return open(MapActivity.class);
    }

    @Test
    public void news() throws Exception {
        DriverProfileActivity home = home("Fedor");
        app().getSharedPreferences(app().getPackageName(), 0).edit().remove("READEN_NEWS_KEY").commit();
        // Calls the home screen's drawer handler directly with item 5, which opens the news list.
        home.onItemClick(5);
        org.robolectric.android.controller.ActivityController<NewsActivity> list0 =
                Robolectric.buildActivity(NewsActivity.class, next(NewsActivity.class)).setup();
        NewsActivity news = list0.get();
        // The counter reads unread / read: 3 / 0 before any news is opened.
        TestBackend.await("the list", () -> text(news, R.id.id_news_counter).equals("3 / 0"));
        ListView list = (ListView) news.findViewById(R.id.id_newsView);
        assertEquals(3, list.getCount());
        list.performItemClick(null, 0, 0);
        Intent viewer = next(NewsViewerActivity.class);
        NewsViewerActivity item = Robolectric.buildActivity(NewsViewerActivity.class, viewer).setup().get();
        assertEquals(prov().getNews().get(0).getTitle(), text(item, R.id.id_title_view));
        // The date is a day, a month word and a four-digit year.
        assertTrue(text(item, R.id.id_date_view).matches("\\d{1,2} \\S+ \\d{4}"));
        assertTrue(text(item, R.id.id_description_view).length() > 0);
        android.widget.ImageView image = (android.widget.ImageView) item.findViewById(R.id.id_image_view);
        // The image loads after setup, so it is awaited.
        TestBackend.await("the image", () -> image.getDrawable() != null);
        // Viewing the first news adds its id to the read set.
        assertTrue(app().getSharedPreferences(app().getPackageName(), 0).getStringSet("READEN_NEWS_KEY", null)
                .contains(prov().getNews().get(0).getId()));
        list0.pause().resume();
        // Resuming the list recounts from that set: one read turns 3 / 0 into 2 / 1.
        assertEquals("2 / 1", text(news, R.id.id_news_counter));
    }

    @Test
    public void driversOnTheMap() throws Exception {
        DriverProfileActivity home = home("Pablo");
        // The owner, now in Buenos Aires, is on the map though he keeps his location to himself.
        rpc("updateDriverCoords", "[\"" + prov().getKey() + "\",-34.6,-58.4]");
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapActivity map = map(home);
        marker(map, "Pablo");
        // Index 0 is the left compound drawable, the status icon, compared by the resource it was
        // made from.
        Drawable free = marker(map, "Иван Петров").getCompoundDrawables()[0];
        Drawable partial = marker(map, "Сергей Смирнов").getCompoundDrawables()[0];
        assertEquals(R.drawable.map_free, shadowOf(free).getCreatedFromResId());
        assertEquals(R.drawable.map_partial, shadowOf(partial).getCreatedFromResId());
        marker(map, "Иван Петров").performClick();
        Intent card = next(ViewProfileActivity.class);
        // The card receives the tapped driver's info, id 101, and the viewer's session key as
        // initiator.
        assertEquals(101, ((OwnerInfo) card.getParcelableExtra("OWNER_INFO")).getId());
        assertEquals(prov().getKey(), card.getStringExtra("INITIATOR_KEY"));
    }

    @Test
    public void anotherDriversCard() throws Exception {
        MapActivity map = map(home("Egor"));
        marker(map, "Сергей Смирнов").performClick();
        ViewProfileActivity card = open(ViewProfileActivity.class);
        assertEquals("Сергей Смирнов", text(card, R.id.id_customer_profile_name));
        assertTrue(text(card, R.id.id_customer_profile_direction_text).startsWith("В город "));
        // The card shows the driver's direction, status and summary.
        assertEquals("Догруз", text(card, R.id.id_customer_profile_status));
        assertTrue(text(card, R.id.id_customer_profile_summary).length() > 0);
        ListView phones = (ListView) card.findViewById(R.id.id_customer_profile_phones);
        phones.performItemClick(null, 0, 0);
        // Tapping the first listed phone dials it.
        assertEquals("tel:+79160000002", shadowOf(app()).getNextStartedActivity().getDataString());
        click(card, R.id.id_view_on_map);
        // The card's map button passes the driver's info, id 102, to the map.
        assertEquals(102, ((OwnerInfo) next(MapActivity.class).getParcelableExtra("OWNER")).getId());
        click(card, R.id.id_send_message);
        Intent chat = next(PrivateChatActivity2.class);
        // Sending a message opens a private chat with private id 2 and the initiator attached.
        assertEquals(2, chat.getIntExtra("PRIVATE_ID", 0));
        assertNotNull(chat.getParcelableExtra("chatInitiator"));
    }

    @Test
    public void agreement() throws Exception {
        // From a fresh start screen to the owner's phone screen, where the agreement link sits.
        OwnerActivity owner = phoneScreen(startScreen(), freshPhone());
        TextView terms = (TextView) owner.findViewById(R.id.id_terms_of_use);
        ((android.text.Spanned) terms.getText()).getSpans(0, terms.length(), android.text.style.URLSpan.class)[0].onClick(terms);
        Intent link = shadowOf(app()).getNextStartedActivity();
        // The started intent names no component; it is resolved through the package manager, which
        // must find an activity for it or the test fails here.
        link.setComponent(new android.content.ComponentName(app(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name));
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, link).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) license.findViewById(R.id.id_license_text);
        // The license page loads the agreement text into the WebView, and the further button
        // finishes the screen.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("Пользовательское соглашение"));
        click(license, R.id.id_owner_further);
        assertTrue(license.isFinishing());
    }
}
