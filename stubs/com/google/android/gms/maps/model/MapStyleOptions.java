/*
 * Stand-in for Google Maps' MapStyleOptions (play services are not on Maven Central): keeps the
 * style JSON it is given.
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Setters only store their values and nothing is drawn; remove() takes the marker out of its map's
 * collection and clears the info-window flag.
 */
public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return new MapStyleOptions(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException e) {
            // A failed read throws IllegalStateException, not the Maps class's
            // Resources.NotFoundException.
            throw new IllegalStateException(e);
        }
    }
}
