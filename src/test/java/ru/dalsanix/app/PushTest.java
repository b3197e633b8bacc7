/*
 * Tests push handling end to end. push() builds a RemoteMessage from key/value pairs and hands it
 * to a new FCMMessageHandler. It checks the posted notification's title and text and returns the
 * intent a tap would start. News pushes lead to NewsViewerActivity and set a launcher badge to the
 * unread count. Chat pushes go through DispatcherActivity to a stack ending at the private chat,
 * and other pushes open NotificationActivity. A last test checks that the push token reaches the
 * backend for an activated owner and customer.
 */
package ru.dalsanix.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ru.dalsanix.TestBackend;
import ru.dalsanix.api.RpcRequester;
import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.ChatsSelectorActivity2;
import ru.dalsanix.chat.PrivateChatActivity2;
import ru.dalsanix.customer.CustomerChatsActivity2;
import ru.dalsanix.customer.CustomerInfoProvider;
import ru.dalsanix.customer.SearchBurgerActivity;
import ru.dalsanix.owner.DriverProfileActivity;
import ru.dalsanix.owner.NewsViewerActivity;
import ru.dalsanix.owner.OwnerInfoProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes as Firebase hands them to FCMMessageHandler, the notification they post and where a tap leads. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Broadcast action the app sends to report a badge count to launchers.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        TestBackend.start();
    }

    /** Hands the push to the app's handler and returns the intent its notification opens. */
    private Intent push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, so an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2)
            data.put(pairs[i], pairs[i + 1]);
        // Built through Robolectric so the handler has a context to post notifications with.
        FCMMessageHandler handler = Robolectric.buildService(FCMMessageHandler.class).create().get();
        handler.onMessageReceived(new RemoteMessage("sender", data, null, null));
        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(FCMMessageHandler.MESSAGE_NOTIFICATION_ID);
        // Callers must pass both a title and a body pair. Otherwise data.get() returns null and
        // the comparison with the text fails.
        assertEquals(data.get("title"), shadowOf(n).getContentTitle().toString());
        assertEquals(data.get("body"), shadowOf(n).getContentText().toString());
        // The saved intent inside the content PendingIntent is what a tap on the notification
        // would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** The badge counts the launcher was last sent. */
    private int badge() {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // Searched newest first so the latest count is returned. A badge broadcast without the
        // extra gives -1.
        for (int i = sent.size() - 1; i >= 0; i--)
            if (BADGE.equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("badge_count", -1);
        throw new AssertionError("no badge sent");
    }

    @Test
    public void newsPushOpensThatNewsAndTheBadgeCountsUnread() {
        // a launcher that takes badge counts
        ComponentName launcher = new ComponentName("home.launcher", "home.launcher.Badges");
        shadowOf(mApp.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(mApp.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();
        // Loads the news asynchronously; the wait below expects the backend to return three items.
        prov.PostAsyncArray(null, mApp.getString(R.string.getNews), "480");
        TestBackend.await("the news", () -> prov.getNews().size() == 3);
        // Marking news id 1 as read leaves two of the three unread, which is why the first badge
        // expected is 2. commit() writes synchronously, so the push sees the set.
        mApp.getSharedPreferences(mApp.getPackageName(), 0).edit()
                .putStringSet("READEN_NEWS_KEY", Collections.singleton("1")).commit();

        // The newsId extra selects which news item the tap opens.
        Intent tap = push("action", "news", "newsId", "2", "title", "Фильтр", "body", "Новое");
        assertEquals(NewsViewerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(2, badge());

        // Opening news 2 marks it as read, leaving one unread item, so the badge drops to 1.
        final NewsViewerActivity viewer = Robolectric.buildActivity(NewsViewerActivity.class, tap).setup().get();
        // The description is filled in asynchronously, so the test waits for it before reading the
        // views.
        TestBackend.await("the news text", () ->
                ((TextView) viewer.findViewById(R.id.id_description_view)).getText().length() > 0);
        assertEquals("Фильтр по тоннажу", ((TextView) viewer.findViewById(R.id.id_title_view)).getText().toString());
        assertTrue(((TextView) viewer.findViewById(R.id.id_description_view)).getText().toString()
                .contains("грузоподъёмности"));
        assertTrue(mApp.getSharedPreferences(mApp.getPackageName(), 0)
                .getStringSet("READEN_NEWS_KEY", null).contains("2"));
        assertEquals(1, badge());
    }

    /** Opens DispatcherActivity with the tap intent and returns the stack it starts, root first. */
    private List<Intent> dispatch(Intent tap) {
        // Chat taps go to DispatcherActivity first, which then starts the whole screen stack.
        assertEquals(DispatcherActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(DispatcherActivity.class, tap).setup();
        final List<Intent> started = new ArrayList<>();
        TestBackend.await("the chat stack", () -> {
            // Each pass pops the started screens newest first and inserts each at the front, so
            // the list reads root first. The wait ends once the last entry is the private chat.
            for (Intent next = shadowOf(mApp).getNextStartedActivity(); next != null;
                 next = shadowOf(mApp).getNextStartedActivity())
                started.add(0, next);
            return !started.isEmpty() && started.get(started.size() - 1).getComponent()
                    .getClassName().equals(PrivateChatActivity2.class.getName());
        });
        return started;
    }

    private static void assertStack(List<Intent> started, Class<?>... screens) {
        // The sizes must match exactly, so an extra or a missing screen fails, not just a wrong
        // order.
        assertEquals(screens.length, started.size());
        for (int i = 0; i < screens.length; i++)
            assertEquals(screens[i].getName(), started.get(i).getComponent().getClassName());
    }

    @Test
    public void chatPushOpensTheChatOverTheOwnersOrTheCustomersScreens() {
        final OwnerInfoProvider owner = OwnerInfoProvider.getInstance();
        owner.setKey("seeddriver1");
        owner.PostAsync(null, mApp.getString(R.string.getDriverPrivateProfile), "seeddriver1");
        // Waits until the asynchronous profile request has stored a profile with user_id, before
        // the chat push is dispatched.
        TestBackend.await("the owner's profile", () ->
                owner.getPreferences().read(R.string.getDriverPrivateProfile, new JSONObject()).has("user_id"));
        List<Intent> started = dispatch(push("action", "chat", "userId", "7", "title", "Заказчик",
                "body", "Привет", "user_type", "driver"));
        // With user_type driver, the stack goes through the owner's screens: main, driver profile,
        // chat list, then the private chat.
        assertStack(started, MainActivity.class, DriverProfileActivity.class, ChatsSelectorActivity2.class,
                PrivateChatActivity2.class);
        Intent chat = started.get(3);
        // The push's userId of 7 becomes the chat's PRIVATE_ID, and the initiator key is the
        // owner's key.
        assertEquals(7, chat.getIntExtra("PRIVATE_ID", -1));
        assertEquals("Заказчик", chat.getStringExtra("chatTitle"));
        assertEquals("seeddriver1", chat.getStringExtra("INITIATOR_KEY"));
        assertTrue(chat.getBooleanExtra("IS_DRIVER", false));
        assertEquals(1, ((ChatInitiator) chat.getParcelableExtra("chatInitiator")).getId());

        // The customer key is set before the second push, so the org stack can name it as the
        // initiator.
        CustomerInfoProvider.getInstance().setCustomerKey("customerkey");
        started = dispatch(push("action", "chat", "userId", "3", "title", "Алексей", "body", "Еду",
                "user_type", "org"));
        // With user_type org, the stack goes through the customer's screens instead.
        assertStack(started, MainActivity.class, SearchBurgerActivity.class, CustomerChatsActivity2.class,
                PrivateChatActivity2.class);
        chat = started.get(3);
        assertEquals(3, chat.getIntExtra("PRIVATE_ID", -1));
        assertEquals("Алексей", chat.getStringExtra("chatTitle"));
        assertEquals("customerkey", chat.getStringExtra("INITIATOR_KEY"));
    }

    @Test
    public void otherPushOpensItsTitleAndBody() {
        // A push with no action pair falls back to the plain notification screen.
        Intent tap = push("title", "Техработы", "body", "Сервис недоступен ночью");
        // The tap intent is used as it is to start NotificationActivity, which reads its title and
        // body extras.
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        assertEquals("Техработы", ((TextView) screen.findViewById(R.id.id_notification_title)).getText().toString());
        assertEquals("Сервис недоступен ночью",
                ((TextView) screen.findViewById(R.id.id_notification_body)).getText().toString());
    }

    @Test
    public void registrationSendsTheTokenForTheActivatedOwnerAndCustomer() throws Exception {
        // 7999 followed by seven random digits. The same number registers both a driver, through a
        // positional call, and an org, through a named call with user_type, which gives two keys.
        String phone = "7999" + (1000000 + new Random().nextInt(9000000));
        String ownerKey = RpcRequester.Post(mApp, "authPhone", phone).first.getString("key");
        String customerKey = RpcRequester.PostJSON(mApp, "authPhone",
                new JSONObject().put("number", phone).put("user_type", "org")).first.getString("key");
        OwnerInfoProvider.getInstance().setKey(ownerKey);
        OwnerInfoProvider.getInstance().setActivated(true);
        CustomerInfoProvider.getInstance().setCustomerKey(customerKey);
        CustomerInfoProvider.getInstance().setCustomerActivated(true);

        // the start App asked for at app start
        Intent start = shadowOf(mApp).getNextStartedService();
        // Replays App's start of the registration service only after both users have been
        // activated.
        assertEquals(RegistrationIntentService.class.getName(), start.getComponent().getClassName());
        // handleIntent() runs the work synchronously on the test thread, so the tokens are posted
        // before the backend is queried.
        Robolectric.buildIntentService(RegistrationIntentService.class, start).create().handleIntent();

        // The same device token must be stored under both keys, each with its own user type.
        String token = FirebaseInstanceId.getInstance().getToken();
        JSONObject tokens = new JSONObject(TestBackend.get("/tokens"));
        assertEquals(token, tokens.getJSONObject(ownerKey).getString("pushToken"));
        assertEquals("driver", tokens.getJSONObject(ownerKey).getString("user_type"));
        assertEquals(token, tokens.getJSONObject(customerKey).getString("pushToken"));
        assertEquals("org", tokens.getJSONObject(customerKey).getString("user_type"));
    }
}
