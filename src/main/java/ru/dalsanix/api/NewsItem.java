/*
 * Holds one news entry as five strings and passes it between Android components as a Parcelable,
 * with CREATOR rebuilding it through the private Parcel constructor. The public constants hold the
 * field names "title", "id", "img", "date" and "text". getDate parses the stored date string on
 * each call rather than keeping a Date.
 */
package ru.dalsanix.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class NewsItem implements Parcelable {

	public static final String TITLE = "title";
	public static final String ID = "id";
	public static final String IMG = "img";
	public static final String DATE = "date";
	public static final String TEXT = "text";

	public static final Parcelable.Creator<?> CREATOR = ParcelableCompat
			.newCreator(new ParcelableCompatCreatorCallbacks<NewsItem>() {

				@Override
				public NewsItem createFromParcel(final Parcel in, final ClassLoader loader) {
					return new NewsItem(in);
				}

				@Override
				public NewsItem[] newArray(final int size) {
					return new NewsItem[size];
				}
			});

	private String m_id, m_title, m_date, m_image, m_text;

	/**
	 * Leaves every field null, unlike Description, so the getters here may return null.
	 */
	public NewsItem() {
	}

	public NewsItem(final String id, final String title, final String date, final String image,
			final String text) {
		m_id = id;
		m_title = title;
		m_date = date;
		m_image = image;
		m_text = text;
	}

	/**
	 * Reads in the same order that writeToParcel writes, so both sides must change together.
	 */
	private NewsItem(final Parcel parcel) {
		m_id = parcel.readString();
		m_title = parcel.readString();
		m_date = parcel.readString();
		m_image = parcel.readString();
		m_text = parcel.readString();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(m_id);
		dest.writeString(m_title);
		dest.writeString(m_date);
		dest.writeString(m_image);
		dest.writeString(m_text);
	}

	public String getId() {
		return m_id;
	}

	public String getTitle() {
		return m_title;
	}

	public Date getDate() {
		// The Z pattern letter parses a numeric offset such as +0300. A new formatter is built on
		// each call, so calls from different threads share no SimpleDateFormat state.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		Date inDate = null;
		try {
			// Returns null when the text is missing or doesn't match the pattern.
			inDate = m_date == null ? null : format.parse(m_date);
		} catch (final ParseException e) {
			e.printStackTrace();
		}
		return inDate;
	}

	public String getImage() {
		return m_image;
	}

	public String getText() {
		return m_text;
	}
}
