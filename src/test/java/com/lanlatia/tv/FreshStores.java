package com.lanlatia.tv;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields from test to test, so DatabaseHelper and Stash would still point
 * at an earlier test's application. This points both at the current one, empty.
 */
public final class FreshStores {
    public static void reset() throws Exception {
        Field db = DatabaseHelper.class.getDeclaredField("instance");
        db.setAccessible(true);
        if (db.get(null) != null) ((DatabaseHelper) db.get(null)).close();
        db.set(null, null);
        Field prefs = Stash.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        Stash.init(RuntimeEnvironment.getApplication());
    }
}
