/*
 * Robolectric tests of the chat screens against TestBackend. In each test a ChatHarness.Peer plays
 * the other user over a websocket to seed messages or watch replies. The screen is launched
 * through ChatHarness so that its chat services are really created and connected; the tests then
 * poll the screen's list adapters with shows. tearDown destroys the services each test created.
 * Texts carry System.nanoTime so that messages from earlier runs on the same backend are not
 * mistaken for new ones.
 */
package ru.dalsanix.chat;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.dalsanix.TestBackend;
import ru.dalsanix.api.Channel;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.api.GroupChatHandler;
import ru.dalsanix.owner.NewsViewerActivity;
import ru.dalsanix.owner.OwnerInfoProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The owner's chat screen, a group chat and the news discussion. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        // Destroys the chat services the test created, so their sockets do not carry over into the
        // next test.
        ChatHarness.stopServices();
    }

    /**
     * Returns the id_chats list of the first fragment of the given class. The fragment's view must
     * already exist, and a missing fragment fails the test.
     */
    private static ListView list(AppCompatActivity a, Class<?> page) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) return (ListView) f.getView().findViewById(R.id.id_chats);
        throw new AssertionError("no " + page.getSimpleName());
    }

    /**
     * Rows are matched by substring. A ChatsItem shows its title and a PrivateChatsItem shows
     * "name: text"; any other row is cast to ChatMessage and shows its content. For example, a
     * dialog row "Сергей Смирнов: hi 42" matches the text "hi 42".
     */
    private static boolean shows(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String s = item instanceof ChatsItem ? ((ChatsItem) item).getTitle()
                    : item instanceof PrivateChatsItem ? ((PrivateChatsItem) item).name() + ": " + ((PrivateChatsItem) item).text()
                    : ((ChatMessage) item).getContent();
            if (s.contains(text)) return true;
        }
        return false;
    }

    /** The peer writes the text to a group; returns it once the backend has passed it on. */
    private static String say(ChatHarness.Peer peer, int group, String text) throws Exception {
        // The join is sent before the message, and the message frame itself names no group.
        peer.call("s_join", new JSONObject().put("groupId", group));
        peer.call("s_msg", new JSONObject().put("msg", new JSONObject().put("text", text)));
        // Waiting for c_msg means the text is returned only after the backend has sent a message
        // frame back.
        peer.next("c_msg");
        return text;
    }

    /** Sends what is typed into the chat screen's message box. */
    static void type(AppCompatActivity a, String text) {
        ((EditText) a.findViewById(R.id.et_message)).setText(text);
        // The click only starts sending; callers wait for the result themselves.
        a.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void ownerChatScreenListsGroupsAndDialogs() throws Exception {
        // A private message from seeddriver2 to user 1 is sent before the screen opens, so the
        // dialog must show up with an unread mark.
        ChatHarness.Peer peer = new ChatHarness.Peer("seeddriver2");
        String text = "hi " + System.nanoTime();
        peer.sendPrivate(1, text);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatsSelectorActivity2.class)
                .putExtra("chatInitiator", new ChatInitiator(1, "Иван Петров")).putExtra("INITIATOR_KEY", "seeddriver1");
        final AppCompatActivity a = ChatHarness.launch(ChatsSelectorActivity2.class, intent).get();
        final ListView groups = list(a, GroupChatsFragment2.class);
        final ListView privates = list(a, PrivateChatsFragment2.class);
        TestBackend.await("the group list", () -> shows(groups, "Обсуждение новостей"));
        TestBackend.await("the dialog", () -> shows(privates, "Сергей Смирнов: " + text));
        // The backend's group list has exactly three entries.
        assertEquals(3, groups.getAdapter().getCount());
        int row = 0;
        while (((PrivateChatsItem) privates.getAdapter().getItem(row)).toUserId() != 2) row++;
        View unread = privates.getAdapter().getView(row, null, privates).findViewById(R.id.id_new_messages);
        assertEquals(View.VISIBLE, unread.getVisibility());

        // A click on row 1 opens the concrete chat with PRIVATE_ID 1 and passes that row's count
        // as chatCount.
        groups.performItemClick(null, 1, 1);
        Intent open = ChatHarness.nextActivity();
        assertEquals(ConcreteChatActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("PRIVATE_ID", 0));
        assertEquals(((ChatsItem) groups.getAdapter().getItem(1)).getCount(), open.getIntExtra("chatCount", -1));
        peer.close();
    }

    @Test
    public void groupChatJoinsShowsHistorySendsReceivesAndLoadsOlder() throws Exception {
        ChatHarness.Peer peer = new ChatHarness.Peer("seeddriver3");
        peer.call("s_join", new JSONObject().put("groupId", 2));
        peer.next("c_join");
        String tag = "g" + System.nanoTime() + " ";
        // All 55 messages are sent before the 55 echoes are read. Afterwards the newest, tag 54,
        // must be shown and the oldest, tag 0, must not, until older messages are loaded.
        for (int i = 0; i < 55; i++) peer.call("s_msg", new JSONObject().put("msg", new JSONObject().put("text", tag + i)));
        for (int i = 0; i < 55; i++) peer.next("c_msg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConcreteChatActivity2.class)
                .putExtra("PRIVATE_ID", 2).putExtra("chatTitle", "Попутные грузы")
                .putExtra("chatInitiator", new ChatInitiator(2, "Сергей Смирнов")).putExtra("INITIATOR_KEY", "seeddriver2");
        final AppCompatActivity a = ChatHarness.launch(ConcreteChatActivity2.class, intent).get();
        final ListView list = (ListView) a.findViewById(R.id.listView);
        TestBackend.await("the history", () -> shows(list, tag + 54));
        // Once the screen has joined group 2, the peer's next c_updateCount must carry the count
        // 2.
        assertEquals(2, peer.next("c_updateCount").getInt("count"));
        assertFalse(shows(list, tag + 0));

        type(a, "hello group");
        assertEquals("hello group", peer.next("c_msg").getJSONObject("msg").getString("text"));
        peer.call("s_msg", new JSONObject().put("msg", new JSONObject().put("text", "welcome")));
        TestBackend.await("the reply", () -> shows(list, "welcome"));

        // Scrolling to the top and advancing the clock one second makes the load-more button
        // visible; clicking it must bring in tag 0.
        list.setSelection(0);
        ChatHarness.idleFor(1000);
        View loadMore = a.findViewById(R.id.loadMore);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        TestBackend.await("older messages", () -> shows(list, tag + 0));
        peer.close();
    }

    @Test
    public void resumedGroupChatShowsEachMessageOnce() throws Exception {
        ChatHarness.Peer peer = new ChatHarness.Peer("seeddriver3");
        // The peer writes and disconnects before the screen opens, so the text can only arrive as
        // history.
        String text = say(peer, 1, "once " + System.nanoTime());
        peer.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConcreteChatActivity2.class).putExtra("PRIVATE_ID", 1)
                .putExtra("chatInitiator", new ChatInitiator(2, "Сергей Смирнов")).putExtra("INITIATOR_KEY", "seeddriver2");
        ActivityController<ConcreteChatActivity2> c = ChatHarness.launch(ConcreteChatActivity2.class, intent);
        final ListView list = (ListView) c.get().findViewById(R.id.listView);
        TestBackend.await("the history", () -> shows(list, text));
        int rows = list.getAdapter().getCount();
        c.pause();
        // The table name joins the group id and the initiator key. Pausing must store exactly as
        // many rows as the list shows.
        TestBackend.await("the saved messages", () -> ChatHarness.saved("GROUP_MESSAGES_1_seeddriver2") == rows);
        ChatHarness.stopServices();
        Context app = RuntimeEnvironment.getApplication();
        // With the services destroyed and no active network reported, resuming must leave the row
        // count unchanged.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ChatHarness.resume(c);
        assertEquals(rows, list.getAdapter().getCount());

        // A message that comes before the new session's login reply.
        Message early = Message.obtain();
        // The frame is handled directly by a new GroupChatHandler on the screen, so "early"
        // appears at once. The history that follows the login must then replace the rows, bringing
        // the count back and dropping "early".
        early.obj = new JSONObject().put("method", "c_msg").put("params", new JSONObject().put("msg", new JSONObject()
                .put("text", "early").put("msgId", "1").put("date", "").put("userId", 3).put("nick", "Алексей")));
        new GroupChatHandler(c.get()).handleMessage(early);
        assertTrue(shows(list, "early"));
        TestBackend.await("the history after the login", () -> list.getAdapter().getCount() == rows && !shows(list, "early"));
    }

    @Test
    public void newsDiscussionOpensTheNewsGroup() throws Exception {
        ChatHarness.Peer peer = new ChatHarness.Peer("seeddriver3");
        String text = say(peer, 11, "news talk " + System.nanoTime());
        // The owner key is set before the news screen opens; the discussion click starts the chat
        // screen that is then launched from nextActivity.
        OwnerInfoProvider.getInstance().setKey("seeddriver1");

        NewsViewerActivity news = Robolectric.buildActivity(NewsViewerActivity.class).setup().get();
        news.findViewById(R.id.id_discuss).performClick();
        final AppCompatActivity a = ChatHarness.launch(ConcreteChatActivity2.class, ChatHarness.nextActivity()).get();
        final ListView list = (ListView) a.findViewById(R.id.listView);
        TestBackend.await("the discussion", () -> shows(list, text));
        assertEquals("Обсуждение новостей", a.getSupportActionBar().getTitle());
        // At least 2 rather than exactly 2, since the news group may hold other members.
        assertTrue(peer.next("c_updateCount").getInt("count") >= 2);
        peer.close();
    }

    @Test
    public void aSessionTheServerClosedOpensAgain() throws Exception {
        // The session callbacks fill this queue. Each of two rounds expects open and then close
        // within ten seconds for the unknown key, so a session the server closed must be able to
        // open again. An error event arriving first fails the assertion with its text.
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        Channel.Session session = Channel.subscribe("ws://localhost:" + ChatHarness.CHAT_PORT + "/unknownkey/",
                new Channel.Subscription() {
                    public void onOpen() { events.add("open"); }
                    public void onMessage(String message) { }
                    public void onClose() { events.add("close"); }
                    public void onError(Exception exception) { events.add("error " + exception); }
                });
        for (int i = 0; i < 2; i++) {
            session.open();
            assertEquals("open", events.poll(10, TimeUnit.SECONDS));
            assertEquals("close", events.poll(10, TimeUnit.SECONDS));
        }
    }
}
