/*
 * Covers the registered owner's home screen: its header, drawer counters and drawer targets, the
 * status and direction choices, and the dispatcher phones screen. Each test registers a fresh
 * owner through activate and builds the home screen with a Robolectric controller kept in a field,
 * so later steps can pause and resume it or hand it new intents. Screens opened from home are
 * driven with the shared step helpers. Their results travel back through backHome, and the test
 * then polls the backend profile with TestBackend.await until the expected value appears.
 */
package ru.dalsanix.owner;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import br.liveo.model.HelpItem;
import ru.dalsanix.TestBackend;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.ChatHarness;
import ru.dalsanix.chat.ChatsSelectorActivity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dalsanix.TestBackend.*;
import static ru.dalsanix.owner.OwnerSteps.*;

/** Jobs 6-9: the driver's home, status, direction and dispatcher phones. */
@RunWith(RobolectricTestRunner.class)
public class OwnerHomeTest {

    /**
     * Set by home(), so home() must run before backHome or any pause and resume of the home
     * screen.
     */
    private ActivityController<DriverProfileActivity> home;

    /**
     * Registers the owner, then builds and starts the home screen from the intent that
     * registration ends with.
     */
    private DriverProfileActivity home(String phone, String name) throws Exception {
        Intent intent = activate(phone, name);
        // Removes the stored set of read news ids before the screen is set up, so the counters
        // load with nothing read; driversHome expects all 3 news unread.
        app().getSharedPreferences(app().getPackageName(), 0).edit().remove("READEN_NEWS_KEY").commit();
        home = Robolectric.buildActivity(DriverProfileActivity.class, intent).setup();
        return home.get();
    }

    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Taps the drawer item at this position (hidden items counted). */
    private static void drawer(DriverProfileActivity activity, int position) {
        // Rows are matched by item id, not by row index, so position counts hidden items. If one
        // hidden item came first, id 5 would sit at row 4; performItemClick gets that row and the
        // id.
        ListView list = OwnerSteps.find(activity.getWindow().getDecorView(), ListView.class, null);
        for (int row = 0; row < list.getCount(); row++)
            if (list.getItemIdAtPosition(row) == position)
                list.performItemClick(null, row, position);
    }

    /**
     * Returns the counter of the HelpItem whose id is position, or -1 when no row has it yet,
     * which keeps an await polling instead of failing.
     */
    private static int counter(DriverProfileActivity activity, int position) {
        ListView list = OwnerSteps.find(activity.getWindow().getDecorView(), ListView.class, null);
        for (int row = 0; row < list.getCount(); row++)
            if (list.getItemIdAtPosition(row) == position)
                return ((HelpItem) list.getItemAtPosition(row)).getCounter();
        return -1;
    }

    /** A new customer writes to the user over the chat socket. */
    private static void message(int userId) throws Exception {
        // A fresh phone authorised as user_type org yields a new session key; the chat peer opened
        // with it writes to the owner.
        String key = new JSONObject(rpc("authPhone", "{\"number\":\"" + freshPhone() + "\",\"user_type\":\"org\"}"))
                .getJSONObject("result").getString("key");
        ChatHarness.Peer customer = new ChatHarness.Peer(key);
        customer.sendPrivate(userId, "Свободен?");
        // The peer is closed only once the owner's profile reports exactly one new message.
        TestBackend.await("the sent message", () -> profile(prov().getKey()).getInt("new_msg_count") == 1);
        customer.close();
    }

    /** Follows the owner's choice back to the home screen, which sends it on. */
    private void backHome() {
        // The choice screen must bring the existing home screen forward rather than start a new
        // one. Delivering the intent through newIntent is how that reordered screen receives the
        // choice and passes it to the backend.
        Intent back = next(DriverProfileActivity.class);
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        home.newIntent(back);
    }

