/*
 * Drives content URIs through a ContentResolver against rows inserted with raw SQL. For each kind
 * of URI it checks which rows a query returns and what insert, update and delete touch. It also
 * checks the MIME type getType names, and that failing writes raise SQLException and leave nothing
 * behind. Each test fills only the tables it reads, since the schema alone fixes the columns.
 */
package com.obvavia.hartfordmarathon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

/** The jobs that rest on the schema alone. */
public class ContentJobsTest extends ProviderTestBase {

    /**
     * Takes column names and values in turns. Every value is stored as text through
     * String.valueOf, and INTEGER column affinity turns text such as "4" back into a number. An
     * odd count of arguments throws ArrayIndexOutOfBoundsException, and a non-String name throws
     * ClassCastException.
     */
    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    @Test
    public void instancesGivesActiveOnes() {
        sql("INSERT INTO Instances (_id, Active, Name) VALUES (1, 1, 'Marathon'), (2, 0, 'Old'), (3, 1, 'Relay')");
        // Inactive Old is left out, and sorting by _id fixes the order the assertion compares.
        assertEquals(asList("Marathon", "Relay"), column("instances", "Name", null, "_id"));
        assertEquals(asList("Relay"), column("instances/3", "Name"));
        // Asking for inactive instance 2 by its id still gives nothing.
        assertEquals(asList(), column("instances/2", "Name"));
    }

    @Test
    public void detailOfOneRow() {
        // One chain links event 10 to location 5 in active instance 1, to item 20 as participant,
        // and to image 1 marked default under ParentType 1, the Event code.
        sql("INSERT INTO Instances (_id, Active) VALUES (1, 1)",
                "INSERT INTO Locations (_id, InstanceID, Name) VALUES (5, 1, 'Park')",
                "INSERT INTO Events (_id, LocationID, Name) VALUES (10, 5, 'Race')",
                "INSERT INTO Items (_id, Name) VALUES (20, 'Runner')",
                "INSERT INTO Participants (EventID, ItemID) VALUES (10, 20)",
                "INSERT INTO Images (_id, Url) VALUES (1, 'race.png')",
                "INSERT INTO ImageAssociations (ParentID, ParentType, ImageID, IsDefault) VALUES (10, 1, 1, 1)",
                "INSERT INTO SubItems (_id, Name) VALUES (30, 'Split')",
                "INSERT INTO Vendors (_id, Name) VALUES (40, 'Cafe')",
                "INSERT INTO VendorItems (_id, Name) VALUES (50, 'Tea')",
                "INSERT INTO Sponsors (_id, Name) VALUES (60, 'Bank')",
                "INSERT INTO Lists (_id, Name) VALUES (70, 'Rules')");
        assertEquals(asList("race.png"), column("event/10", "Images.Url"));
        // The iteminfo form reaches the item through Participants.
        assertEquals(asList("Runner"), column("event/10/iteminfo", "Items.Name"));
        assertEquals(asList("Runner"), column("item/20", "Items.Name"));
        assertEquals(asList("Split"), column("subitem/30", "SubItems.Name"));
        assertEquals(asList("Cafe"), column("vendor/40", "Vendors.Name"));
        assertEquals(asList("Tea"), column("vendoritem/50", "VendorItems.Name"));
        assertEquals(asList("Bank"), column("sponsor/60", "Sponsors.Name"));
        // A list row is read through an instance path, unlike the other detail URIs.
        assertEquals(asList("Rules"), column("instance/1/listitem/70", "Lists.Name"));
    }

    @Test
    public void eventInfoTopLevelAndChildren() {
        sql("INSERT INTO EventInfo (_id, InstanceID, ParentEventInfoID, Title) VALUES"
                + " (1, 1, 0, 'About'), (2, 0, 0, 'Help'), (3, 1, 1, 'History'), (4, 2, 0, 'Other')");
        // Top level means ParentEventInfoID 0. Rows of instance 1 and of InstanceID 0 both appear,
        // while instance 2's Other does not.
        assertEquals(asList("About", "Help"), column("instance/1/eventinfo/0", "Title", null, "_id"));
        // The trailing number selects the children of that EventInfo row.
        assertEquals(asList("History"), column("instance/1/eventinfo/1", "Title"));
    }

