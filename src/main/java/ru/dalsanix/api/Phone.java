/*
 * Holds one phone entry (id, number, comment and confirmed flag) and passes it between Android
 * components as a Parcelable. The private Parcel constructor reads the fields in the order
 * writeToParcel writes them.
 */
package ru.dalsanix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

public final class Phone implements Parcelable {
    private int m_id;
    private String m_phone = "";
    private boolean m_isConfirmed;
    private String m_comment = "";

    /**
     * Reached only through CREATOR. The read order (id, phone, comment, confirmed) must match
     * writeToParcel, and the flag arrives as a byte where nonzero means true.
     */
    private Phone(Parcel source) {
        m_id = source.readInt();
        m_phone = source.readString();
        m_comment = source.readString();
        m_isConfirmed = source.readByte() != 0;

    }

    public static final Parcelable.Creator CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Phone>() {

        @Override
        public Phone createFromParcel(Parcel source, ClassLoader loader) {
            return new Phone(source);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    });

    @Override
    public int describeContents() {
        return 0;
    }

    public Phone() {
    }

    /**
     * Replaces all four fields at once. The public four-argument constructor delegates here, while
     * setPhoneNumber changes only the number.
     */
    public void setPhone(int a_id, String a_phone, String a_comment, boolean a_isConfirmed) {
        m_id = a_id;
        m_phone = a_phone;
        m_comment = a_comment;
        m_isConfirmed = a_isConfirmed;
    }

    public Phone(int a_id, String a_phone, String a_comment, boolean a_isConfirmed) {
        setPhone(a_id, a_phone, a_comment, a_isConfirmed);
    }

    public String getPhone() {
        return m_phone;
    }

    public void setPhoneNumber(String a_phone) {
        m_phone = a_phone;
    }

    public int getPhoneId() {
        return m_id;
    }

    public String getComment() {
        return m_comment;
    }

    public boolean getConfirmed() {
        return m_isConfirmed;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(m_id);
        dest.writeString(m_phone);
        dest.writeString(m_comment);
        dest.writeByte((byte) (m_isConfirmed ? 1 : 0));
    }

}
