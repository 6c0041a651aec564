/*
 * Emptiness check over TextUtils.isEmpty, true for null and for zero-length text.
 */
package com.obvavia.hartfordmarathon.k;

import android.text.TextUtils;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }
}
