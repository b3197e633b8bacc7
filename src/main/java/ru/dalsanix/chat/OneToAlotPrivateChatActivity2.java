/*
 * A chat screen where one user sends each typed message to every owner in a list passed in the
 * launching intent. onResume starts and binds FoneService. Once it connects, the service gets a
 * PrivateChatHandler that reports back through this activity's IChatCallback methods: logged,
 * joined and msgReceived. Each typed message goes out through sendMessage, which sends one copy
 * per owner and shows the message locally. The message also waits in mInitiatorMessages until an
 * echo of the user's own message arrives, and joined resends whatever is still waiting.
 */
package ru.dalsanix.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import ru.dalsanix.api.OwnerInfo;
import ru.dalsanix.app.R;
import ru.dalsanix.chat.api.IChatCallback;
import ru.dalsanix.chat.api.PrivateChatHandler;
import ru.dalsanix.chat.api.PrivateChatRequester;

public class OneToAlotPrivateChatActivity2 extends AppCompatActivity implements IChatCallback {
	public static final String PRIVATE_ID = "PRIVATE_ID";
	public static final String OWNERS = "OWNERS";

	private ChatMessageAdapter mAdapter;
	private ListView mListView;

	private FoneService mService;

	private EditText mEditTextMessage;
	private ChatInitiator mInitiator;
	private String mInitiatorKey;

	/**
	 * Looks the progress bar up on every call. It is made visible in onCreate and stays visible
	 * until logged hides it.
	 */
	private ProgressBar waiter() { return (ProgressBar) findViewById(R.id.waiter); }

