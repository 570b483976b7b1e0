/*
 * Reads a string resource through the context that AppUtils.getContext returns.
 */
package com.tordarex.muyi.util;

public class ResUtils {

    public static String getString(int resId) {
        return AppUtils.getContext().getString(resId);
    }
}
