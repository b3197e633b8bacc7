/*
 * Parses JSON messages from the chat socket, delivered as Handler messages, and turns each one
 * into a call on the IChatCallback. The method field picks the case. c_login records the current
 * user, and c_msg and c_history then compare against that user's id to mark which messages are
 * mine. A JSONException in any case abandons that message after printing it.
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
import ru.dalsanix.chat.ChatsItem;
import ru.dalsanix.chat.SocketHolder;

public class GroupChatHandler extends AbstractChatHandler {

    /**
     * Current user, replaced by each c_login; null until the first one arrives.
     */
    private ChatInitiator mInitiator;

    public GroupChatHandler(IChatCallback cb) {
        super(cb);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning true for an empty message tells the Handler it is fully handled; every other
        // path returns false, so the Handler's own handleMessage also runs.
        if (message.obj == null) return true;
        try {
            // obj must be a JSONObject that carries a method field.
            final JSONObject o = (JSONObject) message.obj;
            String method = o.get("method").toString();
            switch (method) {
                case SocketHolder.c_login: {
                    JSONObject p = o.getJSONObject("params");
                    mInitiator = new ChatInitiator(p.getInt("userId"), p.getString("nick"));
                    mCallback.logged(mInitiator);
                    break;
                }
                case SocketHolder.c_chatList:
                    ArrayList<ChatsItem> chats = new ArrayList<>();
                    // Each group entry needs id, title and count; if any is missing, the
                    // JSONException drops the whole list and no callback is made.
                    JSONArray groups = o.getJSONObject("params").getJSONArray("groups");
                    if (groups != null) for (int i = 0; i < groups.length(); i++) {
                        JSONObject obj = groups.getJSONObject(i);
                        chats.add(new ChatsItem(obj.getInt("id"), obj.getString("title"), obj.getInt("count")));
                    }
                    mCallback.chatListReceived(chats);
                    break;
                case SocketHolder.c_error:
                    // The error text is read from a top-level msg field, not from params.
                    mCallback.errorReceived(o.getString("msg"));
                    break;
                case SocketHolder.c_msg:
                    JSONObject msg = o.getJSONObject("params").getJSONObject("msg");
                    if (msg == null) break;
                    ChatMessage m = new ChatMessage();
                    m.setContent(msg.getString("text"));
                    m.setMsgId(msg.getString("msgId"));
                    m.setTime(msg.getString("date"));
                    m.setUserId(msg.getInt("userId"));
                    m.setName(msg.getString("nick"));
                    // Before c_login has arrived mInitiator is null, and the message counts as not mine.
                    m.setIsMine(mInitiator != null && mInitiator.getId() == m.getUserId());
                    mCallback.msgReceived(m);
                    break;
                case SocketHolder.c_history:
                    JSONArray msgs = o.getJSONObject("params").getJSONArray("msgs");
                    ArrayList<ChatMessage> messages = new ArrayList<>();
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject mess = msgs.getJSONObject(i);
                        if (mess == null) continue;
                        int userId = mess.getInt("userId");
                        ChatMessage cm = new ChatMessage();
                        cm.setContent(mess.getString("text"));
                        cm.setIsImage(false);
                        // This reads mInitiator directly, so c_login must have arrived before any
                        // c_history.
                        cm.setIsMine(userId == mInitiator.getId());
                        cm.setTime(mess.getString("date"));
                        cm.setName(mess.getString("nick"));
                        cm.setMsgId(mess.getString("msgId"));
                        cm.setUserId(userId);
                        messages.add(cm);
                    }
                    // The callback receives the messages in the reverse of the server's msgs array
                    // order; for example [a, b, c] is delivered as [c, b, a].
                    Collections.reverse(messages);
                    mCallback.historyReceived(messages);
                    break;
                case SocketHolder.c_updateCount:
                    JSONObject uc = o.getJSONObject("params");
                    int count = uc.getInt("count");
                    mCallback.messengersCountUpdated(count);
                    break;
                case SocketHolder.c_join:
                    try {
                        JSONObject params = o.getJSONObject("params");
                        int membersCount = params.getInt("count");
                        // groupId arrives as a string and is parsed; if it is not numeric, joined
                        // is not called and the message is skipped.
                        int id = Integer.parseInt(params.getString("groupId"));
                        mCallback.joined(id, membersCount);
                    } catch (NumberFormatException ex) {
                        System.err.println("it's okay, maybe");
                    }
                    break;
                case SocketHolder.c_statusMsgs:
                    JSONObject statusParams = o.getJSONObject("params");
                    JSONArray juuids = statusParams.getJSONArray("msgUuids");
                    String status = statusParams.getString("status");
                    ArrayList<String> uuids = new ArrayList<>();
                    // Each entry is converted with toString, so non-string entries are delivered
                    // as strings too.
                    for (int i = 0; i < juuids.length(); i++) {
                        uuids.add(juuids.get(i).toString());
                    }
                    mCallback.msgsStatusesUpdated(uuids, status);
                    break;
                default:
                    // Unknown methods are logged and ignored, and the method still returns false.
                    Log.w(getClass().getName(), "Unexpected");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }
}
