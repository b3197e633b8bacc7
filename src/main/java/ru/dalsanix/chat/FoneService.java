/*
 * Runs a chat connection as an Android service. onStartCommand reads the chat key and private id
 * from the intent and opens a writable database; initSession later wraps the caller's callback,
 * subscribes to a channel URL built from the key and opens it. Incoming channel text is parsed as
 * JSON and posted to a handler built around the chat handler, while outgoing requests go through
 * the requester, whose JSON errors are printed and dropped. The wrapping callback forwards every
 * event and also caches received chat lists in per-key tables, which privates and groups read
 * back. Message history is saved and loaded through a storage helper built from the current id and
 * key.
 */
package ru.dalsanix.chat;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalsanix.api.Channel;
import ru.dalsanix.api.Url;
import ru.dalsanix.chat.api.AbstractChatHandler;
import ru.dalsanix.chat.api.IChatCallback;
import ru.dalsanix.chat.api.IChatRequester;
import ru.dalsanix.chat.api.MessagesStorageHelper;
import ru.dalsanix.chat.api.StorageHelper;

public class FoneService extends Service implements Channel.Subscription {
    /**
     * Intent extra keys read by onStartCommand; PRIVATE_ID is also the key the group list fragment
     * puts a chat id under.
     */
    public static final String CHAT_KEY = "CHAT_KEY";
    public static final String PRIVATE_ID = "PRIVATE_ID";

    private final IBinder mBinder = new LocalBinder();
    private IChatRequester mRequester;
    private Handler mHandler;
    private CallbackHelper mHelper;
    /**
     * Chat to join once the channel opens; it is -1 when the start intent carried no PRIVATE_ID,
     * and then no join is sent.
     */
    private int mId;
    /**
     * Chat key from the start intent; it forms both the channel URL suffix and the names of the
     * cache tables.
     */
    private String mKey;
    /**
     * Set by each onStartCommand and closed on the next start and in onDestroy; it stays null if
     * opening fails, which turns the cache writes and list readers into no-ops.
     */
    private SQLiteDatabase mDatabase;
    private StorageHelper mStorageHelper;

    private Channel.Session mSession;

    /**
     * Must run after onStartCommand, because the URL uses mKey. The helper is installed on the
     * chat handler, so every event passes through the cache before the original callback sees it.
     */
    public void initSession(AbstractChatHandler chatHandler, IChatRequester requester) {
        mHelper = new CallbackHelper(chatHandler.getCallback());
        chatHandler.setCallback(mHelper);
        mHandler = new Handler(chatHandler);
        mRequester = requester;

        // For example, key "k1" gives the channel base URL followed by "k1/".
        String url = new Url(this).getChatChannel() + mKey + "/";
        mSession = Channel.subscribe(url, this);
        // The requester gets the session before it is opened, so the join sent from onOpen has a
        // session to go through.
        mRequester.setSession(mSession);
        mSession.open();
    }

