/*
 * Wraps one private SharedPreferences file with typed read, write and clear calls. Each call can
 * be keyed either by a string or by a string resource id, which is resolved through the stored
 * Context before delegating to the string overload. Strings come back trimmed. JSON objects and
 * Parcelables are stored as strings (JSON text and Base64 parcel bytes) and rebuilt on read. Every
 * write and clear builds its own editor and applies it at once, so changes are never batched.
 */
package ru.dalsanix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.content.SharedPreferencesCompat;
import android.util.Base64;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public final class Preferences {

    public static final int DELAY_TIMEOUT = 300;

    private Context mContext;
    private SharedPreferences  mSharedPreferences;

    /**
     * Uses the file named after the app's package name, so every instance built this way sees the
     * same values.
     */
    public Preferences(@NonNull Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public Preferences(@NonNull String file, @NonNull Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }


    public int read(@StringRes int key, int default_) { return read(mContext.getString(key), default_); }
    public int read(String key, int default_) {
        return mSharedPreferences.getInt(key, default_);
    }

    public float read(@StringRes int key, float default_) { return read(mContext.getString(key), default_); }
    public float read(String key, float default_) {
        return mSharedPreferences.getFloat(key, default_);
    }

    public boolean read(@StringRes int key, boolean default_) { return read(mContext.getString(key), default_); }
    public boolean read(String key, boolean default_) {
        return mSharedPreferences.getBoolean(key, default_);
    }

    public @NonNull String read(@StringRes int key, @NonNull String default_) { return read(mContext.getString(key), default_).trim(); }
    public @NonNull String read(String key, @NonNull String default_) {
        // The trim also applies to the default, so a null default would throw; a stored "  abc  "
        // comes back as "abc".
        return mSharedPreferences.getString(key, default_).trim();
    }

    public @NonNull JSONObject read(@StringRes int key, @NonNull JSONObject default_) { return read(mContext.getString(key), default_); }
    public @NonNull JSONObject read(String key, @NonNull JSONObject default_) {
        try {
            // Reads the raw text with an empty default, so a missing key, an empty string and a
            // whitespace-only string all fall back to default_.
            String value = read(key, "");
            return !value.isEmpty() ? new JSONObject(value) : default_;
        }
        catch (JSONException exception) {
            // Malformed stored JSON surfaces as an unchecked IllegalArgumentException carrying the
            // parser message.
            throw new IllegalArgumentException(exception.getMessage());
        }
    }

    public @NonNull <T extends Parcelable> T readParcelable(@StringRes int key, @NonNull Parcelable default_) {
        // The default is returned as-is, cast unchecked to T, when the key is absent or decodes to
        // no bytes; a mismatched T only fails where the caller uses the result.
        T value = StdUtils.uncheckedCast(default_);
        if (!mSharedPreferences.contains(mContext.getString(key)))
            return value;
        // The stored value is expected to be the Base64 text produced by write(int, Parcelable).
        byte [] parcel_data = Base64.decode(read(key, ""), Base64.DEFAULT);
        if (parcel_data.length == 0)
            return value;
        Parcel parcel = Parcel.obtain();
        parcel.setDataCapacity(1024);
        parcel.unmarshall(parcel_data, 0, parcel_data.length);
        // unmarshall leaves the position at the end of the data, so it must be reset to 0 before
        // reading.
        parcel.setDataPosition(0);
        // Through junit's Assert, an empty parcel stops here with an AssertionFailedError.
        Assert.assertTrue(parcel.dataAvail() != 0);
        // The stored class is located with the default's class loader, so the default should come
        // from the same loader as the saved type.
        value = parcel.readParcelable(default_.getClass().getClassLoader());
        parcel.recycle();
        return value;
    }

    public void write(@StringRes int key, int value) { write(mContext.getString(key), value); }
    public void write(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // caller never learns of a disk failure.
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public void write(@StringRes int key, float value) { write(mContext.getString(key), value); }
    public void write(String key, float value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat(key, value);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public void write(@StringRes int key, boolean value) { write(mContext.getString(key), value); }
    public void write(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public void write(@StringRes int key, @NonNull String value) { write(mContext.getString(key), value); }
    public void write(String key, @NonNull String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }

    public void write(@StringRes int key, @NonNull Parcelable value) {
        Parcel parcel = Parcel.obtain();
        parcel.setDataCapacity(1024);
        // writeParcelable records the class name ahead of the fields, which readParcelable needs
        // to recreate the object.
        parcel.writeParcelable(value, 0);
        // Parcel bytes are stored as a Base64 string
        write(key, Base64.encodeToString(parcel.marshall(), Base64.DEFAULT));
        // Recycled only after marshall has copied the bytes out.
        parcel.recycle();
    }

    public void write(@StringRes int key, @NonNull JSONObject val) {
        // Stored as plain JSON text, which read(key, JSONObject) parses back.
        write(key, val.toString());
    }

    public void write(String key, @NonNull JSONObject val) {
        write(key, val.toString());
    }

    public void clear(@StringRes int key) { clear(mContext.getString(key)); }
    public void clear(String key) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // After removal, every read of this key returns its default.
        editor.remove(key);
        SharedPreferencesCompat.EditorCompat.getInstance().apply(editor);
    }
}
