/*
 * Holds the customer's search filter: a source and destination place, three vehicle type slugs,
 * tonnage, capacity, pallet count and three boolean options. It is Parcelable, so it can travel
 * between screens in a Bundle or Intent, and the parcel constructor reads fields in exactly the
 * order writeToParcel writes them. The type slugs sit in an array indexed by TYPE_TAGS, which
 * gives each slot its tag. getImageId maps the size and awning slugs to an icon, and isEmpty tells
 * whether any criterion has been set.
 */
package ru.dalsanix.customer;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.util.Pair;

import junit.framework.Assert;

import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

class Filter implements Parcelable {
    /**
     * Built through ParcelableCompat so that createFromParcel receives a class loader, which is
     * passed on to readParcelable for the two PlaceInfo fields.
     */
    public static final Parcelable.Creator CREATOR;
    private static final byte FALSE = 0;
    private static final String TAG_AWNING = "awningType";
    private static final byte TRUE = 1;
    /**
     * Index 0 is size, 1 is awning and 2 is loading type, matching getTypeSize, getTypeAwning and
     * getTypeLoading. Its length sets the length of mTypes.
     */
    private static final String[] TYPE_TAGS;

    static {
        CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks() {
            @Override
            public Filter[] newArray(int size) {
                return new Filter[size];
            }

            @Override
            public Filter createFromParcel(@NonNull Parcel in, @NonNull ClassLoader loader) {
                return new Filter(in, loader);
            }
        });
        TYPE_TAGS = new String[]{"size", "awning", "loadType"};
    }

    private PlaceInfo mSource;
    private PlaceInfo mDestination;
    private String[] mTypes;
    private double mTonnage;
    private int mCapacity;
    private int mPallets;
    private boolean mKoniki;
    private boolean mADR;
    private boolean mTIR;

    /**
     * Every type slot starts as null; mTIR keeps the Java default of false.
     */
    Filter() {
        mTypes = new String[Filter.getTypeCount()];
        mTonnage = 0.0;
        mCapacity = 0;
        mPallets = 0;
        mKoniki = false;
        mADR = false;
    }

    /**
     * Reads must follow the write order in writeToParcel exactly. this() runs first so that mTypes
     * already has the type count as its length, because readStringArray fills an existing array
     * and needs the written length to match.
     */
    private Filter(@NonNull Parcel parcel, @NonNull ClassLoader loader) {
        this();
        parcel.readStringArray(mTypes);
        mTonnage = parcel.readDouble();
        mCapacity = parcel.readInt();
        mPallets = parcel.readInt();
        mKoniki = parcel.readByte() == TRUE;
        mADR = parcel.readByte() == TRUE;
        mTIR = parcel.readByte() == TRUE;
        mSource = parcel.readParcelable(loader);
        mDestination = parcel.readParcelable(loader);
    }

    static int getTypeCount() {
        return TYPE_TAGS.length ;
    }

    @NonNull
    static String getTypeTag(int index) {
        return TYPE_TAGS[index];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as the bytes TRUE and FALSE, and the parcel constructor compares each
     * byte with TRUE.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeStringArray(mTypes);
        dest.writeDouble(mTonnage);
        dest.writeInt(mCapacity);
        dest.writeInt(mPallets);
        dest.writeByte(mKoniki ? TRUE : FALSE);
        dest.writeByte(mADR ? TRUE : FALSE);
        dest.writeByte(mTIR ? TRUE : FALSE);
        dest.writeParcelable(mSource, 0);
        dest.writeParcelable(mDestination, 0);
    }

    @Nullable
    String getTypeSize() {
        return mTypes[0];
    }

    @Nullable
    String getTypeAwning() {
        return mTypes[1];
    }

    @Nullable
    String getTypeLoading() {
        return mTypes[2];
    }

    @Nullable
    String getType(int index) {
        return mTypes[index];
    }

    void setType(int index, @Nullable String type) {
        mTypes[index] = type;
    }

    /**
     * Returns null when the slot holds no type. Only the awning tag is renamed: index 1 holding
     * "open" gives the pair ("awningType", "open"), while index 0 holding "md" gives ("size",
     * "md").
     */
    @Nullable
    Pair<String, String> getTagAndType(int index) {
        Pair<String, String> result = null;
        String tag = getTypeTag(index);
        String type = mTypes[index];
        if (type != null) {
            if ("awning".equals(tag)) {
                tag = TAG_AWNING;
            }
            result = Pair.create(tag, type);
        }
        return result;
    }

    /**
     * A filter counts as empty only when all numbers are zero, all flags are false, each type slot
     * is null or an empty string, and neither place has a non-empty id. A place whose getId() is
     * empty counts as unset, just like a null place.
     */
    boolean isEmpty() {
        boolean result = mCapacity == 0 && mTonnage == 0.0 && mPallets == 0 && !mKoniki && !mADR && !mTIR;
        if (result) {
            for (int i = 0; i != mTypes.length; i++) {
                if (mTypes[i] != null && !mTypes[i].isEmpty()) {
                    result = false;
                    break;
                }
            }
        }
        if (result && mSource != null && !mSource.getId().isEmpty())
            result = false;
        if (result && mDestination != null && !mDestination.getId().isEmpty())
            result = false;
        return result;
    }

    @Nullable
    PlaceInfo getFromCity() {
        return mSource;
    }

    void setFromCity(@Nullable PlaceInfo source) {
        mSource = source;
    }

    @Nullable
    PlaceInfo getToCity() {
        return mDestination;
    }

    void setToCity(@Nullable PlaceInfo destination) {
        mDestination = destination;
    }

    double getTonnage() {
        return mTonnage;
    }

    void setTonnage(double tonnage) {
        mTonnage = tonnage;
    }

    int getCapacity() {
        return mCapacity;
    }

    void setCapacity(int capacity) {
        mCapacity = capacity;
    }

    int getPallets() {
        return mPallets;
    }

    void setPallets(int pallets) {
        mPallets = pallets;
    }

    boolean isHasKoniki() {
        return mKoniki;
    }

    void setHasKoniki(boolean hasKoniki) {
        mKoniki = hasKoniki;
    }

    boolean isHasADR() {
        return mADR;
    }

    void setHasADR(boolean hasADR) {
        mADR = hasADR;
    }

    boolean isHasTIR() {
        return mTIR;
    }

    void setHasTIR(boolean hasTIR) {
        mTIR = hasTIR;
    }

    /**
     * The size slug must be set, or the assertion fails. With no awning slug, the van icons are
     * used for sizes lg, md and sm. Otherwise the awning slug picks the family: "awning" gives
     * tent, "open" gives bort, "refrigerator" gives ref, and "izo" reuses the van icons. For
     * example, size "md" with awning "open" returns filter_icon_md_bort. Size "spec" always gives
     * filter_icon_spec. Any slug not listed leaves the result 0.
     */
    @DrawableRes
    int getImageId() {
        int id = 0;
        String size = getTypeSize();
        Assert.assertNotNull(size);
        String awning = getTypeAwning();
        if (awning == null) {
            switch (size) {
                case "lg":
                    id = R.drawable.filter_icon_lg_furgon;
                    break;
                case "md":
                    id = R.drawable.filter_icon_md_furgon;
                    break;
                case "sm":
                    id = R.drawable.filter_icon_sm_furgon;
                    break;
                case "spec":
                    id = R.drawable.filter_icon_spec;
            }
        } else {
            switch (awning) {
                case "awning":
                    switch (size) {
                        case "lg":
                            id = R.drawable.filter_icon_lg_tent;
                            break;
                        case "md":
                            id = R.drawable.filter_icon_md_tent;
                            break;
                        case "sm":
                            id = R.drawable.filter_icon_sm_tent;
                            break;
                        case "spec":
                            id = R.drawable.filter_icon_spec;
                    }
                    break;
                case "open":
                    switch (size) {
                        case "lg":
                            id = R.drawable.filter_icon_lg_bort;
                            break;
                        case "md":
                            id = R.drawable.filter_icon_md_bort;
                            break;
                        case "sm":
                            id = R.drawable.filter_icon_sm_bort;
                            break;
                        case "spec":
                            id = R.drawable.filter_icon_spec;
                    }
                    break;
                case "refrigerator":
                    switch (size) {
                        case "lg":
                            id = R.drawable.filter_icon_lg_ref;
                            break;
                        case "md":
                            id = R.drawable.filter_icon_md_ref;
                            break;
                        case "sm":
                            id = R.drawable.filter_icon_sm_ref;
                            break;
                        case "spec":
                            id = R.drawable.filter_icon_spec;
                    }
                    break;
                case "izo":
                    switch (size) {
                        case "lg":
                            id = R.drawable.filter_icon_lg_furgon;
                            break;
                        case "md":
                            id = R.drawable.filter_icon_md_furgon;
                            break;
                        case "sm":
                            id = R.drawable.filter_icon_sm_furgon;
                            break;
                        case "spec":
                            id = R.drawable.filter_icon_spec;
                    }
            }
        }
        return id;
    }
}
