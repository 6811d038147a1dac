package com.obvarex.android.dirttracks;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric uses this class in place of the manifest's MyApplication in every test. TrackDatabase
 * keeps its open helper, database and open count in statics for the whole process, bound to the
 * first test's files; each test's application starts without them, so every test gets a database of its own.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(
                ReflectionHelpers.loadClass(getClassLoader(), "com.obvarex.android.dirttracks.TrackDatabase$DatabaseHelper"),
                "instance", null);
        ReflectionHelpers.setStaticField(TrackDatabase.class, "database", null);
        ReflectionHelpers.setStaticField(TrackDatabase.class, "openCount", 0);
        super.onCreate();
    }
}
