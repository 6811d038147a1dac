package com.obvarex.android.libcommonsv7;

import android.content.Context;
import android.provider.Settings;

import java.util.Locale;

/**
 * The library's copies of the app's text and device-id helpers (DirtUtils.sanitizeText and
 * DirtUtils.getDeviceId), which this package cannot call.
 */
public class CommonUtils {

    // Trimmed, both quote kinds replaced with a backtick and line breaks with spaces.
    public static String normalizeText(String str) {
        return str.trim().replace('\'', '`').replace('"', '`').replace('\n', ' ').replace('\r', ' ');
    }

    // ANDROID_ID padded with zeros and cut to 16 upper-case characters
    public static String getDeviceId(Context context) {
        StringBuilder build = new StringBuilder();
        build.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        build.append("0000000000000000");
        return build.toString().substring(0, 16).toUpperCase(Locale.US);
    }

}
