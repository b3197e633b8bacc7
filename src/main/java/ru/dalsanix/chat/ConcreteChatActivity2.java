/*
 * Runs a group chat screen whose messages live in a ChatMessageAdapter behind the ListView, with
 * all network work going through a bound FoneService. onResume starts and binds that service, and
 * onPause saves the messages, unbinds and stops it. Once bound, the service session gets a
 * GroupChatHandler wrapping this activity, so server events return through the IChatCallback
 * methods. logged triggers the first history request, and historyReceived fills the list or
 * prepends older messages to it. Sent messages are shown locally at once, so msgReceived drops the
 * user's own echoes. A repeating task shows the load-more control, and long-clicked rows feed the
 * context menu actions.
 */
package ru.dalsanix.chat;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ContextMenu;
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

import ru.dalsanix.app.R;
import ru.dalsanix.chat.api.GroupChatHandler;
import ru.dalsanix.chat.api.GroupChatRequester;
import ru.dalsanix.chat.api.IChatCallback;

public class ConcreteChatActivity2 extends AppCompatActivity implements IChatCallback
{

	public static final String PRIVATE_ID = "PRIVATE_ID";

	private ListView mListView;
	private ImageView mButtonSend;
	private EditText mEditTextMessage;
	private ChatMessageAdapter mAdapter;
	private String mTitle;
	/**
	 * Member count read from the chatCount extra and shown in the action bar subtitle.
	 */
	private int mCount  = 0;
	private ChatInitiator mInitiator;
	private int mId;
	private String mInitiatorKey;
	/**
	 * Set by the long-click listener and read by onContextItemSelected, which receives only the
	 * menu item and not the row.
	 */
	private ChatMessage mCurrentLongClickedItem;
	/**
	 * Null until onServiceConnected sets it, and cleared again in onServiceDisconnected; onPause
	 * checks it before saving.
	 */
	private FoneService mService;

	private Queue<ChatMessage> mInitiatorMessages = new LinkedList<>();

	private View loadMore()
	{
		return findViewById(R.id.loadMore);
	}