    @Test
    public void driversHome() throws Exception {
        DriverProfileActivity activity = home(freshPhone(), "Anton");
        // Item 5 opens NewsActivity below, so its counter is the unread news count, the same 3
        // shown in newsCount.
        TestBackend.await("the counters", () -> counter(activity, 5) == 3);
        assertEquals("Anton", activity.userName.getText().toString());
        // A new owner starts free, shown in the green primary colour.
        assertEquals("Свободен", activity.userEmail.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.nliveo_green_colorPrimary), activity.userEmail.getCurrentTextColor());
        assertEquals("Любое", text(activity, R.id.id_owner_direction).getText().toString());
        assertTrue(text(activity, R.id.id_owner_vehicle_properties).getText().toString().contains("Грузоподъёмность: 1.5 т"));
        assertEquals("3", text(activity, R.id.newsCount).getText().toString());
        assertEquals(prov().getChatsCount(), text(activity, R.id.chatCount).getText().toString());
        // A customer's message counts on the chats item and leaves the unread news under the title.
        message(prov().ownerInfo().getUserId());
        // Pausing and resuming makes the screen reload its counters. Item 4 opens the chats list
        // and now counts the one message, while the toolbar subtitle still shows the 3 unread
        // news.
        home.pause().resume();
        TestBackend.await("the message", () -> counter(activity, 4) == 1);
        assertEquals("3", activity.getToolbar().getSubtitle().toString());

        // The array is indexed by position - 1. The null at position 6 marks the share item, which
        // starts a chooser rather than a screen.
        Class<?>[] screens = {ProfileActivity.class, PhonesActivity.class, SelectTruckActivity.class,
                ChatsSelectorActivity2.class, NewsActivity.class, null, LicenseActivity.class};
        for (int position = 1; position <= 7; position++) {
            drawer(activity, position);
            // Each tap must start exactly one activity, or the started intents would pair with the
            // wrong positions.
            Intent started = shadowOf(app()).getNextStartedActivity();
            if (screens[position - 1] == null) {
                assertEquals(Intent.ACTION_CHOOSER, started.getAction());
                Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertEquals(screens[position - 1].getName(), started.getComponent().getClassName());
            }
        }
        // Help and exit are found by their text: help dials a number, and exit starts the
        // launcher's home screen.
        OwnerSteps.find(activity.getWindow().getDecorView(), TextView.class, "Помощь").performClick();
        assertEquals("tel:88005550100", shadowOf(app()).getNextStartedActivity().getDataString());
        OwnerSteps.find(activity.getWindow().getDecorView(), TextView.class, "Выйти из программы").performClick();
        assertTrue(shadowOf(app()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        shadowOf(activity).clickMenuItem(R.id.id_show_on_map);
        // The map is given the owner's session key.
        assertEquals(prov().getKey(), next(MapActivity.class).getStringExtra("KEY"));

        // With an unknown key the resume sends the user back to OwnerActivity in a cleared new
        // task and drops the activated flag, as the two asserts check.
        prov().setKey("unknown");
        home.pause().resume();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next(OwnerActivity.class).getFlags());
        assertFalse(prov().getActivated());
    }

    /** The owner marks himself busy from the home screen, and the backend holds it. */
    private void busy(DriverProfileActivity activity, String key) {
        // Shared by status and direction: taps the status block, picks busy, returns home, then
        // waits until the backend profile says busy.
        click(activity, R.id.statusLayout);
        click(open(StatusActivity.class), R.id.id_owner_busy_view);
        backHome();
        TestBackend.await("the status", () -> profile(key).getString("status").equals("busy"));
    }

    @Test
    public void status() throws Exception {
        DriverProfileActivity activity = home(freshPhone(), "Boris");
        String key = prov().getKey();
        busy(activity, key);
        // After the resume the header shows the busy text.
        home.pause().resume();
        TestBackend.await("the header", () -> activity.userEmail.getText().toString().equals("Занят"));
    }

