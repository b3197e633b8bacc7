/*
 * Small static helpers for value comparison, range and bit-mask tests, string-to-int parsing,
 * unchecked casts and ending the app's own process.
 */
package ru.dalsanix.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class StdUtils {

    /**
     * True only when both are non-zero and differ: (3,5) gives true, while (0,5) and (5,5) give
     * false.
     */
    public static boolean compareIntValues(int val1, int val2) {
        return (val1 != 0 && val2 != 0) && (val1 != val2);
    }

    /**
     * Null plays the role that zero plays above, so any null argument yields false.
     */
    public static boolean compareStringValues(@Nullable String str1, @Nullable String str2) {
        return (str1 != null && str2 != null) && (!str1.equals(str2));
    }

    /**
     * Bounds are inclusive and may come in either order: isInRange(5, 10, 1) checks 1..10 and
     * returns true, and equal bounds match only that value.
     */
    public static boolean isInRange(int value, int min, int max) {
        boolean bInRange = true;
        if (max > min) {
            bInRange = value >= min && value <= max;
        }
        else {
            bInRange = value >= max && value <= min;
        }
        return bInRange;
    }

    public static boolean isInRange(double value, double min, double max) {
        boolean bInRange = true;
        if (max > min) {
            bInRange = ((value >= min) && (value <= max));
        }
        else {
            bInRange = ((value >= max) && (value <= min));
        }
        return bInRange;
    }

    /**
     * True when every bit of mask is set in val; a mask of 0 always passes.
     */
    public static boolean testMask(int val, int mask){
        return (val & mask) == mask;
    }

    public static void killApp(){
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static @Nullable String nullIfEmpty(@NonNull String str) {
        return (!str.isEmpty()) ? str : null;
    }

    public static @NonNull <T> T uncheckedCast(@NonNull Object value) {
        // Nothing is checked here; a wrong T throws ClassCastException where the result is used.
        return (T)(value);
    }

    public static int parseInt(@NonNull String value) {
        try {
            // Empty text parses as 0; text such as "12a" throws IllegalArgumentException instead
            // of NumberFormatException.
            return (value.length() != 0) ? Integer.parseInt(value) : 0;
        }
        catch (NumberFormatException exception) {
            throw new IllegalArgumentException(exception.getMessage());
        }
    }
}
