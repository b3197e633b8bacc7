package ru.dalsanix.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

/**
 * The group chat list item class
 */
public final class ChatsItem implements Parcelable {
	/**
	 * The group chat ID
	 */
	private int mId;
	/**
	 * The group chat title
	 */
	private String mTitle;
	/**
	 * Number of users in the chat
	 */
	private int mCount;

	public ChatsItem() {
	}

	public ChatsItem(final int id, final String title, final int count) {
		mId = id;
		mTitle = title;
		mCount = count;
	}

	/**
	 * Util constructor (Creator)
	 */
	private ChatsItem(final Parcel parcel) {
		mId = parcel.readInt();
		mTitle = parcel.readString();
		mCount = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(mId);
		dest.writeString(mTitle);
		dest.writeInt(mCount);
	}

	/**
	 * Creator that restores a {@link ChatsItem} from a {@link Parcel}.
	 */
	public static final Parcelable.Creator CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks() {
		@Override
		public ChatsItem createFromParcel(final Parcel in, final ClassLoader loader) {
			return new ChatsItem(in);
		}

		@Override
		public ChatsItem[] newArray(final int size) {
			return new ChatsItem[size];
		}
	});

	public int getId() {
		return mId;
	}

	public void setId(final int id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(final String title) {
		mTitle = title;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(final int count) {
		mCount = count;
	}
}
