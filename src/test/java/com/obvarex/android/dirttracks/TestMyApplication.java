/*
 * Stands in for the app's Application in Robolectric tests and clears state held for the whole
 * process before each test's application starts, so TrackDatabase, LocalBroadcastManager and the
 * server setting carry nothing over from an earlier test.
 */
package com.obvarex.android.dirttracks;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric uses this class in place of the manifest's MyApplication in every test. TrackDatabase
 * keeps its open helper, database and open count in statics for the whole process, bound to the
 * first test's files; each test's application starts without them, so every test gets a database of its own.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        // This runs before super.onCreate, so anything the application opens there starts on a
        // fresh database.
        resetDatabase();
        // LocalBroadcastManager keeps one instance per process: an earlier test's delivers on that test's looper
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // No test reaches the maker's hosts: the server setting points at a closed local port until a test
        // starts the replacement and points it there (an earlier test may have cleared it).
        System.setProperty(com.obvarex.util.ServerAddress.PROPERTY, "http://127.0.0.1:9");
        super.onCreate();
    }

    /** Forgets TrackDatabase's helper and database: the next open starts on the database file anew. */
    public static void resetDatabase() {
        // The nested helper class is loaded by its binary name. Clearing instance, database and
        // openCount together leaves the open count at zero with nothing open, ready for the next
        // open.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestMyApplication.class.getClassLoader(),
                "com.obvarex.android.dirttracks.TrackDatabase$DatabaseHelper"), "instance", null);
        ReflectionHelpers.setStaticField(TrackDatabase.class, "database", null);
        ReflectionHelpers.setStaticField(TrackDatabase.class, "openCount", 0);
    }
}
