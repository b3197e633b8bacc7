/*
 * Robolectric tests drive the private-chat screens against the test backend, with ChatHarness
 * peers acting as drivers who send messages and receive what the app sends. The backend is started
 * before each test, and the harness's services are stopped after it. Screens are reached as a user
 * would reach them: a click starts an intent, ChatHarness.nextActivity takes that intent, and the
 * harness launches it. Waits then poll until the backend's answers reach the adapters. The find
 * helper reads both dialog rows and message rows, so one lookup serves every list here.
 */
package ru.dalsanix.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import ru.dalsanix.TestBackend;
import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.customer.BestsOwnersActivity;
import ru.dalsanix.customer.CustomerChatsActivity2;
import ru.dalsanix.owner.OwnerInfoProvider;
import ru.dalsanix.owner.ViewProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Private chats: the dialog, writing to several drivers, the customer's dialogs, offline. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    /**
     * Robolectric's application, used to build intents and to reach system services and private
     * files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Started before every test, because each one talks to the backend's RPC and chat channel.
        TestBackend.start();
    }

    @After
    public void tearDown() {
        // Stops the chat services the harness started, so no service from one test carries into
        // the next.
        ChatHarness.stopServices();
    }

    /**
     * Returns the index of the first row whose text contains the given text, or -1. Dialog rows
     * are read as the name, a colon and a space, then the last text, so searching for a name alone
     * also matches. Any other item is cast to ChatMessage and read by its content.
     */
    private static int find(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String s = item instanceof PrivateChatsItem ? ((PrivateChatsItem) item).name() + ": " + ((PrivateChatsItem) item).text()
                    : ((ChatMessage) item).getContent();
            if (s.contains(text)) return i;
        }
        return -1;
    }

    private static ListView dialogs(AppCompatActivity a) {
        return (ListView) a.findViewById(R.id.id_chats);
    }

    /**
     * Assumes the list has rows; with none the index is -1 and the adapter lookup fails.
     */
    private static ChatMessage last(ListView list) {
        return (ChatMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    @Test
    public void privateChatHistorySendReceiptsOlderAndDriverCard() throws Exception {
        // This peer plays the driver whose card, opened at the end of the test, carries user id 4.
        ChatHarness.Peer peer = new ChatHarness.Peer("seeddriver4");
        // The nanosecond stamp keeps this run's messages apart from earlier ones on the backend.
        // The trailing space keeps the counter apart from the stamp, so tag plus 0 cannot run into
        // the stamp's digits.
        String tag = "p" + System.nanoTime() + " ";
        // Fifty-five messages go to user 3, more than the first page of history shows, so message
        // 0 stays hidden until older messages are loaded.
        for (int i = 0; i < 55; i++) peer.sendPrivate(3, tag + i);
        // The selector opens as user 3, the same user the peer wrote to.
        Intent selector = new Intent(app, ChatsSelectorActivity2.class)
                .putExtra("chatInitiator", new ChatInitiator(3, "Алексей Кузнецов")).putExtra("INITIATOR_KEY", "seeddriver3");
        final AppCompatActivity s = ChatHarness.launch(ChatsSelectorActivity2.class, selector).get();
        // The wait is on the newest message, 54, so the dialog row reflects the whole batch and
        // not an earlier message.
        TestBackend.await("the dialog", () -> find(dialogs(s), "Дмитрий Волков: " + tag + 54) >= 0);
        dialogs(s).performItemClick(null, find(dialogs(s), "Дмитрий Волков"), 0);

        // The row click only records the started intent; launching it runs the chat screen with
        // exactly the extras the selector chose.
        final AppCompatActivity a = ChatHarness.launch(PrivateChatActivity2.class, ChatHarness.nextActivity()).get();
        final ListView list = (ListView) a.findViewById(R.id.listView);
        TestBackend.await("the history", () -> find(list, tag + 54) >= 0);
        // The first page ends before message 0, so only the load-more step below can bring it in.
        assertEquals(-1, find(list, tag + 0));
        // Opening the dialog marks the peer's messages read, and the peer receives that status.
        assertEquals("read", peer.next("c_statusMsgs").getString("status"));

        GroupChatTest.type(a, "hello driver");
        // Right after typing, the message is shown as waiting, because the server has not yet
        // echoed it.
        assertTrue(last(list).getWaited());
        assertEquals("hello driver", peer.next("c_msg").getJSONObject("msg").getString("text"));
        // The waiting flag clears only after the sent message has come back through the channel.
        TestBackend.await("the echo", () -> !last(list).getWaited());
        // The peer marks the message read by its uuid, as a driver's client would.
        peer.call("s_statusMsgs", new JSONObject().put("msgUuids", new JSONArray().put(last(list).getUuId())).put("status", "read"));
        TestBackend.await("the receipt", () -> "read".equals(last(list).getStatus()));
        // The row is rendered fresh through the adapter, so the check reads what the status view
        // shows and not just the model.
        TextView status = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.is_status);
        assertEquals(a.getString(R.string.statusRead), status.getText().toString());

        // Scrolling to the top, then letting a second of main-thread time pass, exposes the
        // load-more control; clicking it asks for the earlier page.
        list.setSelection(0);
        ChatHarness.idleFor(1000);
        a.findViewById(R.id.loadMore).performClick();
        TestBackend.await("older messages", () -> find(list, tag + 0) >= 0);

        // The profile menu item opens the card of the other side of the dialog.
        shadowOf(a).clickMenuItem(R.id.id_profile);
        TestBackend.await("the driver card", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent card = ChatHarness.nextActivity();
        assertEquals(ViewProfileActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(4, ((OwnerInfo) card.getParcelableExtra("OWNER_INFO")).getUserId());
        peer.close();
    }

    @Test
    public void chatLeftBeforeItsServiceConnects() {
        Intent intent = new Intent(app, PrivateChatActivity2.class).putExtra("PRIVATE_ID", 4)
                .putExtra("chatInitiator", new ChatInitiator(3, "Алексей Кузнецов")).putExtra("INITIATOR_KEY", "seeddriver3");
        // Robolectric refuses the bind to FoneService, so no service connection ever arrives. The
        // test passes if the activity can be created and paused in that state without throwing.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, FoneService.class));
        Robolectric.buildActivity(PrivateChatActivity2.class, intent).setup().pause();
    }

    @Test
    public void rowsShowServerTimesAndImageMessages() {
        // A server timestamp with microseconds and a +0300 offset.
        String date = "2020-01-02T03:04:05.999999+0300";
        // The same instant as the string, in epoch milliseconds, formatted as HH:mm in the default
        // zone. The expected clock time therefore follows the machine's zone, not the offset in
        // the string.
        String time = new SimpleDateFormat("HH:mm").format(new Date(1577923445999L));
        ListView parent = new ListView(app);
        // An image message; its row must still show the parsed time.
        ChatMessage image = new ChatMessage("photo", false, true, "Дмитрий Волков", date, 4);
        View row = new ChatMessageAdapter(app, Collections.singletonList(image)).getView(0, null, parent);
        assertEquals(time, ((TextView) row.findViewById(R.id.time)).getText().toString());
        // A dialog row whose last message carries the same server time.
        PrivateChatsItem dialog = new PrivateChatsItem(4, "photo", date, "read", "Дмитрий Волков", "u", false, true);
        row = new PrivateChatsAdapter(app, new ArrayList<>(Collections.singletonList(dialog))).getView(0, null, parent);
        assertEquals(time, ((TextView) row.findViewById(R.id.id_time_view)).getText().toString());
    }

    @Test
    public void customerWritesToSeveralDrivers() throws Exception {
        // A fresh customer, whose user id the drivers must see on the message below.
        ChatHarness.signUpCustomer("Ольга");
        ChatHarness.Peer five = new ChatHarness.Peer("seeddriver5");
        ChatHarness.Peer six = new ChatHarness.Peer("seeddriver6");
        ArrayList<OwnerInfo> owners = new ArrayList<>();
        // Both drivers are fetched through the getDriver RPC and parsed the way the app parses
        // them, so the chooser gets real driver data.
        for (String id : new String[]{"5", "6"})
            owners.add(OwnerInfoProvider.getInstance().parseDriver((JSONObject) ChatHarness.rpc("getDriver", new JSONArray().put(id))));

        Intent bests = new Intent(app, BestsOwnersActivity.class).putParcelableArrayListExtra("OWNERS", owners);
        AppCompatActivity b = Robolectric.buildActivity(BestsOwnersActivity.class, bests).setup().get();
        ListView choice = ((ListFragment) b.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // Tapping both rows selects the two drivers before going to the chat.
        choice.performItemClick(null, 0, 0);
        choice.performItemClick(null, 1, 1);
        b.findViewById(R.id.id_goto_chat).performClick();

        final AppCompatActivity a = ChatHarness.launch(OneToAlotPrivateChatActivity2.class, ChatHarness.nextActivity()).get();
        // The waiter view hides once the chat has logged in, and typing waits for that.
        TestBackend.await("the login", () -> a.findViewById(R.id.waiter).getVisibility() == View.GONE);
        GroupChatTest.type(a, "loads for both");
        // Each driver receives its own copy of the text, sent from the customer's user id.
        for (ChatHarness.Peer p : new ChatHarness.Peer[]{five, six}) {
            JSONObject msg = p.next("c_msg").getJSONObject("msg");
            assertEquals("loads for both", msg.getString("text"));
            assertEquals(ChatHarness.customerUserId(), msg.getInt("userId"));
            p.close();
        }
        // The customer sees one message, not one per driver.
        assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void customerDialogsOpenAndDelete() throws Exception {
        // The returned key lets a new peer log in as this customer at the end of the test.
        String key = ChatHarness.signUpCustomer("Мария");
        ChatHarness.Peer peer = new ChatHarness.Peer("seeddriver5");
        // The driver writes first and disconnects, so the dialog exists before the screen opens.
        peer.sendPrivate(ChatHarness.customerUserId(), "груз на завтра?");
        peer.close();

        final AppCompatActivity a = ChatHarness.launch(CustomerChatsActivity2.class, new Intent(app, CustomerChatsActivity2.class)).get();
        final ListView list = dialogs(a);
        TestBackend.await("the dialog", () -> find(list, "Николай Орлов: груз на завтра?") >= 0);
        int row = find(list, "Николай Орлов");
        // A tap opens the private chat with driver 5, flagged as a chat with a driver.
        list.performItemClick(null, row, row);
        Intent open = ChatHarness.nextActivity();
        assertEquals(PrivateChatActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals(5, open.getIntExtra("PRIVATE_ID", 0));
        assertTrue(open.getBooleanExtra("IS_DRIVER", false));

        // A long press selects the row for the context menu, and the remove item deletes that
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.remove_private_chat));
        TestBackend.await("the deletion", () -> find(list, "Николай Орлов") < 0);
        // A fresh connection as the customer gets the chat list from the server, and that list
        // must no longer hold a private chat with user 5.
        JSONArray left = new ChatHarness.Peer(key).next("c_chatList").getJSONArray("privates");
        assertFalse(left.toString().contains("\"toUserId\":5"));
    }

    @Test
    public void offlineShowsKeptDialogsAndMessages() throws Exception {
        // The key is needed to build the name under which the chat's messages are saved.
        String key = ChatHarness.signUpCustomer("Анна");
        ChatHarness.Peer peer = new ChatHarness.Peer("seeddriver6");
        peer.sendPrivate(ChatHarness.customerUserId(), "kept for offline");
        peer.close();
        ActivityController<CustomerChatsActivity2> chats = ChatHarness.launch(CustomerChatsActivity2.class, new Intent(app, CustomerChatsActivity2.class));
        final ListView list = dialogs(chats.get());
        TestBackend.await("the dialog", () -> find(list, "kept for offline") >= 0);
        list.performItemClick(null, find(list, "kept for offline"), 0);
        Intent open = ChatHarness.nextActivity();
        chats.pause();
        ActivityController<PrivateChatActivity2> chat = ChatHarness.launch(PrivateChatActivity2.class, open);
        final ListView messages = (ListView) chat.get().findViewById(R.id.listView);
        TestBackend.await("the history", () -> find(messages, "kept for offline") >= 0);
        // Pausing the chat stores its messages under a name built from driver id 6 and the
        // customer key. The wait makes sure they were written before the services stop.
        chat.pause();
        TestBackend.await("the saved messages", () -> ChatHarness.saved("PRIVATE_MESSAGES_6_" + key) > 0);
        ChatHarness.stopServices();

        // With no active network, the screens must fall back to what they kept.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A port is bound and then released, so most likely nothing listens on it; the chat
        // channel below points there.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // The API URL file is rewritten: RPC still goes to the backend, but the chat channel now
        // aims at the dead port, so no live chat data can arrive.
        OutputStream out = app.openFileOutput(app.getString(R.string.preference_api_url_file), Context.MODE_PRIVATE);
        out.write(("{\"rpc\":\"" + TestBackend.BASE + "/rpc\",\"chatChannel\":\"ws://localhost:" + closed.getLocalPort() + "/\"}").getBytes("UTF-8"));
        out.close();

        // Checked at once, with no wait, so the dialog must come from stored data rather than from
        // the channel.
        ListView kept = dialogs(ChatHarness.launch(CustomerChatsActivity2.class, new Intent(app, CustomerChatsActivity2.class)).get());
        assertTrue(find(kept, "Павел Соколов: kept for offline") >= 0);
        // The chat reopened with the same intent must show the saved messages.
        ListView keptMessages = (ListView) ChatHarness.launch(PrivateChatActivity2.class, open).get().findViewById(R.id.listView);
        assertTrue(find(keptMessages, "kept for offline") >= 0);
    }
}
