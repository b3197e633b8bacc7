/*
 * Receives chat events already parsed from socket JSON; GroupChatHandler calls these from its c_
 * cases, and chatListReceived takes a list of any Parcelable type so different chat item classes
 * fit.
 */
package ru.dalsanix.chat.api;

import android.os.Parcelable;

import java.util.ArrayList;

import ru.dalsanix.chat.ChatInitiator;
import ru.dalsanix.chat.ChatMessage;

public interface IChatCallback {
    void logged(ChatInitiator user);

    void joined(int groupId, int count);

    void msgsStatusesUpdated(ArrayList<String> uuids, String status);

    void messengersCountUpdated(int count);

    void errorReceived(String msg);

    void msgReceived(ChatMessage msg);

    void historyReceived(ArrayList<ChatMessage> messages);

    void chatListReceived(ArrayList<? extends Parcelable> chats);

    void chatDeleted(int userId);
}
