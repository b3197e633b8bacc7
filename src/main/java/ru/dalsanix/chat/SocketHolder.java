/*
 * Keeps one process-wide websocket session to the chat channel and turns chat actions into JSON
 * requests of the form {"method": ..., "params": {...}}. The first getInstance call builds the
 * instance, forms the URL from the app's chat channel base plus the initiator key, and subscribes
 * this object as the session listener. Incoming socket events go to the single listener set with
 * attach, so a screen must attach before it sees any events; events arriving while no listener is
 * set are dropped. The c_ names are methods the server sends, and the s_ names are methods this
 * client sends.
 */
package ru.dalsanix.chat;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.Channel;
import ru.dalsanix.api.Url;

/**
 * Singleton which works with websocket
 * 
 */
public class SocketHolder implements Channel.Subscription {

    /**
     * Set once by getInstance and never reset in this class.
     */
    static SocketHolder mInstance = null;
    /**
     * The one listener that socket events are forwarded to; null until attach is called.
     */
    private Channel.Subscription mCurrSub = null;
    private Channel.Session mSession;
    private String mInitiatorKey;

    // Websocket methods
    public static final String
            c_error = "c_error",
            c_login = "c_login",
            c_join = "c_join",
            c_updateCount = "c_updateCount",
            c_history = "c_history",
            c_msg = "c_msg",
            c_statusMsgs = "c_statusMsgs",
            c_chatList = "c_chatList",
            c_del_chat = "c_del_chat";

    public static final String
            s_join = "s_join",
            s_history = "s_history",
            s_msg = "s_msg",
            s_statusMsgs = "s_statusMsgs",
            s_chatList = "s_chatList",
            s_del_chat = "s_del_chat";

    private String mOriginalUrl;

    /**
     * Any failure, including one from Url or Channel.subscribe, is only printed, so the instance
     * can exist with mSession null; isSessionConnected then reports false and sends are skipped.
     */
    private SocketHolder(Context c, String initiatorKey) {
        try {
            setInitiatorKey(initiatorKey);
            mOriginalUrl = new Url(c).getChatChannel();
            makeConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With base B and key K the URL is B + K + "/", so the key must be set before makeConnection
     * runs.
     */
    private String getUrl() {
        return mOriginalUrl + mInitiatorKey + "/";
    }

    public void setInitiatorKey(String key) {
        mInitiatorKey = key;
    }

    /**
     * Replaces the session with a new subscription for the current URL; to switch keys, call
     * setInitiatorKey and then this. The old session is not closed here.
     */
    public void makeConnection() {
        mSession = Channel.subscribe(getUrl(), this);
    }

    public boolean isSessionConnected() {
        return mSession != null && mSession.isConnected();
    }

    /**
     * Only the first call's context and key are used; later calls return the same instance
     * whatever they pass.
     */
    public static SocketHolder getInstance(Context c, String initiatorKey) {
        if (mInstance == null) {
            mInstance = new SocketHolder(c, initiatorKey);
        }
        return mInstance;
    }

    public void joinTo(Integer id) throws JSONException {
        // The request builders send through the singleton rather than through this object, so they
        // do nothing before getInstance has run.
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_join");

            JSONObject p = new JSONObject();
            p.put("groupId", id);

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    public void sChatList() throws JSONException {
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_chatList");

            JSONObject p = new JSONObject();
            // The private flag asks for the private chat list rather than the group list.
            p.put("private", true);

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    public void sDelPrivateChat(int id) throws JSONException {
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_del_chat");

            JSONObject p = new JSONObject();
            p.put("to_user_id", id);

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    public void changeStatusMsgs(ArrayList<String> msgs, String status) throws JSONException {
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_statusMsgs");

            JSONObject p = new JSONObject();
            JSONArray ar = new JSONArray();
            // Uuids keep their list order; an empty list sends an empty msgUuids array.
            for (int i = 0; i < msgs.size(); i++) {
                ar.put(i, msgs.get(i));
            }
            p.put("msgUuids", ar);
            p.put("status", status);

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    public void getHistory(String id, String msgId) throws JSONException {
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_history");

            JSONObject p = new JSONObject();
            // Integer.parseInt throws NumberFormatException, not JSONException, for a non-numeric
            // id; msgId is likewise sent as a number and is left out entirely when null.
            p.put("groupId", Integer.parseInt(id));
            if (msgId != null)
                p.put("msgId", Integer.parseInt(msgId));

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    public void getHistory(String id) throws JSONException {
        getHistory(id, null);
    }

    public void getPrivateHistory(String toUserId, String msgUuid) throws JSONException {
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_history");

            JSONObject p = new JSONObject();
            // Private history is keyed by the other user's numeric id; the optional msgUuid is
            // sent as a string and omitted when null.
            p.put("toUserId", Integer.parseInt(toUserId));
            if (msgUuid != null)
                p.put("msgUuid", msgUuid);

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    public void getPrivateHistory(String toUserId) throws JSONException {
        getPrivateHistory(toUserId, null);
    }

    public void sendMsg(String msg) throws JSONException {
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_msg");

            JSONObject jmsg = new JSONObject();
            jmsg.put("text", msg);

            JSONObject p = new JSONObject();
            p.put("msg", jmsg);

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    public void sendPrivateMsg(String msg, int toUserId) throws JSONException {
        if (mInstance != null) {
            JSONObject o = new JSONObject();
            o.put("method", "s_msg");

            JSONObject jmsg = new JSONObject();
            jmsg.put("text", msg);
            jmsg.put("toUserId", toUserId);
            // Each call attaches a fresh random UUID to the message, which is not returned to the
            // caller.
            jmsg.put("msgUuid", UUID.randomUUID().toString());

            JSONObject p = new JSONObject();
            p.put("msg", jmsg);

            o.put("params", p);

            mInstance.sendMessage(o.toString());
        }
    }

    /**
     * Replaces any earlier listener; only one receives events at a time.
     */
    public void attach(Channel.Subscription sb) {
        mCurrSub = sb;
    }

    public void open() {
        mSession.open();
    }

    private void sendMessage(String msg) {
        if (mSession != null) {
            mSession.send(msg);
        }
    }

    /**
     * mSession is cleared after closing, so makeConnection must run again before anything can be
     * sent.
     */
    public void close() {
        mSession.close();
        mSession = null;
    }

    @Override
    public void onOpen() {
        // Each of the four callbacks forwards to the attached listener only when one is set.
        if (mCurrSub != null) {
            mCurrSub.onOpen();
        }
    }

    @Override
    public void onClose() {
        if (mCurrSub != null) {
            mCurrSub.onClose();
        }
    }

    @Override
    public void onMessage(@NonNull String message) {
        if (mCurrSub != null) {
            mCurrSub.onMessage(message);
        }
    }

    @Override
    public void onError(@NonNull Exception exception) {
        if (mCurrSub != null) {
            mCurrSub.onError(exception);
        }
    }
}
