/*
 * Shows one private conversation with another user and carries its traffic through a bound
 * FoneService. onResume starts and binds the service with the chat key and peer id taken from the
 * launching intent. Once connected, the activity hands the service a PrivateChatHandler built
 * around itself, and the IChatCallback methods below then fill and patch the message adapter.
 * Outgoing messages are shown at once as waited and are reconciled by UUID when they come back
 * through msgReceived. onPause saves the adapter's messages into the service, then unbinds and
 * stops it, while a repeating handler shows the load-more button whenever the list sits at its
 * top.
 */
package ru.dalsanix.chat;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.json.JSONObject;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.api.ResponceAvailableInterface;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.api.IChatCallback;
import ru.dalsanix.chat.api.PrivateChatHandler;
import ru.dalsanix.chat.api.PrivateChatRequester;
import ru.dalsanix.owner.OwnerInfoProvider;
import ru.dalsanix.owner.ViewProfileActivity;

public class PrivateChatActivity2 extends AppCompatActivity implements IChatCallback {

    /**
     * Intent extra key for the other participant's user id; onCreate reads it into mId, and
     * onResume forwards it to the service.
     */
    public static final String PRIVATE_ID = "PRIVATE_ID";
    /**
     * Intent extra key that decides in onCreateOptionsMenu whether the profile menu is inflated;
     * onCreate reads the same literal key.
     */
    public static final String IS_DRIVER = "IS_DRIVER";

    private ListView mListView;
    private EditText mEditTextMessage;
    private ImageView mButtonSend;

    private ChatMessageAdapter mAdapter;
    /**
     * The other participant's id: the toUserId of outgoing messages and the id used for the
     * profile lookup; 0 if the extra is absent.
     */
    private int mId;
    private boolean mIsDriver = false;
    private FoneService mService;
    /**
     * The current user, taken from the intent and replaced in logged(); sendMessage and
     * msgReceived dereference it, so it must be set before either runs.
     */
    private ChatInitiator mInitiator;
    private String mTitle;
    private String mInitiatorKey;

    /**
     * Whether the layout listener last judged the soft keyboard open, so the list is scrolled only
     * on the closed-to-open transition.
     */
    boolean isOpened = false;
    private Queue<ChatMessage> mInitiatorMessages = new LinkedList<ChatMessage>();
    /**
     * Recorded by the long-click listener just before the context menu opens, and read by the copy
     * action.
     */
    private ChatMessage mCurrentLongClickedItem;
    private Handler mHistoryHandler = new Handler();
    /**
     * Self-reposting poll, every 300 ms, that shows load-more only when the list is at its top and
     * holds at least 50 messages (count > 49). onResume starts it after 700 ms and onPause removes
     * it; without that removal it would keep reposting forever.
     */
    private Runnable prevHistoryRunner = new Runnable() {
        @Override
        public void run() {
            loadMore()
                    .setVisibility(
                            listIsAtTop() && mAdapter.getCount() > 49 ?
                                    View.VISIBLE : View.GONE
                    );
            mHistoryHandler.postDelayed(prevHistoryRunner, 300);
        }
    };

    private View loadMore() {
        return findViewById(
                R.id.loadMore
        );
    }

