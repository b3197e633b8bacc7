/*
 * Holds one vehicle's attributes (id, current flag, awning type, tonnage, capacity, load type,
 * size and three boolean flags), carries them between Android components as a Parcelable, and
 * builds a slash-separated summary for display. The private parcel constructor reads fields in
 * exactly the order writeToParcel writes them. setCar fills every field at once from boxed
 * arguments. getDescription reads the awning list from the OwnerInfoProvider singleton and
 * load-type names from the CustomerInfoProvider singleton's ParamsValues.
 */
package ru.dalsanix.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import ru.dalsanix.app.R;
import ru.dalsanix.customer.CustomerInfoProvider;
import ru.dalsanix.owner.OwnerInfoProvider;

public final class Car implements Parcelable {
    /**
     * Android calls this creator to rebuild a Car from a parcel; it delegates to the private
     * parcel constructor.
     */
    public static final Creator CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<Car>() {
        public Car createFromParcel(Parcel in, ClassLoader loader) {
            return new Car(in);
        }

        public Car[] newArray(int size) {
            return new Car[size];
        }
    });
    /**
     * Attribute key strings. Within this class only LOAD_TYPE is used, as the parameter key passed
     * to getParamName in getDescription.
     */
    public static final String ADR = "adr";
    public static final String AWNING_TYPE = "awningType";
    public static final String CAPACITY = "capacity";
    public static final String KONIKI = "koniki";
    public static final String LOAD_TYPE = "loadType";
    public static final String PALLETS = "pallets";
    public static final String SIZE = "size";
    public static final String TIR = "tir";
    public static final String TONNAGE = "tonnage";
    private boolean m_adr;
    private String m_awningType;
    private int m_capacity;
    private boolean m_isCurrent;
    private boolean m_koniki;
    private String m_loadType;
    private int m_palletes;
    private String m_size;
    private boolean m_tir;
    private double m_tonnage;
    private int m_id;

    /**
     * Delegates to setCar, so the same unboxing rules apply: a null tonnage, capacity, koniki,
     * palletes, tir or adr throws NullPointerException.
     */
    public Car(int id, boolean current, String awning, Double tonnage, Integer capacity, String loadType, String size, Boolean koniki, Integer palletes, Boolean tir, Boolean adr) {
        setCar(id, current, awning, tonnage, capacity, loadType, size, koniki, palletes, tir, adr);
    }

    public Car() {
    }

    /**
     * Must read the same eleven values in the same order as writeToParcel; swapping any two reads
     * misaligns every later field. Booleans arrive as bytes, and any nonzero byte reads as true.
     */
    private Car(Parcel parcel) {
        this.m_id = parcel.readInt();
        this.m_isCurrent = parcel.readByte() != 0;
        this.m_awningType = parcel.readString();
        this.m_tonnage = parcel.readDouble();
        this.m_capacity = parcel.readInt();
        this.m_loadType = parcel.readString();
        this.m_size = parcel.readString();
        this.m_koniki = parcel.readByte() != 0;
        this.m_palletes = parcel.readInt();
        this.m_tir = parcel.readByte() != 0;
        this.m_adr = parcel.readByte() != 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Assigns fields one by one, unboxing the wrappers as it goes. A null wrapper throws partway
     * through and leaves the earlier fields already changed. For example, a null capacity leaves
     * id, current, awning and tonnage updated.
     */
    public void setCar(int id, boolean current, String awning, Double tonnage, Integer capacity, String loadType, String size, Boolean koniki, Integer palletes, Boolean tir, Boolean adr) {
        this.m_id = id;
        this.m_isCurrent = current;
        this.m_awningType = awning;
        this.m_tonnage = tonnage.doubleValue();
        this.m_capacity = capacity.intValue();
        this.m_loadType = loadType;
        this.m_koniki = koniki.booleanValue();
        this.m_palletes = palletes.intValue();
        this.m_size = size;
        this.m_tir = tir.booleanValue();
        this.m_adr = adr.booleanValue();
    }

    /**
     * Writes booleans as 1 or 0 bytes. The field order here is the contract the parcel constructor
     * reads back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.m_id);
        dest.writeByte((byte) (this.m_isCurrent ? 1 : 0));
        dest.writeString(this.m_awningType);
        dest.writeDouble(this.m_tonnage);
        dest.writeInt(this.m_capacity);
        dest.writeString(this.m_loadType);
        dest.writeString(this.m_size);
        dest.writeByte((byte) (this.m_koniki ? 1 : 0));
        dest.writeInt(this.m_palletes);
        dest.writeByte((byte) (this.m_tir ? 1 : 0));
        dest.writeByte((byte) (this.m_adr ? 1 : 0));
    }

    /**
     * Collects one text part per set attribute and joins them with "/". Zero numbers, false flags,
     * a null load type and an unmatched awning are skipped. Size never appears. With a matching
     * awning, tonnage 20.0, no capacity or pallets, no load type and only adr set, the result has
     * three parts: awning short text, tonnage text, adr text. If nothing is set, the result is an
     * empty string.
     */
    public String getDescription(Context context) {
        CustomerInfoProvider prov = CustomerInfoProvider.getInstance();
        ParamsValues paramsValues = prov.getParamsValues();
        // The capacity of 2 is only a starting size; the list grows as parts are added.
        List<String> summaryText = new ArrayList<>(2);
        int capacity = getCapacity();
        double tonnage = getTonnage();
        int pallets = getPalletes();
        String loading = getLoadType();
        String typeAwning = getAwning();
        OwnerInfoProvider oprov = OwnerInfoProvider.getInstance();
        Description carAwn = null;
        List<Description> lst = oprov.getAwnings();
        // Linear search by slug, where the first match wins. A null awning type never equals a
        // slug, so the awning part is then left out.
        for (Description d : lst) {
            if (d.getSlug().equals(typeAwning)) {
                carAwn = d;
                break;
            }
        }
        if(carAwn != null) {
            summaryText.add(context.getString(R.string.string_customer_awning, carAwn.getShort()));
        }
        // A zero value means "not set" here, so a real zero tonnage, capacity or pallet count is
        // left out of the text.
        if (tonnage != 0.0d) {
            summaryText.add(context.getString(R.string.string_customer_tonnage, tonnage));
        }
        if (capacity != 0) {
            summaryText.add(context.getString(R.string.string_customer_capacity, capacity));
        }
        if (pallets != 0) {
            summaryText.add(context.getString(R.string.string_customer_pallets, pallets));
        }
        // The load type is turned into a name by ParamsValues under the LOAD_TYPE key, not by a
        // formatted resource string like the other parts.
        if (loading != null) {
            summaryText.add(paramsValues.getParamName(LOAD_TYPE, loading));
        }
        if (getKoniki()) {
            summaryText.add(context.getString(R.string.string_customer_koniki));
        }
        if (getAdr()) {
            summaryText.add(context.getString(R.string.string_customer_adr));
        }
        if (getTir()) {
            summaryText.add(context.getString(R.string.string_customer_tir));
        }

        return StringUtils.join(summaryText, "/");
    }

    public int getCarId() {
        return this.m_id;
    }

    public boolean getIsCurrent() {
        return this.m_isCurrent;
    }

    public String getAwning() {
        return this.m_awningType;
    }

    public double getTonnage() {
        return this.m_tonnage;
    }

    public int getCapacity() {
        return this.m_capacity;
    }

    public String getLoadType() {
        return this.m_loadType;
    }

    public String getSize() {
        return this.m_size;
    }

    public boolean getKoniki() {
        return this.m_koniki;
    }

    public int getPalletes() {
        return this.m_palletes;
    }

    public boolean getTir() {
        return this.m_tir;
    }

    public boolean getAdr() {
        return this.m_adr;
    }

    /**
     * The setters assign directly without validation, unlike setCar, which needs non-null
     * wrappers.
     */
    public void setCarId(int v) {
        this.m_id = v;
    }

    public void setIsCurrent(boolean v) {
        this.m_isCurrent = v;
    }

    public void setAwning(String v) {
        this.m_awningType = v;
    }

    public void setTonnage(double v) {
        this.m_tonnage = v;
    }

    public void setCapacity(int v) {
        this.m_capacity = v;
    }

    public void setLoadType(String v) {
        this.m_loadType = v;
    }

    public void setSize(String v) {
        this.m_size = v;
    }

    public void setKoniki(boolean v) {
        this.m_koniki = v;
    }

    public void setPalletes(int v) {
        this.m_palletes = v;
    }

    public void setTir(boolean v) {
        this.m_tir = v;
    }

    public void setAdr(boolean v) {
        this.m_adr = v;
    }
}
