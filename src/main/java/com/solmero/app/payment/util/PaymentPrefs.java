/*
 * Stores and reads long values in a private preferences file, writing through one editor created
 * at construction and reading through the same preferences object.
 */
package com.solmero.app.payment.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PaymentPrefs {
    private  final String prefsName = "PaymentSDK";
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    public PaymentPrefs(Context context) {

        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public boolean saveLong(final String key, final long value) {
        // commit() writes synchronously and returns whether the write succeeded.
        return editor.putLong(key, value).commit();
    }

    /**
     * value is the default returned when name has no stored entry.
     */
    public long loadLong(final String name, final long value) {
        return prefs.getLong(name, value);
    }
}