    private ProgressBar waiter() {
        return (ProgressBar) findViewById(R.id.waiter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_concrete_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.id_chat_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setSubtitle(null);
        }

        // The spinner stays visible until the first historyReceived call hides it.
        waiter().setVisibility(View.VISIBLE);

        mListView = (ListView) findViewById(R.id.listView);
        mButtonSend = (ImageView) findViewById(R.id.btn_send);
        mEditTextMessage = (EditText) findViewById(R.id.et_message);
        mAdapter = new ChatMessageAdapter(this, new ArrayList<ChatMessage>());
        mListView.setAdapter(mAdapter);

        // Long press opens the context menu; the item listener below runs first to record which
        // message was pressed.
        this.registerForContextMenu(mListView);

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mCurrentLongClickedItem = mAdapter.getItem(position);
                // Returning false leaves the long press unconsumed, so the registered context menu
                // still opens.
                return false;
            }
        });

        loadMore().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position 0 holds the oldest loaded message, and its UUID anchors the
                        // request for older history. The button is visible only when there are
                        // more than 49 messages, so item 0 exists.
                        ChatMessage m = mAdapter.getItem(0);
                        mService.requestHistory(m.getUuId());
                    }
                }
        );
        mButtonSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String message = mEditTextMessage.getText().toString();
                // Empty input is ignored; otherwise the message is sent and shown, and the box is
                // cleared.
                if (!TextUtils.isEmpty(message)) {
                    mInitiatorMessages.add(sendMessage(message));
                    mEditTextMessage.setText("");
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt returns 0 when the key is missing.
                mId = bundle.getInt(PRIVATE_ID);
                mInitiator = intent.getParcelableExtra("chatInitiator");
                mTitle = intent.getStringExtra("chatTitle");
                mInitiatorKey = intent.getStringExtra("INITIATOR_KEY");

                mIsDriver = intent.getBooleanExtra("IS_DRIVER", false);

                updateActionBar();
            }
        }

        setListenerToRootView();
    }

    @Override
    public void chatListReceived(ArrayList<? extends Parcelable> chats) {
    }

    @Override
    public void errorReceived(String message) {
    }

    @Override
    public void logged(ChatInitiator initiator) {
        //mId - id другого участника
        mInitiator = initiator;
        updateActionBar();
        // The latest history replaces what the list held before a pause.
        mAdapter.clear();
        mService.requestHistory();
    }

    @Override
    public void joined(int groupId, int countOfMessengers) {
    }

    /**
     * Matches the incoming message by UUID against the adapter. For example, a message sent
     * locally as waited with UUID u, echoed back with UUID u, gets every field copied, waited
     * cleared and isMine recomputed. An unmatched UUID is appended as a new row. Messages from the
     * other user are reported as read straight away.
     */
    @Override
    public void msgReceived(ChatMessage msg) {

        //find msg in list
        boolean exists = false;
        // Linear scan over all loaded messages for each incoming message.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ChatMessage m = mAdapter.getItem(i);
            if (m.getUuId().equals(msg.getUuId())) {
                exists = true;
                m.setContent(msg.getContent());
                m.setUuId(msg.getUuId());
                m.setMsgId(msg.getMsgId());
                m.setTime(msg.getTime());
                m.setUserId(msg.getUserId());
                m.setStatus(msg.getStatus());
                m.setToUserId(msg.getToUserId());
                m.setName(msg.getName());
                m.setWaited(false);
                m.setIsMine(mInitiator.getId() == m.getUserId());
                break;
            }
        }

        //not exists - add to screen
        if (!exists)
            mAdapter.add(msg);

        // Only messages not authored by the current user are marked read.
        if (msg.getUserId() != mInitiator.getId()) {
            ArrayList<String> uuids = new ArrayList<String>();
            uuids.add(msg.getUuId());
            mService.updateMessagesStatus(uuids, "read");
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * A non-empty adapter means this is an older page. It is reversed and each item inserted at 0,
     * which restores its order ahead of the existing rows: [A,B,C] becomes C,B,A, and inserting
     * each at 0 yields A,B,C,old…. After that, position history.size() is the row that was first
     * before, so the view stays where the reader was.
     */
    @Override
    public void historyReceived(ArrayList<ChatMessage> history) {

        waiter().setVisibility(View.GONE);

        if (!mAdapter.isEmpty()) {
            Collections.reverse(history);
            for (int i = 0; i < history.size(); i++) {
                mAdapter.insert(history.get(i), 0);
            }
        } else {
            mAdapter.addAll(history);
        }

        mAdapter.notifyDataSetChanged();
        mListView.setSelection(history.size());

        loadMore().setVisibility(View.GONE);

        // Gathers UUIDs of messages not marked read. The service call is inside the loop, so it is
        // made on every iteration once the list is non-empty, each time with the list gathered so
        // far.
        ArrayList<String> msgUids = new ArrayList<String>();
        for (int i = 0; i < history.size(); i++) {
            ChatMessage mess = history.get(i);
            if (!mess.getStatus().equals("read")) {
                msgUids.add(mess.getUuId());
            }

            if (!msgUids.isEmpty()) {
                mService.updateMessagesStatus(msgUids, "read");
            }
        }
    }

    @Override
    public void messengersCountUpdated(int countOfMessengers) {

    }

    /**
     * Sets the new status on every loaded message whose UUID is in the list; this costs loaded
     * messages × UUIDs comparisons.
     */
    @Override
    public void msgsStatusesUpdated(ArrayList<String> uuids, String status) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ChatMessage m = mAdapter.getItem(i);
            for (int j = 0; j < uuids.size(); j++) {
                String uuid = uuids.get(j);
                if (m.getUuId().equals(uuid)) {
                    m.setStatus(status);
                }
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void chatDeleted(int id) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.private_chat_context_menu, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The profile menu appears only when the launching intent flagged the peer as a driver.
        if (mIsDriver)
            getMenuInflater().inflate(R.menu.private_profile_from_chat_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copy_message:

                if (mCurrentLongClickedItem != null) {

                    // Below API 11 only the text clipboard exists; ClipData and the content
                    // ClipboardManager are used from 11 on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(mCurrentLongClickedItem.getContent());
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Copied Text", mCurrentLongClickedItem.getContent());
                        clipboard.setPrimaryClip(clip);
                    }
                }

                // Returns true (handled) even when no message was recorded.
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * True when the list has no children, or when its first visible position is 0 with the top
     * edge at 0. For example, position 0 with top at -5 means slightly scrolled, so it returns
     * false.
     */
    private boolean listIsAtTop() {
        boolean scrolledDown = false;
        if (mListView != null && mListView.getChildCount() > 0) {
            scrolledDown = mListView.getFirstVisiblePosition() != 0 || mListView.getChildAt(0).getTop() != 0;
        }
        return !scrolledDown;
    }

    /**
     * Treats a gap of more than 100 px between the root view's height and the content view's
     * height as the soft keyboard being shown, and scrolls to the newest message once per opening.
     */
    public void setListenerToRootView() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) { // значение зависит от плотности экрана
                    if (!isOpened) {
                        scrollMyListViewToBottom();
                    }
                    isOpened = true;
                } else if (isOpened) {
                    isOpened = false;
                }
            }
        });
    }

    /**
     * startService before binding keeps the service alive independently of the binding until
     * stopService in onPause; both intents carry the chat key and peer id.
     */
    public void onResume() {
        super.onResume();

        Intent oIntent = new Intent(this, FoneService.class);
        oIntent.putExtra("CHAT_KEY", mInitiatorKey);
        oIntent.putExtra("PRIVATE_ID", mId);
        startService(oIntent);

        bindService(oIntent, mConnection, BIND_AUTO_CREATE);

        mHistoryHandler.postDelayed(prevHistoryRunner, 700);
    }

    public void onPause() {
        super.onPause();

        // Snapshots the adapter into a list handed to the service. This must run before
        // unbindService, while mService is still usable; the saved list is what onServiceConnected
        // shows when there is no network. If the service never connected, nothing is saved.
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>(mAdapter.getCount());
        for (int i = 0; i < mAdapter.getCount(); i++) {
            messages.add(mAdapter.getItem(i));
        }
        if (mService != null) {
            mService.savePrivateMessages(messages);
        }
        unbindService(mConnection);

        stopService(new Intent(this, FoneService.class));

        mHistoryHandler.removeCallbacks(prevHistoryRunner);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Calling finish after super is a no-op if super already finished the activity.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Fetches the peer's driver record by mId asynchronously; only a successful parse
            // opens the profile screen, passing along the chat key.
            case R.id.id_profile: {
                final OwnerInfoProvider prov = OwnerInfoProvider.getInstance();

                ResponceAvailableInterface ri = new ResponceAvailableInterface() {
                    @Override
                    public void responceAvailable(JSONObject obj, String statusMessage) {
                        OwnerInfo info = prov.parseDriver(obj);
                        if (info != null) {
                            Intent intent = new Intent(getApplicationContext(), ViewProfileActivity.class);
                            intent.putExtra("OWNER_INFO", info);
                            intent.putExtra("INITIATOR_KEY", mInitiatorKey);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void responceCanceled() {
                    }
                };

                prov.getDriver(Integer.toString(mId), ri);
                break;
            }

            default:
                break;
        }
        // Every item reports handled, including unknown ids.
        return true;
    }

    private ChatMessage sendMessage(String message) {
        ChatMessage m = new ChatMessage();
        m.setContent(message);
        // The random UUID is the key msgReceived later uses to match the server's copy to this
        // local row.
        m.setUuId(UUID.randomUUID().toString());
        m.setUserId(mInitiator.getId());
        m.setToUserId(mId);
        // The server's dates carry microseconds, so the milliseconds are followed by 000; 45 ms is
        // written as 045000.
        m.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z").format(Calendar.getInstance().getTime()));
        m.setName(mInitiator.getTitle());
        m.setIsMine(true);
        m.setIsImage(false);
        m.setWaited(true);

        // A failed send does not stop the local row from being added, so the message still appears
        // in its waited state, and a toast tells of the failure.
        try {
            mService.sendMessage(m);
        } catch (WebsocketNotConnectedException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            //there was an attempt to write to a closed or closing socket
            Toast.makeText(getApplicationContext(), getString(R.string.string_error_api_rpc), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.string_error_api_rpc), Toast.LENGTH_SHORT).show();
        }

        mAdapter.add(m);
        mAdapter.notifyDataSetChanged();

        scrollMyListViewToBottom();
        return m;
    }

    private void scrollMyListViewToBottom() {
        // Posted so the selection runs after the list has laid out the newly added rows.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });
    }

    private void updateActionBar() {
        Toolbar tb = (Toolbar) findViewById(R.id.id_chat_toolbar);
        if (tb != null) {
            // Posted to the toolbar so the title is set on a later message-queue pass, after the
            // support action bar installed in onCreate is in place.
            tb.post(new Runnable() {
                @Override
                public void run() {
                    ActionBar ab = getSupportActionBar();
                    if (ab != null) {
                        ab.setDisplayHomeAsUpEnabled(true);
                        ab.setTitle(mTitle);
                    }
                }
            });
        }
    }

    public ServiceConnection mConnection = new ServiceConnection() {
        // Binds to the local service object and starts its session. With no active network, the
        // messages saved by onPause are fed through historyReceived, which also hides the spinner.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = ((FoneService.LocalBinder) binder).getService();
            mService.initSession(new PrivateChatHandler(PrivateChatActivity2.this), new PrivateChatRequester());
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getActiveNetworkInfo() == null) {
                //there is no internet
                mAdapter.clear();
                historyReceived(mService.privateMessages());
            }
        }

        // Unbinds, stops, restarts and rebinds the service with the same extras; mService stays
        // null until onServiceConnected runs again.
        public void onServiceDisconnected(ComponentName className) {
            unbindService(mConnection);
            stopService(new Intent(PrivateChatActivity2.this, FoneService.class));

            Intent oIntent = new Intent(PrivateChatActivity2.this, FoneService.class);
            oIntent.putExtra("CHAT_KEY", mInitiatorKey);
            oIntent.putExtra("PRIVATE_ID", mId);
            startService(oIntent);

            bindService(oIntent, mConnection, Context.BIND_AUTO_CREATE);

            mService = null;
        }
    };
}
