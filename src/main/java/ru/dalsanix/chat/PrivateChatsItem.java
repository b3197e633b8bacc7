/*
 * Holds one private-chat entry (the other user's id, text, date string, status, name, message UUID
 * and two flags) and lets Android pass it between components as a Parcelable. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so a field added to
 * one must be added at the same position in the other. getDate turns the stored date string into a
 * Date only when asked.
 */
package ru.dalsanix.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PrivateChatsItem implements Parcelable {

    /**
     * Known status values; the constructor and setStatus store any string without checking it
     * against these.
     */
    public static final String SENT = "sent";
    public static final String DELIVERED = "delivered";
    public static final String READ = "read";

    private int mToUserId;
    private String mText;
    private String mDate;
    private String mStatus; //sent, delivered, read
    private String mName;
    private String mMsgUuid;
    private boolean mIsMine;
    private boolean mIsDriver;

    public PrivateChatsItem() {  }

    public PrivateChatsItem(int toUserId, String text, String date,
                            String status, String name, String msgUuid,
                            boolean mine, boolean isDriver) {
        mToUserId = toUserId;
        mText = text;
        mDate = date;
        mStatus = status;
        mName = name;
        mMsgUuid = msgUuid;
        mIsMine = mine;
        mIsDriver = isDriver;
    }

    /**
     * Rebuilds an item from a parcel, reading in the same order writeToParcel wrote; each flag
     * comes back true only when its byte is exactly 1.
     */
    private PrivateChatsItem(Parcel parcel) {
        mToUserId = parcel.readInt();
        mText = parcel.readString();
        mDate = parcel.readString();
        mStatus = parcel.readString();
        mName = parcel.readString();
        mMsgUuid = parcel.readString();
        mIsMine = (parcel.readByte() == 1);
        mIsDriver = (parcel.readByte() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(mToUserId);
        parcel.writeString(mText);
        parcel.writeString(mDate);
        parcel.writeString(mStatus);
        parcel.writeString(mName);
        parcel.writeString(mMsgUuid);
        // Each flag travels as a single byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (mIsMine ? 1 : 0));
        parcel.writeByte((byte) (mIsDriver ? 1 : 0));
    }

    /**
     * Android looks up this field by name to rebuild items; the class loader argument is not used
     * because every field is a primitive or a String.
     */
    public static final Parcelable.Creator CREATOR
            = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<PrivateChatsItem>() {
        @Override
        public PrivateChatsItem createFromParcel(Parcel source, ClassLoader loader) {
            return new PrivateChatsItem(source);
        }

        @Override
        public PrivateChatsItem[] newArray(int size) {
            return new PrivateChatsItem[size];
        }
    });

    public int toUserId() {
        return mToUserId;
    }

    public String text() {
        return mText;
    }

    public String date() {
        return mDate;
    }

    public String status() {
        return mStatus;
    }

    public String name() {
        return mName;
    }

    public String msgUuid() {
        return mMsgUuid;
    }

    public boolean isMine() {
        return mIsMine;
    }

    public boolean isDriver() {
        return mIsDriver;
    }

    public void setToUserId(int v) {
        mToUserId = v;
    }
    public void setText(String v) {
        mText = v;
    }
    public void setDate(String v) {
        mDate = v;
    }
    public void setStatus(String v) {
        mStatus = v;
    }
    public void setName(String v) {
        mName = v;
    }
    public void setMsgUuid(String v) {
        mMsgUuid = v;
    }
    public void setIsMine(boolean v) {
        mIsMine = v;
    }
    public void setIsDriver(boolean v) {
        mIsDriver = v;
    }


    /**
     * Returns null when mDate is null or cannot be parsed; a parse error is only printed.
     */
    public Date getDate() {
        Date inDate = null;
        if(mDate != null) {
            // The date has six fractional-second digits (microseconds) and a numeric zone offset,
            // e.g. 2020-01-02T03:04:05.123456+0300; only the first three, the milliseconds, are read.
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            try {
                // The regex keeps the dot and the next three digits and drops any further digits,
                // so ".123456+0300" becomes ".123+0300"; a fraction of exactly three digits is
                // left unchanged.
                inDate = sdf1.parse(mDate.replaceFirst("(\\.\\d{3})\\d+", "$1"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return inDate;
    }
}
