// Test helper: runs chat screens with their FoneService as Android does; the other user is a plain websocket client.
package ru.dalsanix.chat;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.dalsanix.TestBackend;
import ru.dalsanix.customer.CustomerInfoProvider;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public final class ChatHarness {

    /**
     * The chat websocket port is one above the backend.port system property; with the default
     * 18080 it is 18081.
     */
    static final int CHAT_PORT = Integer.getInteger("backend.port", 18080) + 1;
    /**
     * Every service built by resume is kept here until stopServices destroys it. The list is
     * static, so it outlives a single test until it is cleared.
     */
    private static final List<ServiceController<? extends FoneService>> SERVICES = new ArrayList<>();

    private ChatHarness() {
    }

    /**
     * Resumes the screen, shows its first frame, then creates each chat service it started with the
     * intent it started it with and connects it to the screen's bindService, as Android does.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // All three chat services are declared unbindable so that Robolectric does not connect
        // them on its own; resume connects them itself.
        for (Class<?> cls : new Class[]{FoneService.class, PrivateFoneService.class, GroupFoneService.class})
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, cls));
        // Android tells a connection of a lost service only when the service's process dies, never on unbindService.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // postCreate runs after start to follow the real lifecycle; resume then adds resume,
        // visible and the service connections.
        return resume(Robolectric.buildActivity(screen, intent).create().start().postCreate(null));
    }

    /** Resumes a created or paused screen and connects the chat services it starts, as launch does. */
    static <T extends Activity> ActivityController<T> resume(ActivityController<T> c) {
        Application app = RuntimeEnvironment.getApplication();
        // The connection count is taken before resume. Connections made during this resume
        // therefore start at index bound, and the i-th new connection is paired with the i-th
        // started chat service.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        c.resume();
        List<Intent> started = new ArrayList<>();
        // All started services are drained, but only those whose class name starts with
        // FoneService's package name are kept. Any other service the screen starts is ignored.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
            if (i.getComponent().getClassName().startsWith(FoneService.class.getPackage().getName())) started.add(i);
        List<ServiceConnection> connections = shadowOf(app).getBoundServiceConnections();
        // The screen is made visible before any service connects, so its first frame is drawn
        // without chat data.
        c.visible();
        for (int i = 0; i < started.size(); i++) {
            Intent start = started.get(i);
            // Each kept intent becomes a real service created with that intent. onStartCommand is
            // called by hand with flags 0 and startId 1, then the service's binder goes to the
            // matching connection. This needs one bindService per started chat service, made in
            // the same order as the starts; otherwise a wrong connection is used or the index runs
            // out.
            ServiceController<? extends FoneService> s = Robolectric.buildService(service(start), start).create();
            SERVICES.add(s);
            s.get().onStartCommand(start, 0, 1);
            connections.get(bound + i).onServiceConnected(start.getComponent(), s.get().onBind(start));
        }
        return c;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends FoneService> service(Intent start) {
        try {
            return (Class<? extends FoneService>) Class.forName(start.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Destroys the chat services, closing their sockets. */
    static void stopServices() {
        // Each service is destroyed in creation order, and the list is emptied so a later resume
        // starts afresh.
        for (ServiceController<? extends FoneService> c : SERVICES) c.destroy();
        SERVICES.clear();
    }

    /** Rows in a table of the app's chat database, 0 while it is missing. */
    static long saved(String table) {
        // chats.db sits in the application's database directory and is only read.
        String path = RuntimeEnvironment.getApplication().getDatabasePath("chats.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            db.close();
        }
    }

    /**
     * Moves the main looper's clock forward by ms milliseconds, running delayed work that falls
     * due in that span.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the app started. */
    static Intent nextActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails the test when nothing was started; otherwise each call consumes one started
        // intent.
        assertNotNull("no screen started", next);
        return next;
    }

    /**
     * Posts a JSON-RPC 2.0 call with the fixed id 1 to the backend's /rpc path. The Scanner
     * delimiter \A makes next() return the whole body, and only the result member is returned. A
     * reply without result throws a JSONException.
     */
    static Object rpc(String method, Object params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.BASE + "/rpc").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        OutputStream out = c.getOutputStream();
        out.write(new JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)
                .toString().getBytes("UTF-8"));
        out.close();
        InputStream in = c.getInputStream();
        JSONObject reply = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        return reply.get("result");
    }

    /** Signs a customer up on the backend and stores the key and profile in the app as it does. */
    static String signUpCustomer(String name) throws Exception {
        // The phone is 7903 followed by a seven-digit number from 1000000 to 9999999; a draw of
        // 234567 gives 79031234567. The random part gives repeated runs against the same backend a
        // new number.
        String phone = "7903" + (1000000 + new Random().nextInt(9000000));
        // authPhone returns an object holding the key. set_profile takes a positional array of the
        // key and the profile fields.
        String key = ((JSONObject) rpc("authPhone", new JSONObject().put("number", phone).put("user_type", "org"))).getString("key");
        rpc("set_profile", new JSONArray().put(key).put(new JSONObject().put("name", name)));
        final CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        prov.setCustomerKey(key);
        prov.setCustomerActivated(true);
        // This starts the app's own profile load. The user id fetched directly from the backend is
        // then compared with the one the app stored in its preferences, until they match.
        prov.get_private_profile(null);
        final String id = ((JSONObject) rpc("get_private_profile", new JSONArray().put(key))).getString("user_id");
        TestBackend.await("the customer profile",
                () -> id.equals(prov.getPreferences().read("get_private_profile", new JSONObject()).optString("user_id")));
        return key;
    }

    static int customerUserId() {
        // The stored user id is a string; a non-numeric value throws NumberFormatException.
        return Integer.parseInt(CustomerInfoProvider.getInstance().customerInfo().getUserId());
    }

    /** The other side of a chat: a plain websocket client logged in with a key. */
    public static final class Peer extends WebSocketClient {
        /**
         * Frames arrive on the websocket client's thread and are taken by next on the test thread;
         * the blocking queue carries them across.
         */
        private final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();

        public Peer(String key) throws Exception {
            super(new URI("ws://localhost:" + CHAT_PORT + "/" + key + "/"));
            // connectBlocking waits for the handshake, and waiting for c_login confirms the server
            // accepted the key before the constructor returns.
            connectBlocking();
            next("c_login");
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                // A message that is not JSON throws on the client thread, not in the test.
                frames.add(new JSONObject(message));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        void call(String method, JSONObject params) throws Exception {
            // Every outgoing frame is an object with method and params members.
            send(new JSONObject().put("method", method).put("params", params).toString());
        }

        /** The params of the next frame with this method; the frames before it are dropped. */
        JSONObject next(String method) throws Exception {
            // next polls every 100 ms for up to 20 seconds. Frames with other methods are
            // discarded for good, so a later next for their method will not find them.
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                JSONObject f = frames.poll(100, TimeUnit.MILLISECONDS);
                if (f != null && f.getString("method").equals(method)) return f.optJSONObject("params");
            }
            throw new AssertionError("no " + method + " came");
        }

        public void sendPrivate(int to, String text) throws Exception {
            // Each private message carries the recipient's user id and a random UUID. The call
            // returns only after the next c_msg frame arrives.
            call("s_msg", new JSONObject().put("msg", new JSONObject().put("text", text).put("toUserId", to)
                    .put("msgUuid", java.util.UUID.randomUUID().toString())));
            next("c_msg");
        }
    }
}
