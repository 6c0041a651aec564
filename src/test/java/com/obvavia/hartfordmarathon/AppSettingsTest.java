/*
 * Checks that rows in the Settings table change what content URIs return from the very next query.
 * Also checks that changing the DatabaseName preference moves later queries to another file.
 */
package com.obvavia.hartfordmarathon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Settings in the Settings table shape the queries; the preferences name the database. */
public class AppSettingsTest extends ProviderTestBase {

    @Test
    public void settingsTurnOnTheUserDataAndNotesJoins() {
        sql("INSERT INTO Items (_id, Name) VALUES (20, 'Runner')",
                "INSERT INTO UserData (ParentID, ParentType, Favorite) VALUES (20, 2, 1)",
                "INSERT INTO Notes (ParentID, ParentType, Text) VALUES (20, 2, 'Fast')");
        // Without the options the query has no UserData or Notes join, so naming their columns
        // makes SQLite reject it.
        assertThrows(SQLiteException.class, () -> column("item/20", "UserData.Favorite"));
        assertThrows(SQLiteException.class, () -> column("item/20", "Notes.Text"));

        // The keys follow AppSettings.key for Item with type index 0, and the next query already
        // sees them.
        sql("INSERT INTO Settings (Name, Value) VALUES ('Item_0_FavoritesEnabled', '1'), ('Item_0_UseNotes', '1')");
        assertEquals(asList("1"), column("item/20", "UserData.Favorite"));
        assertEquals(asList("Fast"), column("item/20", "Notes.Text"));

        // A list item's options are those of type index 0, whatever the instance
        sql("INSERT INTO Lists (_id, Name) VALUES (70, 'Rules')",
                "INSERT INTO Notes (ParentID, ParentType, Text) VALUES (70, 7, 'Read')",
                "INSERT INTO Settings (Name, Value) VALUES ('List_0_UseNotes', '1')");
        // The row is reached through instance 3 yet read with the List_0 key.
        assertEquals(asList("Read"), column("instance/3/listitem/70", "Notes.Text"));
    }

    @Test
    public void hidePastEventsLeavesOutEventsBeforeTheInterval() {
        // StartDate holds seconds, so the clock's milliseconds are divided by 1000.
        long now = System.currentTimeMillis() / 1000L;
        sql("INSERT INTO Events (Name, StartDate) VALUES ('Yesterday', " + (now - 7200) + "), ('Tomorrow', " + (now + 86400) + ")");
        String events = "instance/1/datatype/1/typeindex/0";
        assertEquals(asList("Yesterday", "Tomorrow"), column(events, "Events.Name", null, "Events._id"));

        sql("INSERT INTO Settings (Name, Value) VALUES ('HidePastEvents', '1'), ('HidePastEventsInterval', '3600')");
        // With an interval of 3600, an event that began 7200 seconds ago is hidden, while one
        // starting 86400 seconds ahead stays.
        assertEquals(asList("Tomorrow"), column(events, "Events.Name"));
    }

    @Test
    public void aNewDatabaseNameSwitchesTheDatabase() {
        sql("INSERT INTO Instances (Active, Name) VALUES (1, 'First')");
        // commit writes at once, so the next query opens second.sqlite, which starts with no rows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("DatabaseName", "second").commit();
        assertEquals(asList(), column("instances", "Name"));
        sql("INSERT INTO Instances (Active, Name) VALUES (1, 'Second')");
        assertEquals(asList("Second"), column("instances", "Name"));
    }
}
