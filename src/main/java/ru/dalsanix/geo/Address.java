/*
 * Holds a three-level location choice as numeric ids: country at index 0, region at 1 and city at
 * 2, with 0 meaning not chosen. The index order matches the AddressActivity mode constants, so
 * other code can reach a level by mode through getId and setId. The object passes between
 * activities as a Parcelable.
 */
package ru.dalsanix.geo;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

public final class Address implements Parcelable {

    public static final String TAG_ID = "id";

    public static final String TAG_NAME = "name";

    static final String TAG_REGION = "regionId";

    static final String TAG_COUNTRY = "countryId";

    /**
     * Builds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<Address> CREATOR =
            ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Address>() {
                @Override
                public Address[] newArray(int size) {
                    return new Address[size];
                }

                @Override
                public Address createFromParcel(@NonNull Parcel in, @NonNull ClassLoader loader) {
                    return new Address(in);
                }
            });

    /**
     * Always has length 3; reading from a parcel fills this same array.
     */
    private int[] mIds = new int[3];

    public Address() {
    }

    /**
     * Fills the preset three-slot array, so the parcel must carry the array written by
     * writeToParcel.
     */
    private Address(@NonNull Parcel parcel) {
        parcel.readIntArray(mIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeIntArray(mIds);
    }

    public int getCountryId() {
        return mIds[0];
    }

    public int getRegionId() {
        return mIds[1];
    }

    public int getCityId() {
        return mIds[2];
    }

    public void setCountryId(int countryId) {
        mIds[0] = countryId;
    }

    public void setRegionId(int regionId) {
        mIds[1] = regionId;
    }

    public void setCityId(int cityId) {
        mIds[2] = cityId;
    }

    public int getIdCount() {
        return mIds.length;
    }

    public int getId(int position) {
        return mIds[position];
    }

    void setId(int position, int id) {
        mIds[position] = id;
    }

    /**
     * True only when all three ids are 0. The loop stops at the first nonzero id, so {5,0,0} gives
     * false.
     */
    public boolean isEmpty() {
        boolean result = true;
        for (int element : mIds) {
            result = element == 0;
            if (!result) {
                break;
            }
        }
        return result;
    }
}
