/*
 * Turns a string into gzip data held in a String, and back again. compress gzips the string's
 * bytes and decodes the result as ISO-8859-1, which maps each byte to one char. decompress
 * recovers those exact bytes by encoding with ISO-8859-1 before gunzipping. Both return null or
 * empty input unchanged.
 */
package com.obvarex.android.dirttracks.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtils {
	public static String compress(String str) throws IOException {
	    if (str == null || str.length() == 0) {
	        return str;
	    }
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    GZIPOutputStream gzip = new GZIPOutputStream(out);
	    // getBytes() uses the platform default charset, the same one decompress decodes with at
	    // the end.
	    gzip.write(str.getBytes());
	    // Closing writes the gzip trailer, so it must happen before out is read.
	    gzip.close();
	    return out.toString("ISO-8859-1");
	}

	public static String decompress(String str) throws IOException {
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("ISO-8859-1"));
		GZIPInputStream gunzip = new GZIPInputStream(in);
		byte[] buffer = new byte[256];
		int n;
		// read returns -1 only at end of stream; each pass copies up to 256 bytes.
		while ((n = gunzip.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		// toString() decodes with the platform's default charset
		return out.toString();
	}
}
