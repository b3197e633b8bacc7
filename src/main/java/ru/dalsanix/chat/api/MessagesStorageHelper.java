/*
 * Caches chat messages in local SQLite tables, with one table for each kind (group or private),
 * account id and key. Saving drops the table and rebuilds it from the given list, and loading
 * reads back at most the last 50 rows in their stored order. Each call opens and closes its own
 * database through StorageHelper, so an instance keeps no connection open between calls.
 */
package ru.dalsanix.chat.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import ru.dalsanix.chat.ChatMessage;

/**
 * Stores messages to local storage
 */
public class MessagesStorageHelper {

    private SQLiteDatabase mDatabase;
    private Context mContext;
    /**
     * Together with mKey, this selects which tables the instance reads and writes.
     */
    private int mId;
    private String mKey;

    /**
     * Example: id 7 and key "ab_cd" give the table name PRIVATE_MESSAGES_7_ab_cd.
     */
    private static String getPrivateMessagesTableName(int id, String key) {
        return PRIVATE_MESSAGES + "_" + id + "_" + key;
    }

    private static String getGroupMessagesTableName(int id, String key) {
        return GROUP_MESSAGES + "_" + id + "_" + key;
    }

    public MessagesStorageHelper(Context context, int id, String key) {
        this.mContext = context;
        this.mId = id;
        // Hyphens are replaced because the key becomes part of an SQL table name; the key must not
        // be null.
        this.mKey = key.replace("-", "_");
    }

    public final static String GROUP_MESSAGES = "GROUP_MESSAGES";
    public final static String PRIVATE_MESSAGES = "PRIVATE_MESSAGES";
    /**
     * Projection used when loading; cursorToMessage reads values by their position in this array,
     * so the array order and the reader must change together.
     */
    public final static String[] allMessagesColumns = {
            "_id",
            "isImage",
            "isMine",
            "content",
            "name",
            "time",
            "msgId",
            "mUserId",
            "mUuid",
            "mStatus",
            "mToUserId"
    };

    public ArrayList<ChatMessage> privateMessages() {
        return getMessagesImpl(getPrivateMessagesTableName(mId, mKey));
    }

    public ArrayList<ChatMessage> groupMessages() {
        return getMessagesImpl(getGroupMessagesTableName(mId, mKey));
    }

    private ArrayList<ChatMessage> getMessagesImpl(String tableName) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        Cursor cursor = null;
        try {
            mDatabase = new StorageHelper(mContext).getReadableDatabase();
            // No ORDER BY is given; rows come in whatever order the query returns them.
            cursor = mDatabase.query(tableName, allMessagesColumns, null, null, null, null, null);
            cursor.moveToLast();
            // Walks backwards from the last row; the break fires once 50 messages have been
            // collected (size 50 > 49), so no older rows are read.
            while (!cursor.isBeforeFirst()) {
                final ChatMessage item = cursorToMessage(cursor);
                messages.add(item);
                if (messages.size() > 49)
                    break;
                cursor.moveToPrevious();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (mDatabase != null) mDatabase.close();
        }
        // Restores forward order, so the result is the final rows, up to 50, with the oldest
        // first.
        Collections.reverse(messages);
        return messages;
    }

    private ChatMessage cursorToMessage(Cursor cursor) {
        ChatMessage item = new ChatMessage();
        // NOTE: order of columns following to initialization inside table creation
        int i = 1;
        item.setIsImage(cursor.getInt(i++) == 1);
        item.setIsMine(cursor.getInt(i++) == 1);
        item.setContent(cursor.getString(i++));
        item.setName(cursor.getString(i++));
        item.setTime(cursor.getString(i++));
        item.setMsgId(cursor.getString(i++));
        item.setUserId(cursor.getInt(i++));
        item.setUuId(cursor.getString(i++));
        item.setStatus(cursor.getString(i++));
        item.setToUserId(cursor.getInt(i++));
        return item;
    }

    public void savePrivateMessages(ArrayList<ChatMessage> messages) {
        saveMessagesImpl(messages, getPrivateMessagesTableName(mId, mKey));
    }

    public void saveGroupMessages(ArrayList<ChatMessage> messages) {
        saveMessagesImpl(messages, getGroupMessagesTableName(mId, mKey));
    }

    // insert messages into db
    private void saveMessagesImpl(ArrayList<ChatMessage> messages, String tableName) {
        try {
            mDatabase = new StorageHelper(mContext).getWritableDatabase();
            // Saving is a full replace: the old table and all of its rows are dropped first.
            mDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
            mDatabase.execSQL(
                    "create table if not exists " + tableName + "( " +
                            "_id integer primary key autoincrement, " +
                            "isImage    BOOLEAN," +
                            "isMine     BOOLEAN," +
                            "content    text," +
                            "name       text," +
                            "time       text," +
                            "msgId      text," +
                            "mUserId    int," +
                            "mUuid      text," +
                            "mStatus    text," +
                            "mToUserId  int)");

            for (int i = 0; i < messages.size(); i++) {
                final ChatMessage item = messages.get(i);
                ContentValues values = new ContentValues();
                // _id is set to the list position, 0 to n-1, so the rows keep the list's order.
                values.put("_id", i);
                // Booleans are stored as 1 or 0, which cursorToMessage reads back with == 1.
                values.put("isImage",   item.isImage());
                values.put("isMine",    item.isMine());
                values.put("content",   item.getContent());
                values.put("name",      item.getName());
                values.put("time",      item.getTime());
                values.put("msgId",     item.getMsgId());
                values.put("mUserId",   item.getUserId());
                values.put("mUuid",     item.getUuId());
                values.put("mStatus",   item.getStatus());
                values.put("mToUserId", item.getToUserId());

                mDatabase.insert(tableName, null, values);
            }
        } finally {
            mDatabase.close();
        }
    }
}