    @Test
    public void locationsOfAnActiveInstance() {
        sql("INSERT INTO Instances (_id, Active) VALUES (0, 1), (1, 1), (2, 1), (3, 0)",
                "INSERT INTO Locations (InstanceID, Name) VALUES (0, 'Shared'), (1, 'Start'), (2, 'Elsewhere'), (3, 'Closed')");
        // Instance 0 rows are shared with every instance, so Shared shows beside Start, while
        // Elsewhere, of instance 2, is left out.
        assertEquals(asList("Shared", "Start"), column("instance/1/locations", "Locations.Name", null, "Locations._id"));
        // For inactive instance 3, its own Closed location drops, yet Shared stays.
        assertEquals(asList("Shared"), column("instance/3/locations", "Locations.Name"));
    }

    @Test
    public void mapsLayersAnnotationsPinsAndSearch() {
        sql("INSERT INTO Maps (_id, FileName) VALUES (1, 'course.tmx')",
                "INSERT INTO MapLayers (_id, MapID, Name) VALUES (2, 1, 'Roads')",
                "INSERT INTO MapAnnotations (LayerID, Name) VALUES (2, 'Water station'), (2, 'Runner''s tent')");
        // The map is looked up by FileName and gives back its _id as text.
        assertEquals(asList("1"), column("mapfile/course.tmx", "_id"));
        // The update through map/2/layers renames the single layer, whose MapID is 1, so
        // map/1/layers then shows Streets.
        assertEquals(1, resolver.update(uri("map/2/layers"), values("Name", "Streets"), null, null));
        assertEquals(asList("Streets"), column("map/1/layers", "Name"));
        assertEquals(asList("Water station", "Runner's tent"), column("layer/2/annotations", "Name", null, "_id"));
        // A term with a quote and surrounding spaces matches Runner's tent only, not Water
        // station; the quote in the SQL literal above is doubled.
        assertEquals(asList("Runner's tent"), column("map/1/search/ r's ", "MapAnnotations.Name"));

        Uri pin = resolver.insert(uri("map/1/pins"), values("MapID", 1, "Name", "Car"));
        assertNotNull(pin);
        // Writes on pins apply the selection and its arguments, each touching exactly the one
        // matching row.
        assertEquals(1, resolver.update(uri("map/1/pins"), values("Name", "Bike"), "Name = ?", new String[]{"Car"}));
        assertEquals(asList("Bike"), column("map/1/pins", "Name"));
        assertEquals(1, resolver.delete(uri("map/1/pins"), "Name = ?", new String[]{"Bike"}));
        assertEquals(asList(), column("map/1/pins", "Name"));
    }

    @Test
    public void notesQueryInsertUpdateDelete() {
        Uri notes = uri("parenttype/1/parentid/10/notes");
        resolver.insert(notes, values("ParentType", 1, "ParentID", 10, "Text", "Bring water"));
        // The second insert stores a ParentType 2 row through the ParentType 1 URI, yet the query
        // lists only the first row.
        resolver.insert(notes, values("ParentType", 2, "ParentID", 10, "Text", "Other parent"));
        assertEquals(asList("Bring water"), column("parenttype/1/parentid/10/notes", "Text"));
        // The selection narrows the write to the ParentType 1 row, so one row changes.
        assertEquals(1, resolver.update(notes, values("Text", "Bring gels"), "ParentType = 1", null));
        assertEquals(asList("Bring gels"), column("parenttype/1/parentid/10/notes", "Text"));
        assertEquals(1, resolver.delete(notes, "ParentType = 1", null));
        assertEquals(asList(), column("parenttype/1/parentid/10/notes", "Text"));
    }

