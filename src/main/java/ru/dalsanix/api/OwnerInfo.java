/*
 * Holds one owner record (name, status, direction, coordinates, place, phone lists, ids, a car and
 * an unread-message count) and passes it between Android components as a Parcelable. The private
 * Parcel constructor and writeToParcel read and write the same fields in the same order, so the
 * two must change together. Beyond plain accessors, isFree tests the status string and getImageId
 * turns the car's size and awning type into a large or small drawable. The static formatPhone
 * splits an eleven-digit number into spaced groups for display.
 */
package ru.dalsanix.api;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import java.util.ArrayList;

import ru.dalsanix.app.PlaceInfo;
import ru.dalsanix.app.R;

public final class OwnerInfo implements Parcelable {

    /**
     * These are status values. isFree compares m_status only against FREE, and the comparison is
     * case-sensitive.
     */
    public static final String FREE = "free";
    public static final String BUSY = "busy";
    public static final String PARTIAL = "partial";

    public static final String TAG_NAME = "name";
    public static final String TAG_USER_ID = "userId";
    public static final String TAG_STATUS = "status";
    public static final String TAG_COMPANY_ICON = "companyIcon";
    public static final String TAG_DISPPHONES = "dispPhones";
    public static final String TAG_PHONES = "phones";
    public static final String TAG_ID = "id";
    public static final String TAG_CAR = "car";
    public static final String TAG_CAR_TONNAGE = "tonnage";
    public static final String TAG_CAR_TONGA = "tonnageRange";
    public static final String TAG_CAR_SIZE = "size";
    public static final String TAG_CAR_AWNING = "awningType";
    public static final String TAG_CAR_CAPACITY = "capacity";
    public static final String TAG_DIRECTION = "direction";
    public static final String TAG_LONGITUDE = "lon";
    public static final String TAG_LATITUDE = "lat";
    public static final String TAG_CITY_SRC = "fromCity";
    public static final String TAG_CITY_DST = "toCity";
    public static final String TAG_CAR_PALLETS = "pallets";
    public static final String TAG_CAR_KONIKI = "koniki";
    public static final String TAG_CAR_LOADING = "loadType";
    public static final String TAG_CAR_ADR = "adr";
    public static final String TAG_CAR_TIR = "tir";
    /**
     * formatPhone applies these divisors from largest to smallest. PHONE_PREFIX strips everything
     * above the last ten digits, then PHONE_OPERATOR, PHONE_FIRST and PHONE_SECOND split those ten
     * digits into groups of 3, 3, 2 and 2.
     */
    private static final long PHONE_OPERATOR = 10000000;
    private static final long PHONE_FIRST = 10000;
    private static final long PHONE_SECOND = 100;
    private static final long PHONE_PREFIX = 10000000000L;
    /**
     * Name, direction and status start as empty strings, so isFree works on a default-constructed
     * object. The three-argument constructor and the setters can still store null.
     */
    private String m_name = "";
    private String m_direction = "";
    private double m_lat, m_lon;
    private PlaceInfo m_place;
    /**
     * Both lists are held by reference: the getters return them and the setters store them without
     * copying, so a caller's changes show up in this object.
     */
    private ArrayList<String> m_phones, m_dispPhones;
    private boolean m_hasPhoto, m_hideMainPhone;
    private int m_userId;
    private String m_status = "";
    private String m_companyIcon;
    /**
     * This is the only field not written to the parcel. It is null on any copy rebuilt from a
     * parcel and must be set again through setCompanyBitmap.
     */
    private Bitmap mCompanyBm;
    private int m_newMsgCount;
    private int m_id;
    private Car m_car;

