/*
 * Shows group chats and private chats on two tabs of a ViewPager. Each tab is backed by a fragment
 * created up front with the initiator and initiator key from the launching intent. onResume starts
 * and binds a separate service for each fragment. When a binding connects, the service is handed
 * to its fragment and a session starts with the matching handler and requester. onPause unbinds
 * and stops both services, so they run only while the screen is in the foreground. onCreate must
 * build the fragments and connections before onResume binds, because onResume passes those
 * connection objects and their callbacks use the fragments.
 */
package ru.dalsanix.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import ru.dalsanix.app.R;
import ru.dalsanix.chat.api.GroupChatHandler;
import ru.dalsanix.chat.api.GroupChatRequester;
import ru.dalsanix.chat.api.PrivateChatHandler;
import ru.dalsanix.chat.api.PrivateChatRequester;

/**
 * Shows group and private chats in tabs
 * 
 */
public final class ChatsSelectorActivity2 extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Chat id
	 */
	public static final String CHAT_ID = "groupId";
	/**
	 * Chat count
	 */
	public static final String CHAT_COUNT = "chatCount";
	/**
	 * Chat title
	 */
	public static final String CHAT_TITLE = "chatTitle";
	/**
	 * Chat initiator
	 */
	public static final String CHAT_INITIATOR = "chatInitiator";
	/**
	 * Chat initiator key
	 */
	public static final String INITIATOR_KEY = "INITIATOR_KEY";
	/**
	 * Only private chats
	 */
	public static final String ONLY_PRIVATES = "ONLY_PRIVATES";

	/**
	 * Page indices: the pager maps page 0 to the group fragment and every other page to the
	 * private fragment.
	 */
	private static final int PAGE_CHATS = 0; 
	private static final int PAGE_PRIVATE_CHATS = 1;
	
	/**
	 * Initiator
	 */
	private ChatInitiator mInitiator;
	
	/**
	 * Both fragments are created once in onCreate, and the pager returns these same instances.
	 */
	private GroupChatsFragment2 mGroupFragment;
	private PrivateChatsFragment2 mPrivateChatsFragment;

	/**
	 * Set only in onServiceConnected, so they stay null until binding completes.
	 */
	private FoneService mGroupService;
	private FoneService mPrivateService;
	
	private ServiceConnection mGroupsConnection;
	private ServiceConnection mPrivatesConnection;
	
	/**
	 * Forwarded to both fragments as an argument and to both services as the "CHAT_KEY" extra.
	 */
	private String mInitiatorKey;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chats_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.id_owner_phone_toolbar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}
		
		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle bundle = intent.getExtras();
			// Without extras, the initiator and key stay null and are still put into the fragment
			// arguments as null.
			if (bundle != null) {
				mInitiatorKey = intent.getStringExtra(INITIATOR_KEY);
				mInitiator = intent.getParcelableExtra(CHAT_INITIATOR);
			}
		}
		
		// Must run after the extras are read, because the fragment arguments copy mInitiator and
		// mInitiatorKey at this point.
		createGroups();
		createPrivates();

	    final TabLayout chatTabs = (TabLayout) findViewById(R.id.id_chats_flipper);
	    final ViewPager chatPager = (ViewPager) findViewById(R.id.viewPager);
	    chatTabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(chatPager){
	    	@Override
	    	public void onTabSelected(TabLayout.Tab tab) {
	    		super.onTabSelected(tab);
	    	}
	    });
	    chatPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(chatTabs));
	
	    chatPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
	        // The page count is read once from the tab layout when the adapter is built, so the
	        // pager has as many pages as there are tabs.
	        final int mCount = chatTabs.getTabCount();
	
	        @Override
	        public Fragment getItem(final int position) {
	            return ((position == PAGE_CHATS) ? mGroupFragment : mPrivateChatsFragment);
	        }
	
	        @Override
	        public int getCount() {
	            return mCount;
	        }
	    });
	
	    // The private chats tab is selected on open, and the tab listener moves the pager to the
	    // same page.
	    final TabLayout.Tab privates = chatTabs.getTabAt(PAGE_PRIVATE_CHATS);
	    if ( privates != null ) {
	        privates.select();
	    }
	}

	private void createPrivates() {
		// private chats
		mPrivateChatsFragment = new PrivateChatsFragment2();
		Bundle extrasPrivate = new Bundle();
		extrasPrivate.putParcelable(CHAT_INITIATOR, mInitiator);
		extrasPrivate.putString(INITIATOR_KEY, mInitiatorKey);
		mPrivateChatsFragment.setArguments(extrasPrivate);
		mPrivatesConnection = new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(final ComponentName name) {
			}
			
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				// The cast requires the bound service to return a FoneService.LocalBinder.
				mPrivateService = ((FoneService.LocalBinder)service).getService();
				mPrivateChatsFragment.setService(mPrivateService);
				// The handler wraps the private fragment, so responses from this session go to
				// that tab.
				mPrivateService.initSession(new PrivateChatHandler(mPrivateChatsFragment), new PrivateChatRequester());
			}
		};
	}

	private void createGroups() {
		// group chats
		mGroupFragment = new GroupChatsFragment2();
		Bundle extrasGroup = new Bundle();
		extrasGroup.putParcelable(CHAT_INITIATOR, mInitiator);
		extrasGroup.putString(INITIATOR_KEY, mInitiatorKey);
		mGroupFragment.setArguments(extrasGroup);
		mGroupsConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(final ComponentName name) {
			}
			
			@Override
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				mGroupService = ((FoneService.LocalBinder)service).getService();
				mGroupFragment.setService(mGroupService);
				mGroupService.initSession(new GroupChatHandler(mGroupFragment), new GroupChatRequester());
			}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		{ // private services initialization
			// startService plus bindService keeps the service running apart from the binding,
			// until onPause stops it.
			final Intent oIntent = new Intent(this, PrivateFoneService.class);
			oIntent.putExtra("CHAT_KEY", mInitiatorKey);
			startService(oIntent);        
	        bindService(oIntent, this.mPrivatesConnection, Context.BIND_AUTO_CREATE);
		}

		{ // group services initialization
	        final Intent oIntent = new Intent(this, GroupFoneService.class);
	        oIntent.putExtra("CHAT_KEY", mInitiatorKey);
	        startService(oIntent);        
	        bindService(oIntent, this.mGroupsConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Both unbinding and stopping are needed, because a started and bound service is destroyed
		// only when it is stopped and has no bound clients.
		unbindService(mPrivatesConnection);
		stopService(new Intent(ChatsSelectorActivity2.this, PrivateFoneService.class));

		unbindService(mGroupsConnection);
		stopService(new Intent(ChatsSelectorActivity2.this, GroupFoneService.class));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The home arrow goes through onBackPressed. Returning true for every item marks all menu
		// selections as handled.
		switch (item.getItemId()) {
		// back
		case android.R.id.home:
			onBackPressed();
			break;
		default:
		}
		return true;
	}

	@Override
	public void onClick(final View button) {
		// A click on any view that uses this listener closes the screen.
		finish();
	}

}
