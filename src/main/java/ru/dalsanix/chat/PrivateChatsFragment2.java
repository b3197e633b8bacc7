/*
 * Lists the user's private chat dialogs and opens PrivateChatActivity2 for a tapped one.
 * onViewCreated creates the adapter and shows the progress bar. The host must then call
 * setService, whose fill replaces the list and hides the bar; calling it earlier fails on the
 * missing adapter or view. Afterwards the IChatCallback methods keep the list current: logged and
 * msgReceived re-request the chat list, chatListReceived replaces it, and chatDeleted drops a row.
 * A long press records the row that the context menu's remove action applies to.
 */
package ru.dalsanix.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.dalsanix.app.R;
import ru.dalsanix.chat.api.IChatCallback;

public final class PrivateChatsFragment2 extends Fragment implements IChatCallback {

    private PrivateChatsAdapter mAdapter;
    /**
     * Chat service. Must be set.
     */
    private FoneService mService;
    /**
     * Initialized and contains chat user. Must be set.
     */
    private ChatInitiator mInitiator;
    /**
     * API key. Must be set.
     */
    private String mInitiatorKey;

    /**
     * Current selected chat dialog.
     */
    private PrivateChatsItem mSelectedPrivateChat;

    /**
     * Requires onViewCreated to have run, since fill touches the adapter and the progress view; it
     * fills immediately from the service's cached dialog list.
     */
    public void setService(FoneService service) {
        mService = service;
        fill(mService.privates());
    }

    /**
     * Replaces every row rather than merging, so each call shows exactly the list passed in.
     */
    private void fill(ArrayList<PrivateChatsItem> chats) {
        mAdapter.clear();
        mAdapter.addAll(chats);
        mAdapter.notifyDataSetChanged();

        progress().setVisibility(View.GONE);
    }

    private ProgressBar progress() {
        return (ProgressBar) getView().findViewById(R.id.progressBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_private_chats, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The key and initiator come from the fragment arguments and are forwarded to each opened
        // chat.
        Bundle args = getArguments();
        if (args != null) {
            mInitiatorKey = args.getString("INITIATOR_KEY");
            mInitiator = args.getParcelable("chatInitiator");
        }

        fillPage();
        // Stays visible until the first fill.
        progress().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.chats_private_chat_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.remove_private_chat:
                // Only asks the service to remove the dialog; the row leaves the list only when
                // chatDeleted is called with its toUserId.
                if (mSelectedPrivateChat != null)
                    mService.removeChat(mSelectedPrivateChat.toUserId());

                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Initializes data and processes of screen drawing
     */
    private void fillPage() {

        ListView chatsView = (ListView) getView().findViewById(R.id.id_chats);
        chatsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                PrivateChatsItem item = mAdapter.getItem(position);

                Intent intent = new Intent(getActivity(), PrivateChatActivity2.class);

                // These extras use the keys PrivateChatActivity2 reads in onCreate: the peer id,
                // the initiator, the title, the key and the driver flag.
                intent.putExtra(PrivateChatActivity2.PRIVATE_ID, item.toUserId());

                intent.putExtra("chatInitiator", mInitiator);
                intent.putExtra("chatTitle", item.name());
                intent.putExtra("INITIATOR_KEY", mInitiatorKey);

                intent.putExtra(PrivateChatActivity2.IS_DRIVER, item.isDriver());

                startActivity(intent);
            }
        });

        ArrayList<PrivateChatsItem> chats = new ArrayList<PrivateChatsItem>();

        mAdapter = new PrivateChatsAdapter(getActivity(), chats);
        chatsView.setAdapter(mAdapter);

        registerForContextMenu(chatsView);

        // Returning false lets the long press go on to open the context menu registered above.
        chatsView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedPrivateChat = mAdapter.getItem(position);
                return false;
            }
        });
    }

    @Override
    public void chatListReceived(ArrayList<? extends Parcelable> chats) {
        // Unchecked cast: the list is assumed to hold PrivateChatsItem, as fill requires.
        fill((ArrayList<PrivateChatsItem>) chats);
    }

    @Override
    public void errorReceived(String message) {

    }

    @Override
    public void logged(ChatInitiator initiator) {
        mInitiator = initiator;
        // Adopts the logged-in user, then refreshes the whole chat list.
        mService.requestChats();
    }

    @Override
    public void joined(int groupId, int countOfMessengers) {

    }

    @Override
    public void msgReceived(ChatMessage msg) {
        // Any new message triggers a full reload of the dialog list, so its last text and read
        // marker update.
        mService.requestChats();
    }

    @Override
    public void historyReceived(ArrayList<ChatMessage> history) {

    }

    @Override
    public void messengersCountUpdated(int countOfMessengers) {
    }

    @Override
    public void msgsStatusesUpdated(ArrayList<String> uuids, String status) {

    }

    @Override
    public void chatDeleted(int id) {
        // Removes the first row whose toUserId equals id; an id not in the list leaves the adapter
        // untouched.
        PrivateChatsItem deleted = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (id == mAdapter.getItem(i).toUserId()) {
                deleted = mAdapter.getItem(i);
                break;
            }
        }

        if (deleted != null) {
            mAdapter.remove(deleted);
            mAdapter.notifyDataSetChanged();
        }
    }
}