    @Test
    public void userDataAndTotals() {
        Uri userData = uri("userdata/parentid/10/parenttype/1");
        resolver.insert(userData, values("ParentID", 10, "ParentType", 1, "Favorite", 1));
        // A second parent's row, which the URI for ParentID 10 must not reach.
        resolver.insert(userData, values("ParentID", 11, "ParentType", 1, "Favorite", 1));
        assertEquals(asList("1"), column("userdata/parentid/10/parenttype/1", "Favorite"));
        // With no selection the update still changes one row, so the URI's parentid and parenttype
        // limit the write.
        assertEquals(1, resolver.update(userData, values("Rating", 4), null, null));
        assertEquals(asList("4"), column("userdata/parentid/10/parenttype/1", "Rating"));
        // Delete is limited the same way: row 11 survives and is read back below.
        assertEquals(1, resolver.delete(userData, null, null));
        assertEquals(asList("1"), column("userdata/parentid/11/parenttype/1", "Favorite"));

        Uri totals = uri("userdatatotals");
        resolver.insert(totals, values("ParentID", 10, "ParentType", 1, "TotalFavorites", 3));
        assertEquals(1, resolver.update(totals, values("TotalFavorites", 4), "ParentID = 10", null));
        // The sql URI takes its statement in the selection argument and returns its result rows.
        assertEquals(asList("4"), column("sql", "TotalFavorites", "SELECT TotalFavorites FROM UserDataTotals", null));
        assertEquals(1, resolver.delete(totals, "ParentID = 10", null));
    }

    @Test
    public void feedsStoriesTickerAndFeedinator() {
        // Feed types carry a Type code separate from their _id, and feeds point at the _id.
        sql("INSERT INTO FeedTypes (_id, Type, Name) VALUES (1, 7, 'News'), (2, 8, 'Photos')",
                "INSERT INTO Feeds (_id, FeedTypeID, Name) VALUES (3, 1, 'Race news'), (4, 2, 'Gallery'), (25261, 1, 'Ticker')",
                "INSERT INTO StoryCache (_id, FeedID, Title) VALUES (1, 3, 'Course opens'), (2, 25261, 'Leader at 10k')",
                "INSERT INTO FeedinatorFeeds (Name) VALUES ('All')");
        // feedtype/7 matches Type 7, not _id 7.
        assertEquals(asList("News"), column("feedtype/7", "Name"));
        // Feeds whose feed type has Type 7 are listed, so Gallery, under Type 8, is left out.
        assertEquals(asList("Race news", "Ticker"), column("instance/1/feeds/7", "Feeds.Name", null, "Feeds._id"));
        assertEquals(asList("Course opens", "Leader at 10k"), column("stories", "Title", null, "StoryCache._id"));
        assertEquals(asList("Leader at 10k"), column("stories/2", "Title"));
        // ticker gives only the story of the feed with _id 25261, not the one of feed 3.
        assertEquals(asList("Leader at 10k"), column("ticker", "Title"));
        assertEquals(asList("All"), column("feedinator", "Name"));

        // An insert through a single-story URI adds a row, and the delete removes it again,
        // leaving the two stories from the setup.
        assertNotNull(resolver.insert(uri("stories/3"), values("FeedID", 3, "Title", "Results")));
        assertEquals(1, resolver.delete(uri("stories/3"), "Title = ?", new String[]{"Results"}));
        assertEquals(2, column("stories", "Title").size());
    }

    @Test
    public void scavengerHuntWithCompletions() {
        sql("INSERT INTO ScavengerItems (_id, Name) VALUES (1, 'Statue'), (2, 'Bridge')");
        // A completion row points at its item through ParentID.
        resolver.insert(uri("scavenger/item"), values("ParentID", 2));
        // This selection keeps only rows that have a completion, so Bridge alone is expected.
        String completed = "ScavCompletes._id IS NOT NULL";
        assertEquals(asList("Bridge"), column("scavenger", "ScavengerItems.Name", completed, null));
        assertEquals(asList("Bridge"), column("scavenger/item", "ScavengerItems.Name", completed, null));

        // Writes through the scavenger list URI insert, then delete, exactly one row.
        assertNotNull(resolver.insert(uri("scavenger"), values("FeedID", 9, "Title", "Hunt")));
        assertEquals(1, resolver.delete(uri("scavenger"), "FeedID = 9", null));
    }