	/**
	 * Every connection builds a new PrivateChatHandler around this activity, so the session is set
	 * up again after each onResume bind. mService is not cleared on disconnect.
	 */
	public ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			mService = ((FoneService.LocalBinder) binder).getService();
			mService.initSession(new PrivateChatHandler(OneToAlotPrivateChatActivity2.this),
					new PrivateChatRequester());
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_concrete_chat_of_alot);

		Toolbar toolbar = (Toolbar) findViewById(R.id.id_chat_toolbar);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setSubtitle(null);
		}
		waiter().setVisibility(View.VISIBLE);

		mListView = (ListView) findViewById(R.id.listView);
		final ImageView buttonSend = (ImageView) findViewById(R.id.btn_send);
		mEditTextMessage = (EditText) findViewById(R.id.et_message);

		mAdapter = new ChatMessageAdapter(this, new ArrayList<ChatMessage>());
		mListView.setAdapter(mAdapter);

		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message = mEditTextMessage.getText().toString();
				if (!TextUtils.isEmpty(message)) {
					// The returned message is queued so that joined can resend its text if no echo
					// from the server has cleared the queue first.
					mInitiatorMessages.add(sendMessage(message));
					mEditTextMessage.setText("");
				}
			}
		});

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// The key strings here must match the ones the launching code puts in the intent.
				// The mInitiator read here is replaced later by the one logged delivers.
				mInitiator = intent.getParcelableExtra("chatInitiator");
				mInitiatorKey = intent.getStringExtra("INITIATOR_KEY");
				mCurrentOwners = intent.getParcelableArrayListExtra("OWNERS");
				updateActionBar();
			}
		}
		setListenerToRootView();
	}

	/**
	 * Remembers whether the soft keyboard was already judged open, so the list scrolls only when
	 * the keyboard first opens and not on every layout pass.
	 */
	private boolean isOpened = false;

	public void setListenerToRootView() {
		final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// a large height difference means the soft keyboard is shown
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// A height gap of 100 pixels or less counts as the keyboard being closed,
						// which re-arms the scroll for the next opening.
						if (heightDiff > 100) {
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
	public void onResume() {
		super.onResume();

		// The service is started as well as bound, and the chat key travels as an extra. onPause
		// both unbinds and stops it, so the session lives only while the screen is in the
		// foreground.
		Intent oIntent = new Intent(this, FoneService.class);
		oIntent.putExtra("CHAT_KEY", mInitiatorKey);
		startService(oIntent);
		bindService(oIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();

		unbindService(mConnection);
		stopService(new Intent(this, FoneService.class));
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return true;
	}


	/**
	 * Builds a single ChatMessage marked as mine and not an image, sends it, appends it to the
	 * adapter and scrolls down. If a send fails, the message is still shown, and a toast tells of
	 * the failure.
	 */
	private ChatMessage sendMessage(String msgText) {
		ChatMessage message = new ChatMessage();
		message.setContent(msgText);
		message.setUserId(mInitiator.getId());
		message.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z").format(Calendar.getInstance().getTime()));
		message.setName(mInitiator.getTitle());
		message.setIsMine(true);
		message.setIsImage(false);

		try {
			for (int i = 0; i < mCurrentOwners.size(); i++) {
				// The same message object is reused for every owner and gets a fresh UUID and
				// recipient each time. With 3 owners there are 3 sends, and the bubble shown keeps
				// the third UUID and recipient.
				message.setUuId(UUID.randomUUID().toString());
				message.setToUserId(mCurrentOwners.get(i).getUserId());
				mService.sendMessage(message);
			}
		} catch (WebsocketNotConnectedException e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.string_error_api_rpc), Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getString(R.string.string_error_api_rpc), Toast.LENGTH_SHORT).show();
		}

		mAdapter.add(message);
		// scroll the ListView to the last added element
		mAdapter.notifyDataSetChanged();
		scrollMyListViewToBottom();

		return message;
	}

	private void scrollMyListViewToBottom() {
		// Posting delays the scroll until the list has handled the data change.
		// setSelection(getCount() - 1) then picks the newest row.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	private Queue<ChatMessage> mInitiatorMessages = new LinkedList<ChatMessage>();

	@Override
	public void chatListReceived(ArrayList<? extends Parcelable> arrayList) {

	}

	@Override
	public void logged(ChatInitiator initiator) {
		mInitiator = initiator;
		waiter().setVisibility(View.GONE);
	}

	@Override
	public void joined(int chatID, int countOfMessengers) {
		// sendMessage never adds to the queue, so this loop stops once the queue is empty. Each
		// resend adds another bubble to the list.
		while (!mInitiatorMessages.isEmpty()) {
			ChatMessage msg = mInitiatorMessages.poll();
			sendMessage(msg.getContent());
		}
	}

	@Override
	public void chatDeleted(int chatID) {
	}

	@Override
	public void msgReceived(ChatMessage message) {
		// Messages from other users are appended. An echo of the user's own message counts as
		// proof of delivery and empties the resend queue.
		if (message.getUserId() != mInitiator.getId()) {
			mAdapter.add(message);
			mAdapter.notifyDataSetChanged();
		} else {
			mInitiatorMessages.clear(); // all messages were delivered
			for (int i = 0; i < mAdapter.getCount(); ++i) {
				ChatMessage m = mAdapter.getItem(i);
				if (message.getUuId().equals(m.getUuId())) {
					m.setWaited(false);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		scrollMyListViewToBottom();
	}

	@Override
	public void historyReceived(ArrayList<ChatMessage> arrayList) {
	}

	@Override
	public void messengersCountUpdated(int countOfMessengers) {
	}

	@Override
	public void msgsStatusesUpdated(ArrayList<String> uuids, String status) {
	}

	public void errorReceived(String error) {

	}


	private ArrayList<OwnerInfo> mCurrentOwners = new ArrayList<>();

	/**
	 * Posts to the toolbar so the title and description are set after layout. Both are filled from
	 * format strings with the owner count, for example 4 for four owners.
	 */
	private void updateActionBar() {
		Toolbar tb = (Toolbar) findViewById(R.id.id_chat_toolbar);
		if (tb != null) {
			tb.post(new Runnable() {
				@Override
				public void run() {
					final ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) {
						actionBar.setDisplayHomeAsUpEnabled(true);
						actionBar.setTitle(String.format(getResources().getString(R.string.string_users_in_bests_chat_title), mCurrentOwners.size()));
						TextView tv = (TextView) findViewById(R.id.id_description);
						tv.setText(String.format(getResources().getString(R.string.string_users_in_bests_chat_text), mCurrentOwners.size()));
					}
				}
			});
		}
	}
}
