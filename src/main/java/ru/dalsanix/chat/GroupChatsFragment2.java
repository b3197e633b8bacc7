/*
 * Shows group chats in a list. onViewCreated attaches an empty adapter and shows a progress bar;
 * after that, either the service's cached groups or a chat list delivered as a callback replaces
 * the adapter content and hides the bar. Tapping a row opens the concrete chat screen with that
 * chat's id, title and member count, plus the initiator data from the fragment arguments. Every
 * callback other than chatListReceived does nothing.
 */
package ru.dalsanix.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.dalsanix.app.R;
import ru.dalsanix.chat.api.IChatCallback;

public final class GroupChatsFragment2 extends Fragment implements IChatCallback{
    private ChatsAdapter mAdapter;
    private String mInitiatorKey;
    private ChatInitiator mInitiator;

    /**
     * Fills from the service cache, which is empty if no group list has been cached for its key
     * yet. Like fill, it needs the view and adapter that onViewCreated sets up.
     */
    public void setService(FoneService service) {
        fill(service.groups());
    }

    private void fill(ArrayList<ChatsItem> chats) {
        // Clearing first makes the list show exactly the given items.
        mAdapter.clear();
        mAdapter.addAll(chats);
        mAdapter.notifyDataSetChanged();
        progress().setVisibility(View.GONE);
    }

    /**
     * getView is non-null only between onCreateView and onDestroyView.
     */
    private ProgressBar progress(){
        return (ProgressBar) getView().findViewById(R.id.progressBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_chats, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            mInitiatorKey = b.getString("INITIATOR_KEY");
            mInitiator = b.getParcelable("chatInitiator");
        }

        // fillPage creates the adapter, so it must run before any fill; the bar stays visible
        // until the first fill hides it.
        fillPage();
        progress().setVisibility(View.VISIBLE);
    }


    private void fillPage() {
        ListView chats = (ListView)getView().findViewById(R.id.id_chats);
        chats.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        ChatsItem chat = mAdapter.getItem(position);

                        Intent intent = new Intent(getActivity(), ConcreteChatActivity2.class);
                        // The chat id goes under the key that FoneService reads as the chat to
                        // join.
                        intent.putExtra(FoneService.PRIVATE_ID, chat.getId());
                        intent.putExtra("chatTitle", chat.getTitle());
                        intent.putExtra(ChatsSelectorActivity2.CHAT_COUNT, chat.getCount());
                        intent.putExtra("chatInitiator", mInitiator);
                        intent.putExtra("INITIATOR_KEY", mInitiatorKey);
                        startActivity(intent);
                    }
                }
        );

        mAdapter = new ChatsAdapter(getActivity(), new ArrayList<ChatsItem>(), getActivity().getResources().getString(R.string.string_users_in_chat));
        chats.setAdapter(mAdapter);
    }

    @Override
    public void chatListReceived(ArrayList<? extends Parcelable> chats) {
        // Expects every element to be a ChatsItem.
        fill((ArrayList<ChatsItem>) chats);
    }

    @Override
    public void errorReceived(String message) {
    }

    @Override
    public void logged(ChatInitiator initiator) {
    }

    @Override
    public void joined(int groupId, int countOfMessengers) {
    }

    @Override
    public void msgReceived(ChatMessage msg) {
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

    }
}
