package com.fendarex.market.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 方便调用SharedPreferences的类
 *
 */
public class PrefsHelper {
    /**
     * this class cannot be instantiated
     */
    private PrefsHelper() {
        // Throwing here rather than leaving the constructor empty also stops instantiation through
        // reflection.
        throw new AssertionError();
    }

    /**
     * the file name of preferences
     **/
    public static String prefsFileName = "com.fendarex.market_preferencse.xml";

    /**
     * save a String parameter
     *
     * @param context Context
     * @param key     the name of the preference to save
     * @param value   the value of the preference to save
     * @return true if saved successfully
     */
    public static boolean putString(Context context, String key, String value) {
        // Every method uses the same public, non-final file name. Reassigning it sends all later
        // reads and writes to a different file, and values saved under the old name stop being
        // visible.
        SharedPreferences preferences = context.getSharedPreferences(prefsFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit() writes to disk synchronously on the calling thread and returns false if the
        // write fails. The in-memory value is updated either way.
        return editor.commit();
    }

    /**
     * if the key does not exist, return null
     *
     * @param context Context
     * @param key     the name of the preference to retrieve
     * @return the String value of the desired preference
     */
    public static String getString(Context context, String key) {
        // A missing key gives null. A stored empty string is returned as "".
        return getString(context, key, null);
    }

    /**
     * if the key does not exists, return the param {@code defValue}
     *
     * @param context  Context
     * @param key      the name of the preference to retrieve
     * @param defValue value returned if the key does not exist
     * @return the String value of the desired preference
     */
    public static String getString(Context context, String key, String defValue) {
        SharedPreferences pres = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        // If the key holds a value of another type, such as one written by putInt,
        // SharedPreferences throws ClassCastException instead of returning defValue.
        return pres.getString(key, defValue);
    }

    /**
     * Keys share one namespace across all types. Putting an int under a key that held a String
     * replaces it, and getString on that key then throws.
     */
    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences preferences = context.getSharedPreferences(prefsFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * if the key does not exist, return -1.
     *
     * @param context Context
     * @param key     the name of the preference to retrieve
     * @return the int value of the desired preference
     */
    public static int getInt(Context context, String key) {
        // A stored -1 and a missing key both return -1. Pass an explicit defValue where -1 is a
        // legal value.
        return getInt(context, key, -1);
    }

    /**
     * if the key does not exist, return the param {@code defValue}
     *
     * @param context  Context
     * @param key      the name of the preference to retrieve
     * @param defValue value returned if the key does not exist
     * @return the int value of the desired preference
     */
    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences pres = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return pres.getInt(key, defValue);
    }

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences preferences = context.getSharedPreferences(prefsFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    /**
     * if the key does not exist, return -1.
     *
     * @param context Context
     * @param key     the name of the preference to retrieve
     * @return the long value of the desired preference
     */
    public static long getLong(Context context, String key) {
        // As with getInt, a stored -1L cannot be told apart from a missing key.
        return getLong(context, key, -1);
    }

    /**
     * if the key does not exist, return the param {@code defValue}
     *
     * @param context  Context
     * @param key      the name of the preference to retrieve
     * @param defValue value returned if the key does not exist
     * @return the long value of the desired preference
     */
    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences pres = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return pres.getLong(key, defValue);
    }

    public static boolean putFloat(Context context, String key, float value) {
        SharedPreferences preferences = context.getSharedPreferences(prefsFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    /**
     * if the key does not exist, return -1.
     *
     * @param context Context
     * @param key     the name of the preference to retrieve
     * @return the float value of the desired preference
     */
    public static float getFloat(Context context, String key) {
        // The int literal -1 widens to -1.0f.
        return getFloat(context, key, -1);
    }

    /**
     * if the key does not exist, return the param {@code defValue}.
     *
     * @param context  Context
     * @param key      the name of the preference to retrieve
     * @param defValue value returned if the key does not exist
     * @return the float value of the desired preference
     */
    public static float getFloat(Context context, String key, float defValue) {
        SharedPreferences pres = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return pres.getFloat(key, defValue);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(prefsFileName,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * if the key does not exist, return false.
     *
     * @param context Context
     * @param key     the name of the preference to retrieve
     * @return the boolean value of the desired preference
     */
    public static boolean getBoolean(Context context, String key) {
        // A stored false and a missing key look the same here.
        return getBoolean(context, key, false);
    }

    /**
     * if the key does not exist, return the param {@code defValue}.
     *
     * @param context  Context
     * @param key      the name of the preference to retrieve
     * @param defValue value returned if the key does not exist
     * @return the boolean value of the desired preference
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences pres = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return pres.getBoolean(key, defValue);
    }

}
