/*
 * Holds shared string keys for place, direction, city, contact, coordinate, id and status fields.
 * Car attributes such as size, awning type, load type, tonnage, capacity and pallets sit apart
 * from the top-level keys.
 */
package ru.dalsanix.app;

public class Constants {
    public final static String TAG_DIRECTION = "direction";
    public final static String TAG_PLACE_ID = "placeId";
    public final static String TAG_PLACE_NAME = "name";
    public final static String TAG_CITY_SRC = "fromCity";
    public final static String TAG_CITY_DST = "toCity";
    /**
     * Has the same value as TAG_PLACE_NAME, so both constants address one key.
     */
    public final static String TAG_NAME = "name";
    public final static String TAG_PHONES = "phones";
    public final static String TAG_LATITUDE = "lat";
    public final static String TAG_LONGITUDE = "lon";
    public final static String TAG_ID = "id";
    public final static String TAG_STATUS = "status";

    public final static String TAG_CAR_TONGA = "tonnageRange";

    public final static String TAG_CAR = "car";
    public final static String TAG_CAR_SIZE = "size";
    public final static String TAG_CAR_AWNING = "awningType";
    public final static String TAG_CAR_LOADING = "loadType";
    public final static String TAG_CAR_TONNAGE = "tonnage";
    public final static String TAG_CAR_TIR = "tir";
    public final static String TAG_CAR_ADR = "adr";
    public final static String TAG_CAR_KONIKI = "koniki";
    public final static String TAG_CAR_CAPACITY = "capacity";
    public final static String TAG_CAR_PALLETS = "pallets";
}
