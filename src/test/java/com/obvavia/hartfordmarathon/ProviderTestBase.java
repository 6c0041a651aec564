/*
 * Gives provider tests a shared resolver and helpers that build content URIs, run SQL through the
 * provider's sql URI, and collect one column of a query as strings.
 */
package com.obvavia.hartfordmarathon;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Reaches the provider as the app does: through the ContentResolver, by content URIs. */
@RunWith(RobolectricTestRunner.class)
public abstract class ProviderTestBase {

    /**
     * JUnit makes a new instance for each test, so each test gets the resolver of Robolectric's
     * current application.
     */
    protected final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    protected static Uri uri(String path) {
        return Uri.parse("content://com.obvavia.hartfordmarathon/" + path);
    }

    /** Runs statements through the provider's own sql URI. */
    protected void sql(String... statements) {
        // Each statement goes in its own update call, so they run one at a time in the given
        // order.
        for (String statement : statements) {
            ContentValues values = new ContentValues();
            values.put("sql", statement);
            resolver.update(uri("sql"), values, null, null);
        }
    }

    /** The values of one column of each row that the query gives. */
    protected List<String> column(String path, String column) {
        return column(path, column, null, null);
    }

    protected List<String> column(String path, String column, String where, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = resolver.query(uri(path), new String[]{column}, where, null, order)) {
            while (cursor.moveToNext()) {
                // Index 0 is the only column in the projection.
                values.add(cursor.getString(0));
            }
        }
        return values;
    }
}
