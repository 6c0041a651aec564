/*
 * Builds the SQLite schema of the content database. The constructor names the file after the given
 * database name, so each name gets its own file. When SQLiteOpenHelper first opens a file that has
 * no schema, it calls onCreate. onCreate turns every entry of TABLES into one CREATE TABLE
 * statement, with an _id key placed ahead of the listed columns.
 */
package com.obvavia.hartfordmarathon.d;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the database file {@code <databaseName>.sqlite} and creates its schema. */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, which stores it in the file. onCreate runs only for a file that
     * has no schema yet; a file made under a lower number goes to onUpgrade instead. Tables added
     * to TABLES therefore reach existing files only through onUpgrade.
     */
    private static final int VERSION = 1;

    /** Each table and its columns; every table also has {@code _id INTEGER PRIMARY KEY}. */
    private static final String[] TABLES = {
            "Ads (InstanceID INTEGER, Name TEXT)",
            "Assets (Name TEXT)",
            "DetailContentControls (DataType INTEGER, DataTypeIndex INTEGER, Name TEXT)",
            "Events (LocationID INTEGER, DataTypeIndex INTEGER, StartDate INTEGER, Name TEXT)",
            "Participants (EventID INTEGER, ItemID INTEGER)",
            "Items (InstanceID INTEGER, DataTypeIndex INTEGER, Name TEXT)",
            "SubItems (InstanceID INTEGER, DataTypeIndex INTEGER, Name TEXT)",
            "Vendors (InstanceID INTEGER, DataTypeIndex INTEGER, Name TEXT)",
            "VendorItems (InstanceID INTEGER, DataTypeIndex INTEGER, Name TEXT)",
            "Sponsors (InstanceID INTEGER, DataTypeIndex INTEGER, Name TEXT)",
            "Lists (InstanceID INTEGER, ListNumber INTEGER, Name TEXT)",
            "ContentAssociations (ParentID INTEGER, ParentType INTEGER, ContentID INTEGER, ContentType INTEGER)",
            "Images (Url TEXT)",
            "ImageAssociations (ParentID INTEGER, ParentType INTEGER, ImageID INTEGER, IsDefault INTEGER)",
            "Locations (InstanceID INTEGER, Name TEXT)",
            "Instances (Active INTEGER, Name TEXT)",
            "UserData (ParentID INTEGER, ParentType INTEGER, Favorite INTEGER, Rating INTEGER, Vote INTEGER)",
            "UserDataTotals (ParentID INTEGER, ParentType INTEGER, TotalFavorites INTEGER, AvgRating REAL, TotalVotes INTEGER)",
            "Notes (ParentID INTEGER, ParentType INTEGER, Text TEXT)",
            "Maps (FileName TEXT, Name TEXT)",
            "MapLayers (MapID INTEGER, Name TEXT)",
            "MapAnnotations (LayerID INTEGER, ParentID INTEGER, ParentType INTEGER, Name TEXT)",
            "MapPins (MapID INTEGER, Name TEXT)",
            "EventInfo (InstanceID INTEGER, ParentEventInfoID INTEGER, Title TEXT)",
            "ScavengerItems (Name TEXT)",
            "ScavCompletes (ParentID INTEGER)",
            "TimeIntervals (InstanceID INTEGER, StartDate INTEGER, EndDate INTEGER, Name TEXT)",
            "PushMessageTopics (Name TEXT)",
            "FeedTypes (Type INTEGER, Name TEXT)",
            "Feeds (FeedTypeID INTEGER, Name TEXT)",
            "StoryCache (FeedID INTEGER, Title TEXT)",
            "FeedinatorFeeds (Name TEXT)",
            "Settings (Name TEXT, Value TEXT)",
            "MenuItems (InstanceID INTEGER, ParentMenuItemID INTEGER, Type INTEGER, Active INTEGER, Name TEXT)",
            "Featured (InstanceID INTEGER, Name TEXT)",
            "WeatherItems (InstanceID INTEGER, Text TEXT)",
            "Links (ParentID INTEGER, ParentType INTEGER, Title TEXT)",
    };

    public DatabaseHelper(Context context, String databaseName) {
        // With the name "events" the file is events.sqlite. The null argument leaves cursor
        // creation to SQLiteDatabase's default factory.
        super(context, String.format("%1$s.sqlite", databaseName), null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : TABLES) {
            // columns is the index just past the first '('. For "Ads (InstanceID INTEGER, Name
            // TEXT)" it is 5, so the statement reads CREATE TABLE Ads (_id INTEGER PRIMARY KEY,
            // InstanceID INTEGER, Name TEXT). An entry with no '(' gives 0 and a statement that
            // execSQL rejects with an SQLException.
            int columns = table.indexOf('(') + 1;
            db.execSQL("CREATE TABLE " + table.substring(0, columns)
                    + "_id INTEGER PRIMARY KEY, " + table.substring(columns));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