    @Test
    public void direction() throws Exception {
        DriverProfileActivity activity = home(freshPhone(), "Gleb");
        String key = prov().getKey();
        // The location is asked for once: the screen coming back after a refusal does not ask again.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(activity, R.id.directionLayout);
        // Built by hand from the started intent instead of open, because its controller is needed
        // to pause and resume around the permission answer.
        ActivityController<DirectionActivity> asking = Robolectric.buildActivity(DirectionActivity.class, next(DirectionActivity.class)).setup();
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        // The permission request appears as an ACTION_REQUEST_PERMISSIONS intent. It is answered
        // with a denial while the screen is paused, as it would be behind the system dialog.
        shadowOf(asking.pause().get()).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        asking.resume();
        // Nothing new is started after the resume, so the refusal did not trigger a second
        // request.
        assertNull(shadowOf(app()).getNextStartedActivity());
        click(asking.get(), R.id.id_north);
        backHome();
        TestBackend.await("north", () -> profile(key).getString("direction").equals("north"));

        click(activity, R.id.directionLayout);
        DirectionActivity direction = open(DirectionActivity.class);
        click(direction, R.id.id_owner_direction_city);
        // A misspelt place is rejected with a toast naming it, and the city is not set; a second
        // tap on the city button retries with the right name.
        assertFalse(TestBackend.typePlace(direction, "Казанъ"));
        assertEquals("Место «Казанъ» не найдено", ShadowToast.getTextOfLatestToast());
        click(direction, R.id.id_owner_direction_city);
        assertTrue(TestBackend.typePlace(direction, "Казань"));
        backHome();
        TestBackend.await("the city", () -> profile(key).getString("direction").equals("city"));
        // The backend keeps the chosen city's name alongside the city direction.
        assertEquals("Казань", profile(key).getJSONObject("city").getString("name"));
        home.pause().resume();
        TestBackend.await("the city shown", () -> text(activity, R.id.id_owner_direction).getText().toString().equals("Казань"));
        assertTrue(goesToKazan(key));

        // a later status change re-sends the city without its position, and the route still finds him
        busy(activity, key);
        assertTrue(goesToKazan(key));
    }

    /** Whether the backend's search for a route to Kazan's position finds this owner. */
    private static boolean goesToKazan(String key) throws Exception {
        // Looks for drivers bound for the given coordinates and matches on the owner's user_id,
        // read from his profile by session key.
        JSONArray found = new JSONObject(rpc("getDrivers", "{\"filter\":{\"toCity\":{\"lat\":55.7963,\"lon\":49.1088}}}"))
                .getJSONObject("result").getJSONArray("drivers");
        for (int i = 0; i < found.length(); i++)
            if (found.getJSONObject(i).getInt("userId") == profile(key).getInt("user_id"))
                return true;
        return false;
    }

    @Test
    public void dispatcherPhones() throws Exception {
        // Registers an owner named Denis and waits until the stored profile has that name, so the
        // later save can be checked not to lose it.
        String phone = freshPhone();
        DriverProfileActivity activity = home(phone, "Denis");
        TestBackend.await("the profile", () -> prov().ownerInfo().getName().equals("Denis"));
        // Drawer item 2 opens PhonesActivity.
        drawer(activity, 2);
        PhonesActivity phones = open(PhonesActivity.class);
        // Opening the screen shows a dialog, which is accepted first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("+" + phone, text(phones, R.id.id_phone_number).getText().toString());
        Switch hide = (Switch) phones.findViewById(R.id.id_hide_main_phone);
        // Hiding the main phone stays disabled while there are no dispatcher phones.
        assertFalse(hide.isEnabled());
        for (String added : new String[]{"+79001112233", "+79004445566"}) {
            click(phones, R.id.id_add_phone);
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            OwnerSteps.find(dialog.getWindow().getDecorView(), IntlPhoneInput.class, null).setNumber(added);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the dialog posted to the main looper, so each added number reaches the
            // list before the next dialog opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = (ListView) phones.findViewById(R.id.id_phones_list);
        assertEquals(2, list.getCount());
        // Clears the first added number through a newly built row 0 view, leaving only the second.
        list.getAdapter().getView(0, null, list).findViewById(R.id.id_owner_phone_clear).performClick();
        assertEquals(1, list.getCount());
        // One remaining dispatcher phone is enough to allow hiding the main one.
        assertTrue(hide.isEnabled());
        hide.setChecked(true);
        click(phones, R.id.id_owner_further);
        assertTrue(phones.isFinishing());
        String key = prov().getKey();
        // Waits for the hide flag, then checks the saved list holds just the remaining number,
        // stored without its plus sign, and that the name is kept.
        TestBackend.await("the phones", () -> profile(key).getBoolean("hide_main_phone"));
        JSONObject saved = profile(key);
        assertEquals("[\"79004445566\"]", saved.getJSONArray("disp_phones").toString());
        assertEquals("Denis", saved.getString("name"));
    }
}
