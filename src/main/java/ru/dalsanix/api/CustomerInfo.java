/*
 * Holds a customer's profile (title, phone, name, user id, email), a list of integer favourites
 * and an unread-message count, and carries them between Android components as a Parcelable.
 * writeToParcel and the private parcel constructor use one fixed field order. The favourites list
 * travels as a single Serializable value rather than element by element. Getters and setters
 * expose the fields directly with no validation.
 */
package ru.dalsanix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import java.util.ArrayList;

public class CustomerInfo implements Parcelable {

    private String m_title;
    private String m_phone;
    private String m_name;
    private String m_user_id;
    private String m_email;
    /**
     * Stored and returned as the same ArrayList instance the caller passed to setFavs; it may be
     * null.
     */
    private ArrayList<Integer> m_favs;
    /**
     * Count of unread messages, read and written through the NotReadenMsgsCount accessors.
     */
    private int m_notReadenMsgs;

    public static final Creator CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<CustomerInfo>() {
        public CustomerInfo createFromParcel(Parcel in, ClassLoader loader) {
            return new CustomerInfo(in);
        }

        public CustomerInfo[] newArray(int size) {
            return new CustomerInfo[size];
        }
    });

    public CustomerInfo() {
    }

    /**
     * Reads the seven values in the order writeToParcel writes them. The favourites come back from
     * readSerializable and are cast unchecked to ArrayList of Integer.
     */
    private CustomerInfo(Parcel parcel) {
        this.m_title = parcel.readString();
        this.m_phone = parcel.readString();
        this.m_name = parcel.readString();
        this.m_user_id = parcel.readString();
        this.m_email = parcel.readString();
        this.m_favs = (ArrayList<Integer>) parcel.readSerializable();
        this.m_notReadenMsgs = parcel.readInt();
    }


    public int describeContents() {
        return 0;
    }


    /**
     * Field order here must match the parcel constructor. The favourites list is written with
     * writeSerializable, so it is sent as one Serializable object.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.m_title);
        dest.writeString(this.m_phone);
        dest.writeString(this.m_name);
        dest.writeString(this.m_user_id);
        dest.writeString(this.m_email);
        dest.writeSerializable(this.m_favs);
        dest.writeInt(this.m_notReadenMsgs);
    }

    public String getTitle() {
        return this.m_title;
    }

    public String getPhone() {
        return this.m_phone;
    }

    public String getName() {
        return this.m_name;
    }

    public String getUserId() {
        return this.m_user_id;
    }

    public String getEmail() {
        return this.m_email;
    }

    /**
     * Returns the held list itself, so changes the caller makes to it affect this object.
     */
    public ArrayList<Integer> getFavs() {
        return this.m_favs;
    }

    public int getNotReadenMsgsCount() {
        return m_notReadenMsgs;
    }

    public void setTitle(String v) {
        this.m_title = v;
    }

    public void setPhone(String v) {
        this.m_phone = v;
    }

    public void setName(String v) {
        this.m_name = v;
    }

    public void setUserId(String v) {
        this.m_user_id = v;
    }

    public void setEmail(String v) {
        this.m_email = v;
    }

    public void setFavs(ArrayList<Integer> v) {
        this.m_favs = v;
    }

    public void setNotReadenMsgsCount(int v) {
        this.m_notReadenMsgs = v;
    }
}
