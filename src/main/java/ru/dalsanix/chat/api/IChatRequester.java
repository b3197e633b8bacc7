/*
 * Sends chat requests over a Channel session, which must be given through setSession first. The
 * methods throw JSONException when a request cannot be built, and the one-argument requestHistory
 * form omits the optional message id.
 */
package ru.dalsanix.chat.api;

import java.util.ArrayList;

import org.json.JSONException;

import ru.dalsanix.api.Channel;
import ru.dalsanix.chat.ChatMessage;

public interface IChatRequester {
    void setSession(Channel.Session session);

    void joinTo(Integer id) throws JSONException;

    void requestChatList() throws JSONException;

    void deleteChat(int id) throws JSONException;

    void requestHistory(String toGroupId, String msgId) throws JSONException;

    void requestHistory(String toUserId) throws JSONException;

    void sendMessage(ChatMessage msg) throws JSONException;

    void updateMessagesStatus(ArrayList<String> msgs, String status) throws JSONException;
}