    @Test
    public void topSubAndSlidingMenus() {
        sql("INSERT INTO MenuItems (_id, InstanceID, ParentMenuItemID, Type, Active, Name) VALUES"
                + " (1, 1, 0, 1, 1, 'Home'), (2, 0, 0, 1, 1, 'Map'), (3, 1, 1, 12, 1, 'Results'),"
                + " (4, 1, 1, 1, 1, 'Photos'), (5, 1, 0, 1, 0, 'Hidden'), (6, 2, 0, 1, 1, 'Other')");
        // The top menu holds active rows with ParentMenuItemID 0 from instance 1 or shared
        // instance 0. Inactive Hidden and instance 2's Other are left out.
        assertEquals(asList("Home", "Map"), column("instance/1/menuitems", "Name", null, "_id"));
        // The last number selects the children of menu row 1.
        assertEquals(asList("Results", "Photos"), column("instance/1/menuitems/1", "Name", null, "_id"));
        // The sliding menu takes Photos, a child, but not Results, whose Type is 12.
        assertEquals(asList("Home", "Map", "Photos"), column("instance/1/slidingmenu", "Name", null, "_id"));
    }

    @Test
    public void adsFeaturedTopicsSettingsAssetsControlsLinksAndWeather() {
        sql("INSERT INTO Ads (InstanceID, Name) VALUES (0, 'All'), (1, 'Mine'), (2, 'Other')",
                "INSERT INTO Featured (_id, InstanceID, Name) VALUES (1, 1, 'Top'), (2, 2, 'Else')",
                "INSERT INTO Images (_id, Url) VALUES (1, 'top.png')",
                "INSERT INTO ImageAssociations (ParentID, ParentType, ImageID, IsDefault) VALUES (1, 9, 1, 1)",
                "INSERT INTO PushMessageTopics (Name) VALUES ('Alerts')",
                "INSERT INTO Settings (Name, Value) VALUES ('Theme', 'Dark')",
                "INSERT INTO Assets (_id, Name) VALUES (1, 'logo.png')",
                "INSERT INTO DetailContentControls (DataType, DataTypeIndex, Name) VALUES (1, 0, 'Map'), (2, 0, 'Call')",
                "INSERT INTO Links (ParentID, ParentType, Title) VALUES (10, 1, 'Results'), (10, 2, 'Profile')",
                "INSERT INTO WeatherItems (InstanceID, Text) VALUES (2, 'Rain')");
        // Shared ads of instance 0 come with the instance's own; Other, of instance 2, does not.
        assertEquals(asList("All", "Mine"), column("instance/1/ads", "Name", null, "_id"));
        // Featured rows carry their default image through ImageAssociations with ParentType 9.
        assertEquals(asList("top.png"), column("instance/1/featured", "Images.Url"));
        assertEquals(asList("Alerts"), column("pushtopics", "Name"));
        assertEquals(asList("Dark"), column("settings", "Value"));
        // An update through assets/1 with no selection changes the one asset.
        assertEquals(1, resolver.update(uri("assets/1"), values("Name", "logo2.png"), null, null));
        assertEquals(asList("logo2.png"), column("assets", "Name"));
        // Controls are picked by DataType and DataTypeIndex, so Call, of DataType 2, is left out.
        assertEquals(asList("Map"), column("datatype/1/typeindex/0/controls", "Name"));
        // Links match both parent id and parent type, so Profile, of type 2, is left out.
        assertEquals(asList("Results"), column("links/10/parenttype/1", "Title"));

        resolver.insert(uri("instance/1/weather"), values("InstanceID", 1, "Text", "Sun"));
        // Only weather of instance 1 shows, so the Rain row of instance 2 stays hidden.
        assertEquals(asList("Sun"), column("instance/1/weather", "Text"));
        assertEquals(1, resolver.delete(uri("instance/1/weather"), "InstanceID = 1", null));
        assertEquals(asList(), column("instance/1/weather", "Text"));
    }

