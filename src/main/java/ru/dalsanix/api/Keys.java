/*
 * Collects string constants for customer, owner, photo and read-news entries. Owner constant names
 * carry no prefix, but their values start with OWNER_, and PHOTO_KEY's value is PHOTO_KEY_PHOTO,
 * so search by value as well as by name.
 */
package ru.dalsanix.api;

public final class Keys {
	public static final String CUSTOMER_PHONE_KEY = "CUSTOMER_PHONE_KEY";
	public static final String CUSTOMER_KEY_KEY = "CUSTOMER_KEY_KEY";
	public static final String CUSTOMER_REGISTERED_KEY = "CUSTOMER_REGISTERED_KEY";
	public static final String CUSTOMER_ACTIVATED_KEY = "CUSTOMER_ACTIVATED_KEY";
	public static final String PHONE_KEY = "OWNER_PHONE_KEY";
	public static final String KEY_KEY = "OWNER_KEY_KEY";
	public static final String LAT_KEY = "OWNER_LAT_KEY";
	public static final String LON_KEY = "OWNER_LON_KEY";
	public static final String PHOTO_KEY = "PHOTO_KEY_PHOTO";
	public static final String ACTIVATED_KEY = "OWNER_ACTIVATED_KEY";
	public static final String READEN_NEWS_KEY = "READEN_NEWS_KEY";
}
