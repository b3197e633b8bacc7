package ru.dalsanix.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

/**
 * The initiators item class
 */
public final class ChatInitiator implements Parcelable {
	/**
	 * The initiator ID
	 */
	private int mId;
	/**
	 * The initiator title
	 */
	private String mTitle;
	
	public ChatInitiator() {
	}
	
	public ChatInitiator(final int id, final String title) {
		mId = id;
		mTitle = title;
	}

	/**
	 * Util constructor (Creator)
	 */
	private ChatInitiator(final Parcel parcel) {
		/* read values */
		mId = parcel.readInt();
		mTitle = parcel.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		/* write values */
		dest.writeInt(mId);
		dest.writeString(mTitle);
	}
	
	/**
	 * Creator that restores a {@link ChatInitiator} from a {@link Parcel}.
	 */
	public static final Parcelable.Creator CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks() {
		@Override
		public ChatInitiator createFromParcel(final Parcel in, final ClassLoader loader) {
			return new ChatInitiator(in);
		}

		@Override
		public ChatInitiator[] newArray(final int size) {
			return new ChatInitiator[size];
		}
	});
	
	/**
	 * @return The initiator ID
	 */
	public int getId() {
		return mId;
	}

	/**
	 * @return The initiator title
	 */
	public String getTitle() {
		return mTitle;
	}
}
