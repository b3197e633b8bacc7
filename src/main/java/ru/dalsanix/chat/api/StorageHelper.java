/*
 * Opens the "chats.db" SQLite database and holds the table names, column lists and a create
 * statement for two tables, one of private chat items and one of groups. On a version change
 * onUpgrade drops both tables and then runs onCreate, so all stored rows are lost.
 */
package ru.dalsanix.chat.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StorageHelper extends SQLiteOpenHelper {
	 
	  private static final String DATABASE_NAME = "chats.db";
	  /**
	   * Raising this triggers onUpgrade, which drops the privatesItems and groupsItems tables.
	   */
	  private static final int DATABASE_VERSION = 1;
	  
	  public static final String TABLE_PRIVATES = "privatesItems";
	  public static final String COLUMN_ID = "_id";
	  /**
	   * After _id, the columns follow the argument order of the PrivateChatsItem constructor, from
	   * toUserId to the driver flag.
	   */
	  public static final String[] allPrivateColumns = { COLUMN_ID,
      	"mtoUserId" , "mText" , "mDate" , "mStatus" , "mName", "mMsgUuid","mIsMine","mIsDriver" };
	 
	  public static final String TABLE_GROUPS = "groupsItems";
	  public static final String[] allGroupsColumns = { COLUMN_ID,
      	"mId" , "mTitle" , "mCount" };

	 
	  /**
	   * Builds the groups table with the same columns as allGroupsColumns, with _id assigned by
	   * SQLite autoincrement.
	   */
	  public static final String GROUPS_DATABASE_CREATE = "create table "
	      + TABLE_GROUPS + "( "
	      + COLUMN_ID + " integer primary key autoincrement, "
	      + "mId      int,"
	      + "mTitle   text,"
	      + "mCount   int)";
 
	  public StorageHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }
 
	  @Override
	  public void onCreate(SQLiteDatabase database) {
	  }
 
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    Log.w(StorageHelper.class.getName(),
	        "Upgrading database from version " + oldVersion + " to "
	            + newVersion + ", which will destroy all old data");
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRIVATES);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);

	    onCreate(db);
	  }
	}