    /**
     * Each request wrapper below calls the requester directly, so it needs initSession to have run
     * first; a JSONException while building the request is printed and the call then does nothing
     * else.
     */
    public void sendMessage(ChatMessage msg){
        try {
            mRequester.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestHistory() {
        try {
            // The private id is sent as text; with no PRIVATE_ID extra it is "-1".
            mRequester.requestHistory(Integer.toString(mId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the no-argument form, with the uuid passed on as a second argument.
     */
    public void requestHistory(String uuid) {
        try {
            mRequester.requestHistory(Integer.toString(mId), uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateMessagesStatus(ArrayList<String> msgs, String status) {
        try {
            mRequester.updateMessagesStatus(msgs, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestChats() {
        try {
            mRequester.requestChatList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeChat(int id) {
        try {
            mRequester.deleteChat(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Either resource may be null if the service is destroyed before a start or before
        // initSession.
        if (mDatabase != null) {
            mDatabase.close();
        }
        if (mSession != null) {
            mSession.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mKey = intent.getStringExtra(CHAT_KEY);
        mId = intent.getIntExtra(PRIVATE_ID, -1);

        // A repeated start replaces the connection of the one before.
        if (mDatabase != null) {
            mDatabase.close();
        }
        mStorageHelper = new StorageHelper(this);
        try {
            mDatabase = mStorageHelper.getWritableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With START_NOT_STICKY the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * Wraps the callback that was on the chat handler: each event is forwarded unchanged, and chat
     * lists are also written to the database.
     */
    class CallbackHelper implements IChatCallback {
        private IChatCallback mCallback;

        CallbackHelper(IChatCallback cb) {
            mCallback = cb;
        }

        @Override
        public void chatListReceived(ArrayList<? extends Parcelable> chats) {
            // Forwarded first, so the original callback gets the list even when no database is
            // open or the write below fails.
            mCallback.chatListReceived(chats);

            if (mDatabase == null || chats.isEmpty()) {
                return;
            }

            try {

                // The first element decides which table is rewritten, and the loop then casts
                // every element to that same type.
                Parcelable first = chats.get(0);

                if (first instanceof PrivateChatsItem) {
                    String PRIVATE_DATABASE_TABLE = "privatesItems_" + mKey;
                    // Dashes are replaced because an unquoted SQLite table name cannot contain
                    // them; for example, key "a-b" gives privatesItems_a_b.
                    PRIVATE_DATABASE_TABLE = PRIVATE_DATABASE_TABLE.replace("-", "_");

                    // Dropping and recreating the table means it holds only the latest list, with
                    // no rows left over from a longer earlier one.
                    mDatabase.execSQL("DROP TABLE IF EXISTS " + PRIVATE_DATABASE_TABLE);


                    String PRIVATE_DATABASE_CREATE = "create table " + PRIVATE_DATABASE_TABLE
                            + "( _id integer primary key autoincrement, "
                            + "mtoUserId int,"
                            + "mText     text,"
                            + "mDate     text,"
                            + "mStatus   text,"
                            + "mName     text,"
                            + "mMsgUuid  text,"
                            + "mIsMine   boolean,"
                            + "mIsDriver boolean)";

                    mDatabase.execSQL(PRIVATE_DATABASE_CREATE);


                    PrivateChatsItem item;
                    for (int i = 0; i < chats.size(); i++) {
                        item = (PrivateChatsItem) chats.get(i);
                        ContentValues values = new ContentValues();
                        // _id takes the list index, so rows are numbered 0 to n-1 in the order
                        // received.
                        values.put("_id", i);
                        values.put("mtoUserId", item.toUserId());
                        values.put("mText", item.text());
                        values.put("mDate", item.date());
                        values.put("mStatus", item.status());
                        values.put("mName", item.name());
                        values.put("mMsgUuid", item.msgUuid());
                        // SQLite has no boolean type, so flags are stored as 1 or 0 and read back
                        // by comparing with 1.
                        values.put("mIsMine", item.isMine() ? 1 : 0);
                        values.put("mIsDriver", item.isDriver() ? 1 : 0);
                        mDatabase.insert(PRIVATE_DATABASE_TABLE, null, values);
                    }


                } else if (first instanceof ChatsItem) {
                    // Same scheme as the private table, under a groupsItems_ prefix.
                    String GROUPS_DATABASE_TABLE = "groupsItems_" + mKey;
                    GROUPS_DATABASE_TABLE = GROUPS_DATABASE_TABLE.replace("-", "_");

                    mDatabase.execSQL("DROP TABLE IF EXISTS " + GROUPS_DATABASE_TABLE);

                    String GROUPS_DATABASE_CREATE = "create table " + GROUPS_DATABASE_TABLE
                            + "( _id integer primary key autoincrement, "
                            + "mId      int,"
                            + "mTitle   text,"
                            + "mCount   int)";

                    mDatabase.execSQL(GROUPS_DATABASE_CREATE);


                    ChatsItem item;
                    for (int i = 0; i < chats.size(); i++) {
                        item = (ChatsItem) chats.get(i);
                        ContentValues values = new ContentValues();
                        values.put("_id", i);
                        values.put("mId", item.getId());
                        values.put("mTitle", item.getTitle());
                        values.put("mCount", item.getCount());
                        mDatabase.insert(GROUPS_DATABASE_TABLE, null, values);
                    }
                }
            } catch (Exception ignored){}
        }

        @Override
        public void errorReceived(String message) {
            mCallback.errorReceived(message);
        }

        @Override
        public void logged(ChatInitiator initiator) {
            mCallback.logged(initiator);
        }

        @Override
        public void joined(int groupId, int countOfMessengers) {
            mCallback.joined(groupId, countOfMessengers);
        }

        @Override
        public void msgReceived(ChatMessage msg) {
            mCallback.msgReceived(msg);
        }

        @Override
        public void historyReceived(ArrayList<ChatMessage> history) {
            mCallback.historyReceived(history);
        }

        @Override
        public void messengersCountUpdated(int countOfMessengers) {
            mCallback.messengersCountUpdated(countOfMessengers);
        }

        @Override
        public void msgsStatusesUpdated(ArrayList<String> uuids, String status) {
            mCallback.msgsStatusesUpdated(uuids, status);
        }

        @Override
        public void chatDeleted(int id) {
            mCallback.chatDeleted(id);
        }
    }


    @Override
    public void onOpen() {
        try {
            // -1 is the default when no PRIVATE_ID was given, so no join is sent.
            if(mId != -1){
                mRequester.joinTo(mId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onMessage(@NonNull String message) {
        try {
            // Messages that arrive before initSession sets the handler are dropped.
            if(mHandler != null) {
                JSONObject object = new JSONObject(message);
                // Code 1 carries the parsed object to the chat handler, which runs on the looper
                // of the thread that called initSession.
                mHandler.obtainMessage(1, object).sendToTarget();
            }
        } catch (JSONException exception) {

            // A message that is not JSON is rethrown unchecked to the channel code that delivered
            // it.
            throw new IllegalArgumentException(exception.getMessage());
        }
    }

    @Override
    public void onError(@NonNull Exception exception) {

    }


    /**
     * An empty list returns early. Otherwise the helper is built now, so it captures the current
     * mId and mKey, and the write runs on a background thread.
     */
    public void savePrivateMessages(final ArrayList<ChatMessage> messages) {
        if (messages.isEmpty())
            return;

        final MessagesStorageHelper helper = new MessagesStorageHelper(getApplicationContext(), mId, mKey);

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                helper.savePrivateMessages(messages);
                return null;
            }
        };
        // executeParallel uses the thread pool executor, so several saves can run at the same time
        // rather than one after another.
        AsyncTaskCompat.executeParallel(task);
    }

    /**
     * Group counterpart of savePrivateMessages, with the same capture and threading.
     */
    public void saveGroupMessages(final ArrayList<ChatMessage> messages) {
        if (messages.isEmpty())
            return;

        final MessagesStorageHelper helper = new MessagesStorageHelper(getApplicationContext(), mId, mKey);

        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                helper.saveGroupMessages(messages);
                return null;
            }
        };
        AsyncTaskCompat.executeParallel(task);
    }

    /**
     * Reads back the list cached by chatListReceived, in the order it was written. It returns an
     * empty list when no database is open or when no list has been cached for this key, because
     * the query error on the missing table is caught.
     */
    public ArrayList<PrivateChatsItem> privates() {
        ArrayList<PrivateChatsItem> privs = new ArrayList<>();

        if (mDatabase != null) {
            try {
                String PRIVATE_DATABASE_TABLE = "privatesItems_" + mKey;
                PRIVATE_DATABASE_TABLE = PRIVATE_DATABASE_TABLE.replace("-", "_");

                // allPrivateColumns must list the columns in their created order, because
                // cursorToPrivateChat reads them by index.
                Cursor cursor = mDatabase.query(PRIVATE_DATABASE_TABLE,
                        StorageHelper.allPrivateColumns, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PrivateChatsItem item = cursorToPrivateChat(cursor);
                    privs.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception ignored) {
            }
        }

        return privs;
    }

    /**
     * Group counterpart of privates, reading the groupsItems_ table for the current key.
     */
    public ArrayList<ChatsItem> groups() {
        ArrayList<ChatsItem> chats = new ArrayList<>();

        if (mDatabase != null) {
            try {
                String GROUPS_DATABASE_TABLE = "groupsItems_" + mKey;
                GROUPS_DATABASE_TABLE = GROUPS_DATABASE_TABLE.replace("-", "_");

                Cursor cursor = mDatabase.query(GROUPS_DATABASE_TABLE,
                        StorageHelper.allGroupsColumns, null, null, null, null, null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ChatsItem item = cursorToGroupChat(cursor);
                    chats.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            } catch (Exception ignored) {
            }
        }

        return chats;
    }


    /**
     * Unlike the save methods, these reads run on the calling thread.
     */
    public ArrayList<ChatMessage> privateMessages() {
        MessagesStorageHelper helper = new MessagesStorageHelper(getApplicationContext(), mId, mKey);
        return helper.privateMessages();
    }

    public ArrayList<ChatMessage> groupMessages() {
        MessagesStorageHelper helper = new MessagesStorageHelper(getApplicationContext(), mId, mKey);
        return helper.groupMessages();

    }

    /**
     * Index 0 is _id and is skipped; indexes 1 to 8 follow the order of the create statement.
     */
    private PrivateChatsItem cursorToPrivateChat(Cursor cursor) {
        PrivateChatsItem item = new PrivateChatsItem();
        item.setToUserId(cursor.getInt(1));
        item.setText(cursor.getString(2));
        item.setDate(cursor.getString(3));
        item.setStatus(cursor.getString(4));
        item.setName(cursor.getString(5));
        item.setMsgUuid(cursor.getString(6));
        item.setIsMine(cursor.getInt(7) == 1);
        item.setIsDriver(cursor.getInt(8) == 1);

        return item;
    }

    /**
     * Indexes 1 to 3 are mId, mTitle and mCount; _id at index 0 is skipped.
     */
    private ChatsItem cursorToGroupChat(Cursor cursor) {
        ChatsItem item = new ChatsItem();
        item.setId(cursor.getInt(1));
        item.setTitle(cursor.getString(2));
        item.setCount(cursor.getInt(3));
        return item;
    }


    /**
     * Returned from onBind, so a client bound in the same process can get the service instance and
     * call it directly.
     */
    public class LocalBinder extends Binder {
        public FoneService getService() {
            return FoneService.this;
        }
    }
}
