/*
 * Holds the app-wide choice of database and the option values stored in that database.
 * getDatabaseName reads the name from the default shared preferences. load opens that database,
 * copies its whole Settings table into a map, and publishes the result as current for the static
 * isEnabled. getInt and key turn those text values into the 0/1 flags the queries use.
 */
package com.obvavia.hartfordmarathon.k;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.obvavia.hartfordmarathon.d.DatabaseHelper;
import com.obvavia.hartfordmarathon.f.ParentType;

import java.util.HashMap;
import java.util.Map;

/**
 * The name of the database in use, kept in the app's default preferences, and
 * the Name/Value rows of that database's Settings table.
 */
public class AppSettings {

    private static final String DATABASE_NAME_KEY = "DatabaseName";
    /**
     * Used until the preference is written, so by default the data lives in events.sqlite.
     */
    private static final String DEFAULT_DATABASE_NAME = "events";

    /** The settings loaded last, which isEnabled reads. */
    private static volatile AppSettings current;

    private final Map<String, String> values;

    private AppSettings(Map<String, String> values) {
        this.values = values;
    }

    public static String getDatabaseName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(DATABASE_NAME_KEY, DEFAULT_DATABASE_NAME);
    }

    /**
     * Opening the helper creates the schema if the file is new, so a fresh database loads as empty
     * settings. A Name that appears twice keeps the value of the row read last. The helper is
     * closed even when the query throws, and current then keeps its earlier value.
     */
    public static AppSettings load(Context context, String databaseName) {
        Map<String, String> values = new HashMap<>();
        DatabaseHelper helper = new DatabaseHelper(context, databaseName);
        try (Cursor cursor = helper.getReadableDatabase()
                .rawQuery("SELECT Name, Value FROM Settings", null)) {
            while (cursor.moveToNext()) {
                values.put(cursor.getString(0), cursor.getString(1));
            }
        } finally {
            helper.close();
        }
        AppSettings settings = new AppSettings(values);
        current = settings;
        return settings;
    }

    public int getInt(String name, int defaultValue) {
        // A row whose Value is NULL puts null in the map and so also yields the default.
        String value = values.get(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are ignored, so " 1 " gives 1. Values such as "yes", or one
            // beyond int range, fall to the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    /** The key of an option of one content type: {@code <type>_<typeIndex>_<option>}. */
    public static String key(ParentType type, int typeIndex, Enum<?> option) {
        return type.name() + "_" + typeIndex + "_" + option.name();
    }

    /** Whether the settings loaded last hold 1 for that option. */
    public static boolean isEnabled(ParentType type, int typeIndex, Enum<?> option) {
        AppSettings settings = current;
        // Before any load, current is null and every option reads as off.
        return settings != null && settings.getInt(key(type, typeIndex, option), 0) == 1;
    }
}