    /**
     * Builds instances through the support-library compat wrapper. The loader argument is ignored
     * because nested parcelables are read with their own classes' loaders.
     */
    public static final Parcelable.Creator CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<OwnerInfo>() {

        @Override
        public OwnerInfo createFromParcel(Parcel source, ClassLoader loader) {
            return new OwnerInfo(source);
        }

        @Override
        public OwnerInfo[] newArray(int size) {
            return new OwnerInfo[size];
        }
    });

    /**
     * Reached only through CREATOR. Fields are read in exactly the order writeToParcel writes
     * them; any change of order or type on one side shifts every later read and corrupts the
     * object. Booleans travel as single bytes, where nonzero means true.
     */
    private OwnerInfo(Parcel source) {
        m_name = source.readString();
        m_direction = source.readString();
        m_status = source.readString();
        // Place and car may be null, because writeParcelable records a null that readParcelable
        // returns as null.
        m_place = source.readParcelable(PlaceInfo.class.getClassLoader());
        m_lat = source.readDouble();
        m_lon = source.readDouble();
        m_phones = source.createStringArrayList();
        m_hideMainPhone = source.readByte() != 0;
        m_userId = source.readInt();
        m_hasPhoto = source.readByte() != 0;
        m_dispPhones = source.createStringArrayList();
        m_companyIcon = source.readString();
        m_id = source.readInt();
        m_car = source.readParcelable(Car.class.getClassLoader());
        m_newMsgCount = source.readInt();
    }

    /**
     * None of the written fields is a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_name);
        dest.writeString(m_direction);
        dest.writeString(m_status);
        dest.writeParcelable(m_place, flags);
        dest.writeDouble(m_lat);
        dest.writeDouble(m_lon);
        dest.writeStringList(m_phones);
        dest.writeByte((byte) (m_hideMainPhone ? 1 : 0));
        dest.writeInt(m_userId);
        dest.writeByte((byte) (m_hasPhoto ? 1 : 0));
        dest.writeStringList(m_dispPhones);
        dest.writeString(m_companyIcon);
        dest.writeInt(m_id);
        dest.writeParcelable(m_car, flags);
        dest.writeInt(m_newMsgCount);
    }

    /**
     * Leaves the lists, place, car, icon and bitmap null and every number zero.
     */
    public OwnerInfo() {
    }

    /**
     * Sets only the three text fields; everything else keeps the same defaults as the no-argument
     * constructor.
     */
    public OwnerInfo(String a_name, String a_direction, String a_status) {
        m_name = a_name;
        m_direction = a_direction;
        m_status = a_status;
    }

    public void setName(String a_name) {
        m_name = a_name;
    }

    public String getName() {
        return m_name;
    }

    public String getDirection() {
        return m_direction;
    }

    public String getStatus() {
        return m_status;
    }

    public void setStatus(String a_status) {
        m_status = a_status;
    }

    public void setDirection(String a_direction) {
        m_direction = a_direction;
    }

    public void setLat(double a_lat) {
        m_lat = a_lat;
    }

    public void setLon(double a_lon) {
        m_lon = a_lon;
    }

    public double getLat() {
        return m_lat;
    }

    public double getLon() {
        return m_lon;
    }

    public PlaceInfo getPlace() {
        return m_place;
    }

    public void setPlace(PlaceInfo a_place) {
        m_place = a_place;
    }

    public ArrayList<String> getPhones() {
        return m_phones;
    }

    public void setPhones(ArrayList<String> a_phones) {
        m_phones = a_phones;
    }

    public ArrayList<String> getDispPhones() {
        return m_dispPhones;
    }

    public void setDispPhones(ArrayList<String> a_phones) {
        m_dispPhones = a_phones;
    }

    public boolean getHideMainPhone() {
        return m_hideMainPhone;
    }

    public void setHideMainPhone(boolean a_hideMainPhone) {
        m_hideMainPhone = a_hideMainPhone;
    }

    public int getUserId() {
        return m_userId;
    }

    public void setUserId(int a_userId) {
        m_userId = a_userId;
    }

    public boolean getHasPhoto() {
        return m_hasPhoto;
    }

    public void setHasPhoto(boolean a_hasPhoto) {
        m_hasPhoto = a_hasPhoto;
    }

    public String getCompanyIcon() {
        return m_companyIcon;
    }

    public void setCompanyIcon(String a_companyIcon) {
        m_companyIcon = a_companyIcon;
    }

    public void setCompanyBitmap(Bitmap a_companyBm) {
        mCompanyBm = a_companyBm;
    }

    public Bitmap getCompanyBitmap() {
        return mCompanyBm;
    }

    public int getMsgCount() {
        return m_newMsgCount;
    }

    public void setMsgCount(int a_newMsgCount) {
        m_newMsgCount = a_newMsgCount;
    }

    public int getId() {
        return m_id;
    }

    public void setId(int a_id) {
        m_id = a_id;
    }

    // region Car getter/setter
    public Car getCar() {
        return m_car;
    }

    public void setCar(Car a_car) {
        m_car = a_car;
    }
    // endregion

    // region Checking for free status
    public boolean isFree() {
        // Calls equals on the status, so a null status stored through setStatus or the
        // three-argument constructor throws NullPointerException here. BUSY, PARTIAL and any other
        // value give false.
        return getStatus().equals(FREE);
    }
    // endregion

    // region Getting icons for current owner
    @DrawableRes
    public int getImageId(boolean a_isLarge) {

        // Chooses an icon from the car's size and awning type, returning the profile variant when
        // a_isLarge is true and the list variant otherwise. No car, a null size, or a size or
        // awning not listed below falls through to the none_big or none_small placeholder.
        final Car car = getCar();

        if (car == null) {
            return a_isLarge ? R.drawable.none_big : R.drawable.none_small;
        } else {
            String size = car.getSize();
            if (size != null) {
                // Reached only with a non-null size. The awning must then be non-null too, since
                // equals is called on it directly. The literal text "null" selects van icons by
                // size alone.
                String awn = car.getAwning();
                if (awn.equals("null")) {
                    switch (size) {
                        case "lg":
                            return a_isLarge ? R.drawable.profile_icon_lg_furgon : R.drawable.icon_lg_furgon;
                        case "md":
                            return a_isLarge ? R.drawable.profile_icon_md_furgon : R.drawable.icon_md_furgon;
                        case "sm":
                            return a_isLarge ? R.drawable.profile_icon_sm_furgon : R.drawable.icon_sm_furgon;
                        case "xs":
                            return a_isLarge ? R.drawable.profile_icon_xs_furgon : R.drawable.icon_xs_furgon;
                        case "spec":
                            return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                    }
                } else {
                    // Example: awning "awning" with size "md" returns profile_icon_md_tent when
                    // a_isLarge is true and icon_md_tent otherwise. Awning "refrigerator" with an
                    // unlisted size hits break and ends at the placeholder.
                    switch (awn) {
                        case "refrigerator":
                            switch (size) {
                                case "lg":
                                    return a_isLarge ? R.drawable.profile_icon_lg_ref : R.drawable.icon_lg_ref;
                                case "md":
                                    return a_isLarge ? R.drawable.profile_icon_md_ref : R.drawable.icon_md_ref;
                                case "sm":
                                    return a_isLarge ? R.drawable.profile_icon_sm_ref : R.drawable.icon_sm_ref;
                                case "xs":
                                    return a_isLarge ? R.drawable.profile_icon_xs_ref : R.drawable.icon_xs_ref;
                                case "spec":
                                    return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                            }
                            break;
                        // These three awning types share the van icons, the same ones chosen for
                        // "van" and for the "null" awning.
                        case "izo":
                        case "platform":
                        case "container":
                            switch (size) {
                                case "lg":
                                    return a_isLarge ? R.drawable.profile_icon_lg_furgon : R.drawable.icon_lg_furgon;
                                case "md":
                                    return a_isLarge ? R.drawable.profile_icon_md_furgon : R.drawable.icon_md_furgon;
                                case "sm":
                                    return a_isLarge ? R.drawable.profile_icon_sm_furgon : R.drawable.icon_sm_furgon;
                                case "xs":
                                    return a_isLarge ? R.drawable.profile_icon_xs_furgon : R.drawable.icon_xs_furgon;
                                case "spec":
                                    return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                            }
                            break;
                        case "van":
                            switch (size) {
                                case "lg":
                                    return a_isLarge ? R.drawable.profile_icon_lg_furgon : R.drawable.icon_lg_furgon;
                                case "md":
                                    return a_isLarge ? R.drawable.profile_icon_md_furgon : R.drawable.icon_md_furgon;
                                case "sm":
                                    return a_isLarge ? R.drawable.profile_icon_sm_furgon : R.drawable.icon_sm_furgon;
                                case "xs":
                                    return a_isLarge ? R.drawable.profile_icon_xs_furgon : R.drawable.icon_xs_furgon;
                                case "spec":
                                    return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                            }
                            break;
                        case "awning":
                            switch (size) {
                                case "lg":
                                    return a_isLarge ? R.drawable.profile_icon_lg_tent : R.drawable.icon_lg_tent;
                                case "md":
                                    return a_isLarge ? R.drawable.profile_icon_md_tent : R.drawable.icon_md_tent;
                                case "sm":
                                    return a_isLarge ? R.drawable.profile_icon_sm_tent : R.drawable.icon_sm_tent;
                                case "xs":
                                    return a_isLarge ? R.drawable.profile_icon_xs_tent : R.drawable.icon_xs_tent;
                                case "spec":
                                    return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                            }
                            break;
                        // "open", "dump_truck" and "grain" all map by size to the bort icons.
                        case "open":
                            switch (size) {
                                case "lg":
                                    return a_isLarge ? R.drawable.profile_icon_lg_bort : R.drawable.icon_lg_bort;
                                case "md":
                                    return a_isLarge ? R.drawable.profile_icon_md_bort : R.drawable.icon_md_bort;
                                case "sm":
                                    return a_isLarge ? R.drawable.profile_icon_sm_bort : R.drawable.icon_sm_bort;
                                case "xs":
                                    return a_isLarge ? R.drawable.profile_icon_xs_bort : R.drawable.icon_xs_bort;
                                case "spec":
                                    return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                            }
                            break;
                        case "dump_truck":
                            switch (size) {
                                case "lg":
                                    return a_isLarge ? R.drawable.profile_icon_lg_bort : R.drawable.icon_lg_bort;
                                case "md":
                                    return a_isLarge ? R.drawable.profile_icon_md_bort : R.drawable.icon_md_bort;
                                case "sm":
                                    return a_isLarge ? R.drawable.profile_icon_sm_bort : R.drawable.icon_sm_bort;
                                case "xs":
                                    return a_isLarge ? R.drawable.profile_icon_xs_bort : R.drawable.icon_xs_bort;
                                case "spec":
                                    return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                            }
                            break;
                        case "grain":
                            switch (size) {
                                case "lg":
                                    return a_isLarge ? R.drawable.profile_icon_lg_bort : R.drawable.icon_lg_bort;
                                case "md":
                                    return a_isLarge ? R.drawable.profile_icon_md_bort : R.drawable.icon_md_bort;
                                case "sm":
                                    return a_isLarge ? R.drawable.profile_icon_sm_bort : R.drawable.icon_sm_bort;
                                case "xs":
                                    return a_isLarge ? R.drawable.profile_icon_xs_bort : R.drawable.icon_xs_bort;
                                case "spec":
                                    return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                            }
                            break;
                        // From here on the size is ignored, and each awning type has a single
                        // icon. "logging", "scrap" and "panel" return the same drawable whether or
                        // not a_isLarge is set.
                        case "lowboy":
                            return a_isLarge ? R.drawable.profile_icon_spec : R.drawable.icon_spec;
                        case "logging":
                            return a_isLarge ? R.drawable.icon_forest : R.drawable.icon_forest;
                        case "scrap":
                            return a_isLarge ? R.drawable.icon_lom : R.drawable.icon_lom;
                        case "panel":
                            return a_isLarge ? R.drawable.icon_panel : R.drawable.icon_panel;
                    }
                }
            }
        }
        // Reached for a car with a null size, an awning not listed above, or a size not matched
        // inside a listed awning.
        return a_isLarge ? R.drawable.none_big : R.drawable.none_small;
    }
    // endregion

    // region Support formatting phone string
    @NonNull
    public static String formatPhone(long a_phone) {

        // Peels off digit groups by integer division followed by subtraction of the consumed part.
        // Example: 79161234567 gives prefix 7, then 916, 123, 45 and 67.
        long prefix = a_phone / PHONE_PREFIX;
        a_phone -= prefix * PHONE_PREFIX;

        long firstPart = a_phone / PHONE_OPERATOR;
        a_phone -= firstPart * PHONE_OPERATOR;

        long secondPart = a_phone / PHONE_FIRST;
        a_phone -= secondPart * PHONE_FIRST;

        long thirdPart = a_phone / PHONE_SECOND;
        a_phone -= thirdPart * PHONE_SECOND;

        // Prefix 8 is printed without a plus sign and any other prefix with one, so 79161234567
        // becomes "+7 (916) 123 45 67" and 89161234567 becomes "8 (916) 123 45 67". Groups are
        // zero-padded: 70001234567 gives "+7 (000) 123 45 67", and a number of ten digits or fewer
        // gets prefix 0 and prints as "+0 ...".
        return prefix == 8 ?
                String.format("%1$d (%2$03d) %3$03d %4$02d %5$02d", prefix, firstPart, secondPart, thirdPart, a_phone) :
                String.format("+%1$d (%2$03d) %3$03d %4$02d %5$02d", prefix, firstPart, secondPart, thirdPart, a_phone);
    }
    // endregion

}
