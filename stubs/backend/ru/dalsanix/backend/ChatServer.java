// Stand-in for the app's server: the replacement backend's websocket chat (group and private messages).
package ru.dalsanix.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Websocket chat: the user is the key in the URL path /<key>/; frames are {"method", "params"}. */
final class ChatServer extends WebSocketServer {

    /** History page size the app expects. */
    static final int PAGE = 50;

    /** What the server knows about one socket. */
    private static final class Sock {
        final Store.User user;
        /** The group joined with s_join, 0 for none. */
        int group;
        /** The peer of the last private s_history, 0 for none (dialog lists, broadcasts). */
        int focus;

        Sock(Store.User user) {
            this.user = user;
        }
    }

    private final Store store;
    private final List<WebSocket> open = new ArrayList<>();

    ChatServer(InetSocketAddress address, Store store) {
        super(address);
        this.store = store;
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] parts = handshake.getResourceDescriptor().split("\\?")[0].split("/");
        String key = parts.length == 0 ? "" : parts[parts.length - 1];
        synchronized (store) {
            Store.User u = store.byKey.get(key);
            if (u == null) {
                error(conn, "wrong key");
                conn.close();
                return;
            }
            conn.setAttachment(new Sock(u));
            open.add(conn);
            try {
                send(conn, "c_login", new JSONObject().put("userId", u.userId).put("nick", store.nick(u)));
                send(conn, "c_chatList", chatList(u));
            } catch (JSONException e) {
                error(conn, e.getMessage());
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (store) {
            open.remove(conn);
            Sock s = conn.getAttachment();
            if (s != null && s.group != 0) {
                int group = s.group;
                s.group = 0;
                updateCount(group, null);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("chat: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (store) {
            Sock s = conn.getAttachment();
            if (s == null) return;
            try {
                JSONObject frame = new JSONObject(text);
                JSONObject p = frame.optJSONObject("params");
                if (p == null) p = new JSONObject();
                String method = frame.getString("method");
                switch (method) {
                    case "s_join":
                        join(conn, s, p.getInt("groupId"));
                        break;
                    case "s_history":
                        if (p.has("groupId")) groupHistory(conn, p.getInt("groupId"), p.optInt("msgId", Integer.MAX_VALUE));
                        else privateHistory(conn, s, p.getInt("toUserId"), p.optString("msgUuid", null));
                        break;
                    case "s_msg": {
                        JSONObject msg = p.getJSONObject("msg");
                        if (msg.has("toUserId")) privateMsg(conn, s, msg);
                        else groupMsg(conn, s, msg.getString("text"));
                        break;
                    }
                    case "s_statusMsgs":
                        statuses(s, p.getJSONArray("msgUuids"), p.getString("status"));
                        break;
                    case "s_chatList":
                        send(conn, "c_chatList", chatList(s.user));
                        break;
                    case "s_del_chat": {
                        int peer = p.getInt("to_user_id");
                        int last = 0;
                        for (Store.Msg m : store.msgs)
                            if (store.inDialog(m, s.user.userId, peer)) last = m.id;
                        if (last != 0) store.deleted.put(s.user.userId + ":" + peer, last);
                        send(conn, "c_del_chat", new JSONObject().put("to_user_id", peer));
                        break;
                    }
                    default:
                        error(conn, "unknown method " + method);
                }
            } catch (JSONException e) {
                error(conn, "bad frame: " + e.getMessage());
            }
        }
    }

    /** Distinct users with an open chat socket. */
    int onlineUsers() {
        synchronized (store) {
            Set<Integer> users = new HashSet<>();
            for (WebSocket c : open) users.add(((Sock) c.getAttachment()).user.userId);
            return users.size();
        }
    }

    private void join(WebSocket conn, Sock s, int group) throws JSONException {
        if (group(group) == null) {
            error(conn, "no such group " + group);
            return;
        }
        int old = s.group;
        s.group = group;
        if (old != 0 && old != group) updateCount(old, null);
        send(conn, "c_join", new JSONObject().put("groupId", group).put("count", members(group)));
        updateCount(group, conn);
    }

    private void groupHistory(WebSocket conn, int group, int beforeId) throws JSONException {
        if (group(group) == null) {
            error(conn, "no such group " + group);
            return;
        }
        JSONArray out = new JSONArray();
        for (int i = store.msgs.size() - 1; i >= 0 && out.length() < PAGE; i--) {
            Store.Msg m = store.msgs.get(i);
            if (m.group == group && m.id < beforeId) out.put(groupJson(m));
        }
        send(conn, "c_history", new JSONObject().put("msgs", out));
    }

    private void privateHistory(WebSocket conn, Sock s, int peer, String beforeUuid) throws JSONException {
        int me = s.user.userId;
        s.focus = peer;
        int beforeId = Integer.MAX_VALUE;
        if (beforeUuid != null) {
            Store.Msg anchor = null;
            for (Store.Msg m : store.msgs)
                if (beforeUuid.equals(m.uuid) && store.inDialog(m, me, peer)) anchor = m;
            if (anchor == null) {
                error(conn, "unknown msgUuid " + beforeUuid);
                return;
            }
            beforeId = anchor.id;
        }
        JSONArray out = new JSONArray();
        for (int i = store.msgs.size() - 1; i >= 0 && out.length() < PAGE; i--) {
            Store.Msg m = store.msgs.get(i);
            if (m.id < beforeId && store.inDialog(m, me, peer)) out.put(privateJson(m));
        }
        send(conn, "c_history", new JSONObject().put("msgs", out));
    }

    private void groupMsg(WebSocket conn, Sock s, String text) throws JSONException {
        if (s.group == 0) {
            error(conn, "join a group first");
            return;
        }
        Store.Msg m = store.addMsg(s.user.userId, 0, s.group, null, text, "send");
        JSONObject params = new JSONObject().put("msg", groupJson(m));
        for (WebSocket c : new ArrayList<>(open))
            if (((Sock) c.getAttachment()).group == m.group) send(c, "c_msg", params);
    }

    private void privateMsg(WebSocket conn, Sock s, JSONObject msg) throws JSONException {
        int to = msg.getInt("toUserId");
        Store.User peer = store.byUserId.get(to);
        if (peer == null || to == s.user.userId) {
            error(conn, "no such peer " + to);
            return;
        }
        String uuid = msg.optString("msgUuid", "");
        if (uuid.isEmpty()) uuid = UUID.randomUUID().toString();
        String status = sockets(to, s.user.userId).isEmpty() ? "send" : "delivered";
        Store.Msg m = store.addMsg(s.user.userId, to, 0, uuid, msg.getString("text"), status);
        JSONObject params = new JSONObject().put("msg", privateJson(m));
        List<WebSocket> targets = sockets(s.user.userId, to);
        if (!targets.contains(conn)) targets.add(conn);
        targets.addAll(sockets(to, s.user.userId));
        for (WebSocket c : targets) send(c, "c_msg", params);
    }

    /** Marks the requester's incoming messages and tells their authors. */
    private void statuses(Sock s, JSONArray uuids, String status) throws JSONException {
        Map<Integer, JSONArray> byAuthor = new LinkedHashMap<>();
        for (int i = 0; i < uuids.length(); i++)
            for (Store.Msg m : store.msgs)
                if (uuids.getString(i).equals(m.uuid) && m.to == s.user.userId && !status.equals(m.status)) {
                    m.status = status;
                    if (!byAuthor.containsKey(m.from)) byAuthor.put(m.from, new JSONArray());
                    byAuthor.get(m.from).put(m.uuid);
                }
        for (Map.Entry<Integer, JSONArray> e : byAuthor.entrySet()) {
            JSONObject params = new JSONObject().put("msgUuids", e.getValue()).put("status", status);
            for (WebSocket c : sockets(e.getKey(), s.user.userId)) send(c, "c_statusMsgs", params);
        }
    }

    /** {groups, privates}: each handler reads its own list. */
    private JSONObject chatList(Store.User u) throws JSONException {
        JSONArray groups = new JSONArray();
        for (int i = 0; i < store.groups.length(); i++) {
            JSONObject g = store.groups.getJSONObject(i);
            groups.put(new JSONObject().put("id", g.getInt("id")).put("title", g.getString("title"))
                    .put("count", members(g.getInt("id"))));
        }
        Map<Integer, Store.Msg> last = new LinkedHashMap<>();
        for (int i = store.msgs.size() - 1; i >= 0; i--) {
            Store.Msg m = store.msgs.get(i);
            int peer = m.from == u.userId ? m.to : m.from;
            if (m.group == 0 && !last.containsKey(peer) && store.inDialog(m, u.userId, peer)) last.put(peer, m);
        }
        JSONArray privates = new JSONArray();
        for (Map.Entry<Integer, Store.Msg> e : last.entrySet()) {
            Store.User peer = store.byUserId.get(e.getKey());
            Store.Msg m = e.getValue();
            privates.put(new JSONObject().put("toUserId", peer.userId).put("text", m.text).put("date", m.date)
                    .put("status", m.status).put("name", store.nick(peer)).put("msgUuid", m.uuid)
                    .put("my", m.from == u.userId).put("user_type", peer.type));
        }
        return new JSONObject().put("groups", groups).put("privates", privates);
    }

    private JSONObject groupJson(Store.Msg m) throws JSONException {
        return new JSONObject().put("msgId", m.id).put("userId", m.from).put("nick", store.nick(store.byUserId.get(m.from)))
                .put("text", m.text).put("date", m.date);
    }

    private JSONObject privateJson(Store.Msg m) throws JSONException {
        return groupJson(m).put("msgUuid", m.uuid).put("toUserId", m.to).put("status", m.status);
    }

    /** Private-chat sockets of the user that show the dialog with peer: not in a group, focused on peer or on none. */
    private List<WebSocket> sockets(int user, int peer) {
        List<WebSocket> out = new ArrayList<>();
        for (WebSocket c : open) {
            Sock s = c.getAttachment();
            if (s.user.userId == user && s.group == 0 && (s.focus == 0 || s.focus == peer)) out.add(c);
        }
        return out;
    }

    private JSONObject group(int id) throws JSONException {
        for (int i = 0; i < store.groups.length(); i++)
            if (store.groups.getJSONObject(i).getInt("id") == id) return store.groups.getJSONObject(i);
        return null;
    }

    /** Distinct users with a socket joined to the group. */
    private int members(int group) {
        Set<Integer> users = new HashSet<>();
        for (WebSocket c : open) {
            Sock s = c.getAttachment();
            if (s.group == group) users.add(s.user.userId);
        }
        return users.size();
    }

    private void updateCount(int group, WebSocket except) {
        try {
            JSONObject params = new JSONObject().put("count", members(group));
            for (WebSocket c : new ArrayList<>(open))
                if (c != except && ((Sock) c.getAttachment()).group == group) send(c, "c_updateCount", params);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(WebSocket conn, String method, JSONObject params) throws JSONException {
        write(conn, new JSONObject().put("method", method).put("params", params));
    }

    private static void error(WebSocket conn, String msg) {
        try {
            write(conn, new JSONObject().put("method", "c_error").put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(WebSocket conn, JSONObject frame) {
        try {
            conn.send(frame.toString());
        } catch (WebsocketNotConnectedException e) {
            // closed meanwhile; onClose forgets it
        }
    }
}
