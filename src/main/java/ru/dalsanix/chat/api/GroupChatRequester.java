/*
 * Implements the requester interface for group chats. It builds the same JSON requests as the
 * socket singleton and sends them on a session supplied from outside through setSession. Until
 * setSession is called, or after it is given null, each request is built and then silently
 * dropped.
 */
package ru.dalsanix.chat.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.Channel;
import ru.dalsanix.chat.ChatMessage;

public class GroupChatRequester implements IChatRequester {

    /**
     * Only the reference is held here; opening and closing the session is left to whoever supplies
     * it.
     */
    private Channel.Session mSession;

    private void sendMessagePrivate(String msg) {
        if (mSession != null)
            mSession.send(msg);
    }

    @Override
    public void setSession(Channel.Session session) {
        mSession = session;
    }

    @Override
    public void joinTo(Integer id) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_join");

        JSONObject p = new JSONObject();
        p.put("groupId", id);

        o.put("params", p);

        sendMessagePrivate(o.toString());
    }

    @Override
    public void requestChatList() throws JSONException {

    }

    @Override
    public void deleteChat(int id) throws JSONException {

    }

    @Override
    public void requestHistory(String toGroupId, String msgId) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_history");

        JSONObject p = new JSONObject();
        // Group history is keyed by a numeric group id; parseInt throws NumberFormatException for
        // non-numeric input, and msgId, when present, is also sent as a number.
        p.put("groupId", Integer.parseInt(toGroupId));
        if (msgId != null)
            p.put("msgId", Integer.parseInt(msgId));

        o.put("params", p);

        sendMessagePrivate(o.toString());
    }

    @Override
    public void requestHistory(String toGroupId) throws JSONException {
        requestHistory(toGroupId, null);
    }

    @Override
    public void sendMessage(ChatMessage msg) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_msg");

        JSONObject jmsg = new JSONObject();
        // Only the message text is sent; the other ChatMessage fields are ignored.
        jmsg.put("text", msg.getContent());

        JSONObject p = new JSONObject();
        p.put("msg", jmsg);

        o.put("params", p);

        sendMessagePrivate(o.toString());
    }

    @Override
    public void updateMessagesStatus(ArrayList<String> msgs, String status) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_statusMsgs");

        JSONObject p = new JSONObject();
        JSONArray ar = new JSONArray();
        // The uuid array is built in list order; an empty list sends an empty array.
        for (int i = 0; i < msgs.size(); i++) {
            ar.put(i, msgs.get(i));
        }
        p.put("msgUuids", ar);
        p.put("status", status);

        o.put("params", p);

        sendMessagePrivate(o.toString());
    }
}
