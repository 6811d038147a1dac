/*
 * Shares an empty byte array and joins a URL base and path without adding separators.
 */
package com.obvarex.util;

public class UrlUtils {

    public static final byte[] EMPTY_BYTES = new byte[0];

    public static String concat (String urlBase, String path) {
        return urlBase + path;
    }

}