    @Test
    public void rawSqlQueryAndUpdate() {
        sql("INSERT INTO Instances (Active, Name) VALUES (1, 'Marathon')");
        assertEquals(asList("Marathon"), column("sql", "Name", "SELECT Name FROM Instances", null));
        // A statement SQLite rejects gives a null cursor instead of an exception.
        assertNull(resolver.query(uri("sql"), null, "SELECT * FROM Nowhere", null, null));
        // Update runs the statement stored under the values key sql and reports 0 when it fails.
        assertEquals(0, resolver.update(uri("sql"), values("sql", "DELETE FROM Nowhere"), null, null));
    }

    @Test
    public void getTypeNamesEachUri() {
        // Directory and single-row types share one prefix; only the last part names the content.
        String dir = "vnd.android.cursor.dir/vnd.seedlabs.";
        String item = "vnd.android.cursor.item/vnd.seedlabs.";
        String[][] types = {
                {"instance/1/ads", dir + "ad"},
                {"instance/1/datatype/1/typeindex/0", dir + "event"},
                {"instance/1/datatype/2/typeindex/0", dir + "item"},
                {"instance/1/datatype/3/typeindex/0", dir + "subitem"},
                {"instance/1/datatype/4/typeindex/0", dir + "vendor"},
                {"instance/1/datatype/5/typeindex/0", dir + "vendoritem"},
                {"instance/1/datatype/6/typeindex/0", dir + "sponsor"},
                {"instance/1/datatype/7/typeindex/0/parenttype/1/parentid/1", dir + "list"},
                {"instance/1/datatype/8/typeindex/0", dir + "ad"},
                {"event/1", item + "event"},
                {"instance/1/feeds/7", dir + "feed"},
                {"instances", dir + "instance"},
                {"item/1", item + "item"},
                {"instance/1/locations", dir + "location"},
                {"pushtopics", dir + "pushtopic"},
                {"scavenger", item + "scavenger"},
                {"sponsor/1", item + "sponsor"},
                {"stories/1", item + "story"},
                {"stories", dir + "story"},
                {"subitem/1", item + "subitem"},
                {"vendor/1", item + "vendor"},
                {"vendoritem/1", item + "vendoritem"},
                {"instance/1/menuitems", dir + "menuitem"},
                {"instance/1/menuitems/2", dir + "menuitem"},
                {"instance/1/slidingmenu", dir + "menuitem"},
        };
        for (String[] type : types) {
            // The URI is the assertion message, so a failure names its entry.
            assertEquals(type[0], type[1], resolver.getType(uri(type[0])));
        }
    }

    @Test
    public void applyBatchRollsBackWhenAnOperationFails() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        Uri notes = uri("parenttype/1/parentid/10/notes");
        operations.add(ContentProviderOperation.newInsert(notes).withValues(values("ParentType", 1, "ParentID", 10, "Text", "A")).build());
        // The unknown column makes this insert fail after the first one has run.
        operations.add(ContentProviderOperation.newInsert(notes).withValues(values("NoSuchColumn", 1)).build());
        operations.add(ContentProviderOperation.newInsert(notes).withValues(values("ParentType", 1, "ParentID", 10, "Text", "B")).build());
        // The batch runs as one unit: the failure surfaces as SQLException, and neither A nor B
        // remains afterwards.
        assertThrows(SQLException.class, () -> resolver.applyBatch("com.obvavia.hartfordmarathon", operations));
        assertEquals(Collections.emptyList(), column("parenttype/1/parentid/10/notes", "Text"));
    }

    @Test
    public void failedInsertRaisesSQLException() {
        // A single insert that SQLite rejects throws SQLException rather than returning null, and
        // stores nothing.
        assertThrows(SQLException.class, () -> resolver.insert(uri("parenttype/1/parentid/10/notes"), values("NoSuchColumn", 1)));
        assertEquals(Collections.emptyList(), column("parenttype/1/parentid/10/notes", "Text"));
    }
}
