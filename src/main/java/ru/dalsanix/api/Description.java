/*
 * Holds one option as a category label, a slug, display text and an optional short text, and
 * passes it between Android components as a Parcelable. The public constructor turns nulls into
 * empty strings, while CREATOR rebuilds instances through the private Parcel constructor.
 */
package ru.dalsanix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

public final class Description implements Parcelable {

	public static final Parcelable.Creator<?> CREATOR = ParcelableCompat
			.newCreator(new ParcelableCompatCreatorCallbacks<Description>() {

				@Override
				public Description createFromParcel(Parcel in, ClassLoader loader) {
					return new Description(in);
				}

				@Override
				public Description[] newArray(int size) {
					return new Description[size];
				}
			});

	private String mName = "";
	private String mSlug = "";
	private String mText = "";
	private String mShort = "";

	/**
	 * Reads the fields in the exact order writeToParcel writes them, so reordering either side
	 * swaps values between fields.
	 */
	private Description(final Parcel parcel) {
		this.mName = parcel.readString();
		this.mSlug = parcel.readString();
		this.mText = parcel.readString();
		this.mShort = parcel.readString();
	}

	/**
	 * Null arguments become "", so the getters of an instance built here never return null.
	 */
	public Description(final String name, final String slug, final String text, final String shortText) {
		this.mName = name == null ? "" : name;
		this.mSlug = slug == null ? "" : slug;
		this.mText = text == null ? "" : text;
		this.mShort = shortText == null ? "" : shortText;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(mName);
		dest.writeString(mSlug);
		dest.writeString(mText);
		dest.writeString(mShort);
	}

	public String getName() {
		return mName;
	}

	public String getSlug() {
		return mSlug;
	}

	public String getText() {
		return mText;
	}

	public String getShort() {
		return mShort;
	}
}