	private ProgressBar waiter()
	{
		return (ProgressBar) findViewById(R.id.waiter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_concrete_chat);


		Toolbar toolbar = (Toolbar) findViewById(R.id.id_chat_toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();

		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		waiter().setVisibility(View.VISIBLE);

		mListView = (ListView) findViewById(R.id.listView);
		mButtonSend = (ImageView) findViewById(R.id.btn_send);
		mEditTextMessage = (EditText) findViewById(R.id.et_message);
		mAdapter = new ChatMessageAdapter(this, new ArrayList<ChatMessage>());
		mListView.setAdapter(mAdapter);
		mButtonSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String message = mEditTextMessage.getText().toString();
				if (!TextUtils.isEmpty(message))
				{
					// sendMessage returns the built message even when sending threw, so every
					// non-empty submission is queued here.
					mInitiatorMessages.add(sendMessage(message));
					mEditTextMessage.setText("");
				}
			}
		});

		loadMore().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				final ChatMessage m = mAdapter.getItem(0); // самое первое

				// Passes the oldest shown message's id so history before it can be requested.
				// prevHistoryRunner shows this control only when the adapter holds at least 50
				// items, so item 0 exists when it is clicked.
				mService.requestHistory(m.getMsgId());
			}
		});

		Intent intent = getIntent();
		if (intent != null)
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
			{
				mId = bundle.getInt(PRIVATE_ID);
				mTitle = bundle.getString("chatTitle");
				mInitiator = intent.getParcelableExtra("chatInitiator");
				getSupportActionBar().setTitle(mTitle);
				mCount = bundle.getInt("chatCount");
				mInitiatorKey = bundle.getString("INITIATOR_KEY");
				// Applies the extras just read to the toolbar title and member-count subtitle.
				updateActionBar();
			}
		}

		setListenerToRootView();

		registerForContextMenu(mListView);

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mCurrentLongClickedItem = mAdapter.getItem(position);
				// return false to show the context menu
				return false;
			}
		});
	}

	@Override
	public void chatListReceived(ArrayList<? extends Parcelable> message) {

	}

	@Override
	public void errorReceived(String message) {

	}

	@Override
	public void logged(ChatInitiator initiator) {
		// After login the initiator is known, so the bar is refreshed and the latest history is
		// requested; it replaces what the list held before a pause.
		mInitiator = initiator;
		updateActionBar();
		mAdapter.clear();
		mService.requestHistory();
	}

	@Override
	public void joined(int idOfChat, int membersCount) {

	}

	@Override
	public void msgReceived(ChatMessage msg)
	{
		// Own messages are skipped because sendMessage already added them to the adapter when they
		// were sent.
		if (msg.getUserId() != mInitiator.getId())
		{
			mAdapter.add(msg);
		}

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void historyReceived(ArrayList<ChatMessage> history)
	{
		waiter().setVisibility(View.GONE);
		// Older pages go on top, so each item is inserted at 0 after reversing. For example, with
		// history [a,b,c] and list [x], reversing gives [c,b,a], and inserting yields [c,x], then
		// [b,c,x], then [a,b,c,x], which keeps chronological order.
		if (!mAdapter.isEmpty()) { // INSERT to zero
			Collections.reverse(history);
			for (int i = 0; i < history.size(); i++)
			{
				mAdapter.insert(history.get(i), 0);
			}
		} else {
			mAdapter.addAll(history);
		}

		mAdapter.notifyDataSetChanged();
		mListView.setSelection(history.size()); // keep the previously first item in view
		loadMore().setVisibility(View.GONE);
	}

	@Override
	public void messengersCountUpdated(int membersCount) {

	}

	@Override
	public void msgsStatusesUpdated(ArrayList<String> ids, String status) {

	}

	@Override
	public void chatDeleted(int id) {

	}


	public ServiceConnection mConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			mService = ((FoneService.LocalBinder) binder).getService();
			mService.initSession(new GroupChatHandler(ConcreteChatActivity2.this), new GroupChatRequester());
			ConnectivityManager cm =
					(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// With no active network, the messages cached by onPause through saveGroupMessages are
			// shown as if they had arrived from the server.
			if (activeNetwork == null) { // no internet load history from db
				mAdapter.clear();
				historyReceived(mService.groupMessages());
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Restarts and rebinds the service with the same extras as onResume; mService stays
			// null until onServiceConnected runs again.
			unbindService(mConnection);
			stopService(new Intent(ConcreteChatActivity2.this, FoneService.class));
			Intent oIntent = new Intent(ConcreteChatActivity2.this, FoneService.class);
			oIntent.putExtra("CHAT_KEY", mInitiatorKey);
			oIntent.putExtra("PRIVATE_ID", mId);
			startService(oIntent);
			bindService(oIntent, mConnection, Context.BIND_AUTO_CREATE);
			mService = null;
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.group_context_menu, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			{
				onBackPressed();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.copy_message:
				if (mCurrentLongClickedItem != null) { //copy message
					// Below API 11 only the text-based clipboard exists; newer releases take a
					// plain-text ClipData.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(mCurrentLongClickedItem.getContent());
					} else {
						android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip = ClipData.newPlainText("Copied Text", mCurrentLongClickedItem.getContent());
						clipboard.setPrimaryClip(clip);
					}
				}
				return true;
			case R.id.start_private: //Write message private
				if (mCurrentLongClickedItem != null) {
					// A private chat with oneself is refused by comparing the row's sender with
					// the logged-in user.
					if (mCurrentLongClickedItem.getUserId() == mInitiator.getId()) {
						Toast.makeText(ConcreteChatActivity2.this, "Самому себе сообщение не написать!", Toast.LENGTH_SHORT).show();
						return true;
					} else {
						Intent intent = new Intent(getApplicationContext(), PrivateChatActivity2.class);
						intent.putExtra("PRIVATE_ID", mCurrentLongClickedItem.getUserId());
						intent.putExtra("chatInitiator", mInitiator);
						intent.putExtra("INITIATOR_KEY", mInitiatorKey);
						intent.putExtra("chatTitle", mCurrentLongClickedItem.getName());
						startActivity(intent);
						// Finishing this activity means leaving the private chat does not return
						// to this group chat.
						finish();
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Returns true when the list has no children or its first row is position 0 with its top at 0,
	 * meaning it is scrolled fully up; otherwise it returns false.
	 */
	private boolean listIsAtTop()   {
		boolean scrolledDown = false;

		if(mListView != null && mListView.getChildCount() > 0) {
			if (mListView.getFirstVisiblePosition() == 0 && mListView.getChildAt(0).getTop() == 0) {
				scrolledDown = false;
			} else {
				scrolledDown = true;
			}
		}
		return !scrolledDown;
	}

	private Handler mHistoryHandler = new Handler();
	private Runnable prevHistoryRunner = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls instead of listening to scroll events. At the top with 50 items the control
			// becomes visible, while with 49 it stays gone. The task then reposts itself every 300
			// ms until onPause removes it.
			loadMore().setVisibility((listIsAtTop() && mAdapter.getCount() > 49) ? View.VISIBLE : View.GONE);
			mHistoryHandler.postDelayed(prevHistoryRunner, 300);
		}
	};

	/**
	 * Tracks whether the soft keyboard was last seen open, so the list scrolls only when the
	 * keyboard first appears.
	 */
	boolean isOpened = false;

	public void setListenerToRootView() {
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// The gap between the window root height and the content height grows when
						// the keyboard takes space.
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...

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

	@Override
	public void onResume()
	{
		super.onResume();
		Intent oIntent = new Intent(ConcreteChatActivity2.this, FoneService.class);
		oIntent.putExtra("CHAT_KEY", mInitiatorKey);
		oIntent.putExtra("PRIVATE_ID", mId);
		startService(oIntent);
		bindService(oIntent, mConnection, Context.BIND_AUTO_CREATE);
		// The first load-more check runs 700 ms after resuming; onPause cancels the loop.
		mHistoryHandler.postDelayed(prevHistoryRunner, 700);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Copies the adapter items in display order so the service can persist them before being
		// unbound. If the service never connected, nothing is saved.
		final ArrayList<ChatMessage> messages = new ArrayList<>(mAdapter.getCount());
		for (int idx = 0; idx < mAdapter.getCount(); idx++)
		{
			messages.add(mAdapter.getItem(idx));
		}
		if (mService != null)
		{
			mService.saveGroupMessages(messages);
		}
		unbindService(mConnection);
		stopService(new Intent(ConcreteChatActivity2.this, FoneService.class));
		mHistoryHandler.removeCallbacks(prevHistoryRunner);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	/**
	 * Builds an outgoing message with a random UUID, the logged-in user as sender and mId as
	 * recipient, then tries to send it. Whatever the outcome, the message is added to the list and
	 * scrolled into view.
	 */
	private ChatMessage sendMessage(String message)
	{

		ChatMessage m = new ChatMessage();
		m.setContent(message);
		m.setUuId(UUID.randomUUID().toString());
		m.setUserId(mInitiator.getId());
		m.setToUserId(mId);
		m.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z").format(Calendar.getInstance().getTime()));
		m.setName(mInitiator.getTitle());
		m.setIsMine(true);
		m.setIsImage(false);

		try
		{
			mService.sendMessage(m);
		}
		catch (WebsocketNotConnectedException e)
		{
			System.err.println(e.getMessage());
			e.printStackTrace();
			// A failed send is reported to the user, and the message is still shown locally.
			Toast.makeText(getApplicationContext(), getString(R.string.string_error_api_rpc), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.string_error_api_rpc), Toast.LENGTH_SHORT).show();
		}

		mAdapter.add(m);
		mAdapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
		return m;
	}

	private void scrollMyListViewToBottom()
	{
		// Posting defers the scroll until the list has processed the adapter change, so the last
		// index, count minus one, is valid.
		mListView.post(new Runnable()
		{
			@Override
			public void run()
			{
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	private void updateActionBar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.id_chat_toolbar);
		if (toolbar != null)
		{
			toolbar.post(new Runnable()
			{
				@Override
				public void run()
				{
					ActionBar ab = getSupportActionBar();
					if (ab != null)
					{
						ab.setDisplayHomeAsUpEnabled(true);
						ab.setTitle(mTitle);
						// The member count is formatted into the string_users_in_chat template.
						ab.setSubtitle(String.format(getResources().getString(R.string.string_users_in_chat), mCount));
					}
				}
			});
		}
	}

}
