/*
 * Turns server chat frames into calls on the IChatCallback passed to the constructor, choosing the
 * branch from the frame's "method" string; each frame is a JSONObject carried in a Message's obj.
 * A "c_login" frame stores the current user in mInitiator, which the history and single-message
 * branches then use to mark messages as mine. Every other branch parses its params into
 * ChatMessage, PrivateChatsItem or plain values and hands them to one callback method. A frame
 * that fails to parse reaches no callback.
 */
package ru.dalsanix.chat.api;

import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.ChatMessage;
import ru.dalsanix.chat.PrivateChatsItem;

public class PrivateChatHandler extends AbstractChatHandler {

    public PrivateChatHandler(IChatCallback cb) {
        super(cb);
    }

    /**
     * This is set by "c_login". The history branch dereferences it, so it needs a login frame to
     * come first.
     */
    private ChatInitiator mInitiator;

    /**
     * Returns true only when the message has no obj; any frame, whether handled, unknown or
     * unparseable, makes it return false.
     */
    @Override
    public boolean handleMessage(Message message) {
        boolean ret = true;
        if (message.obj != null) {
            try {
                JSONObject o = (JSONObject) message.obj;
                // A frame without "method" throws JSONException here and is dropped by the catch
                // below.
                String method = o.get("method").toString();
                switch (method) {
                    case "c_login":
                        JSONObject p = o.getJSONObject("params");
                        mInitiator = new ChatInitiator(p.getInt("userId"),
                                p.getString("nick"));
                        mCallback.logged(mInitiator);
                        break;
                    // Maps each entry of params.msgs to a ChatMessage; history entries are always
                    // marked as text, never as images.
                    case "c_history":
                        JSONArray msgs = o.getJSONObject("params")
                                .getJSONArray("msgs");
                        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
                        for (int i = 0; i < msgs.length(); i++) {
                            JSONObject m = msgs.getJSONObject(i);
                            if (m != null) {
                                // If any entry lacks one of the keys read below, getInt or
                                // getString throws and the whole batch is discarded, so
                                // historyReceived is not called.
                                int userId = m.getInt("userId");
                                ChatMessage mess = new ChatMessage();
                                mess.setContent(m.getString("text"));
                                mess.setIsImage(false);
                                // Compares each sender with the id of the user stored by the login
                                // frame.
                                mess.setIsMine(userId == mInitiator.getId());
                                mess.setTime(m.getString("date"));
                                mess.setName(m.getString("nick"));
                                mess.setUuId(m.getString("msgUuid"));
                                mess.setMsgId(m.getString("msgId"));
                                mess.setStatus(m.getString("status"));
                                mess.setUserId(userId);
                                messages.add(mess);
                            }
                        }
                        // Messages come out in the reverse of the server's array order, e.g.
                        // server [m1, m2, m3] reaches historyReceived as [m3, m2, m1].
                        Collections.reverse(messages);
                        mCallback.historyReceived(messages);
                        break;
                    case "c_msg":
                        JSONObject msg = o.getJSONObject("params")
                                .getJSONObject("msg");
                        if (msg != null) {
                            ChatMessage m = new ChatMessage();
                            m.setContent(msg.getString("text"));
                            m.setUuId(msg.getString("msgUuid"));
                            m.setMsgId(msg.getString("msgId"));
                            m.setTime(msg.getString("date"));
                            m.setUserId(msg.getInt("userId"));
                            m.setStatus(msg.getString("status"));
                            // Only live messages carry toUserId; history entries leave it unset.
                            m.setToUserId(msg.getInt("toUserId"));
                            m.setName(msg.getString("nick"));
                            // Before a login mInitiator is null, and the message counts as not mine.
                            m.setIsMine(mInitiator != null && mInitiator.getId()==m.getUserId()); 
                            mCallback.msgReceived(m);
                        }
                        break;
                    case "c_statusMsgs":
                        JSONObject statusParams = o.getJSONObject("params");
                        // One status applies to every uuid in the list; each array element is
                        // turned into a string with toString, so numeric ids arrive as their
                        // decimal text.
                        JSONArray juuids = statusParams.getJSONArray("msgUuids");
                        String status = statusParams.getString("status");
                        ArrayList<String> uuids = new ArrayList<String>();
                        for (int i = 0; i < juuids.length(); i++) {
                            uuids.add(juuids.get(i).toString());
                        }
                        mCallback.msgsStatusesUpdated(uuids, status);
                        break;
                    case "c_chatList":
                        ArrayList<PrivateChatsItem> chats = new ArrayList<PrivateChatsItem>();
                        JSONArray privates = o.getJSONObject("params").getJSONArray("privates");
                        if (privates != null) {
                            for (int i = 0; i < privates.length(); i++) {
                                JSONObject obj = privates.getJSONObject(i);
                                PrivateChatsItem item = new PrivateChatsItem(obj.getInt("toUserId"), 
                                    obj.getString("text"), obj.getString("date"), obj.getString("status"), obj.getString("name"),
                                    obj.getString("msgUuid"), obj.getBoolean("my"), 
                                    obj.getString("user_type").equals("driver"));
                                chats.add(item);
                            }
                        }
                        // An empty privates array still calls chatListReceived, with an empty
                        // list.
                        mCallback.chatListReceived(chats);
                        break;
                    case "c_del_chat":
                        JSONObject params = o.getJSONObject("params");
                        // Unlike the camelCase keys elsewhere, this frame names the user
                        // "to_user_id", the same key that deleteChat sends.
                        mCallback.chatDeleted(params.getInt("to_user_id"));
                        break;
                    case "c_error":
                        // The error text sits at the top level of the frame under "msg", not
                        // inside params.
                        mCallback.errorReceived(o.getString("msg"));
                        break;
                    default:
                        // Unknown methods are only logged and otherwise ignored.
                        Log.w(this.getClass().getName(), "Unexpected");
                }
            } catch (JSONException e) {
                // Parse errors are printed and swallowed; ret still becomes false below.
                e.printStackTrace();
            }
            ret = false;
        }
        return ret;
    }

}
