/*
 * Builds JSON request frames of the form {"method": "s_...", "params": {...}} for the private chat
 * server and writes each as a string to the Channel.Session given through setSession. Frames built
 * before a session is set are discarded without error. Any exception from sending is printed
 * rather than thrown, so callers learn of failures only through JSONException while a frame is
 * built.
 */
package ru.dalsanix.chat.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.Channel;
import ru.dalsanix.chat.ChatMessage;

public class PrivateChatRequester implements IChatRequester {
    private Channel.Session mSession;

    /**
     * Single exit point for all requests; a null session means the frame is dropped.
     */
    private void sendMessagePrivate(String msg) {
        try {
            if (mSession != null) {
                mSession.send(msg);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void setSession(Channel.Session session) {
        mSession = session;
    }

    @Override
    public void joinTo(Integer groupId) throws JSONException {
        
    }



    @Override
    public void requestHistory(String toUserId, String msgUuid) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_history");
        JSONObject p = new JSONObject();
        
        // toUserId arrives as text but is sent as a number; a non-numeric string throws
        // NumberFormatException before anything is sent.
        p.put("toUserId",Integer.parseInt(toUserId));
        // With a null msgUuid the key is left out of params entirely rather than sent as null.
        if (msgUuid != null) {
            p.put("msgUuid",msgUuid);
        }
        o.put("params", p);
        sendMessagePrivate(o.toString());
    }

    @Override
    public void requestHistory(String toUserId) throws JSONException {
        requestHistory(toUserId, null);
    }

    @Override
    public void requestChatList() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_chatList");
        JSONObject p = new JSONObject();
        // Asks for private chats only.
        p.put("private", true);
        o.put("params", p);
        sendMessagePrivate(o.toString());
    }

    @Override
    public void sendMessage(ChatMessage msg) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_msg");
        JSONObject jmsg = new JSONObject();
        jmsg.put("text", msg.getContent());
        jmsg.put("toUserId", msg.getToUserId());
        // The client-side uuid goes with the message; status frames in both directions identify
        // messages by these uuids.
        jmsg.put("msgUuid", msg.getUuId());
        JSONObject p = new JSONObject();
        p.put("msg", jmsg);
        o.put("params", p);
        sendMessagePrivate(o.toString());
    }



    @Override
    public void updateMessagesStatus(ArrayList<String> msgs,
            String status) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_statusMsgs");
        JSONObject p = new JSONObject();
        JSONArray ar = new JSONArray();
        for (int i = 0; i < msgs.size(); i++) {
            // Copies the uuids in list order; an empty list sends an empty msgUuids array.
            ar.put(i, msgs.get(i));
        }
        p.put("msgUuids", ar);
        p.put("status", status);

        o.put("params", p);
        sendMessagePrivate(o.toString());
    }

    @Override
    public void deleteChat(int id) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("method", "s_del_chat");

        JSONObject p = new JSONObject();
        // Uses the snake_case key "to_user_id", the same one the handler reads from "c_del_chat".
        p.put("to_user_id",id);
        o.put("params", p);
        sendMessagePrivate(o.toString());
    }
}
