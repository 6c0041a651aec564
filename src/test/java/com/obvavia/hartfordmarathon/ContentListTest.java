/*
 * Checks the lists built from a data type code and type index. It covers which rows an instance
 * sees; how the type index, the favourites setting and a parent narrow them; and how time
 * intervals group events.
 */
package com.obvavia.hartfordmarathon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Lists by data type, for a parent and embedded in it, and the schedule. */
public class ContentListTest extends ProviderTestBase {

    @Before
    public void instances() {
        // Instances 1 and 3 are active and 2 is not. Each location's _id equals its instance's
        // _id, so events reach instance i through LocationID i.
        sql("INSERT INTO Instances (_id, Active) VALUES (1, 1), (2, 0), (3, 1)",
                "INSERT INTO Locations (_id, InstanceID) VALUES (1, 1), (2, 2), (3, 3)");
    }

    @Test
    public void listKeepsItsInstanceAndNoInstanceRowsWithDefaultImages() {
        sql("INSERT INTO Items (_id, InstanceID, DataTypeIndex, Name) VALUES"
                        + " (1, 1, 0, 'Mine'), (2, NULL, 0, 'Everyone'), (3, 2, 0, 'Inactive'), (4, 3, 0, 'Other')",
                "INSERT INTO Images (_id, Url) VALUES (1, 'mine.png')",
                "INSERT INTO ImageAssociations (ParentID, ParentType, ImageID, IsDefault) VALUES (1, 2, 1, 1)",
                "INSERT INTO Events (_id, LocationID, Name) VALUES (1, 1, 'Race'), (2, 2, 'Old race'), (3, NULL, 'Party')");
        // Instance 1 sees its own item and the one whose InstanceID is NULL; Inactive and Other
        // fall out.
        assertEquals(asList("Mine", "Everyone"), column("instance/1/datatype/2/typeindex/0", "Items.Name", null, "Items._id"));
        // The default image comes along as an Images column of the list row.
        assertEquals(asList("mine.png"), column("instance/1/datatype/2/typeindex/0", "Images.Url", "Items._id = 1", null));
        // Party, with no location, stays; Old race, at location 2 of inactive instance 2, goes.
        assertEquals(asList("Race", "Party"), column("instance/1/datatype/1/typeindex/0", "Events.Name", null, "Events._id"));
    }

    @Test
    public void typeIndexPicksTheListsOfThatIndex() {
        sql("INSERT INTO Vendors (InstanceID, DataTypeIndex, Name) VALUES (1, 1, 'Food'), (1, 2, 'Gear')",
                "INSERT INTO Lists (InstanceID, ListNumber, Name) VALUES (1, 1, 'Rules'), (1, 2, 'Parking')");
        // For Vendors the type index matches DataTypeIndex; for Lists it matches ListNumber.
        assertEquals(asList("Gear"), column("instance/1/datatype/4/typeindex/2", "Vendors.Name"));
        assertEquals(asList("Parking"), column("instance/1/datatype/7/typeindex/2", "Lists.Name"));
    }

    @Test
    public void favoritesFilterGivesFavoritesOnly() {
        sql("INSERT INTO Sponsors (_id, InstanceID, Name) VALUES (1, 1, 'Bank'), (2, 1, 'Shop'), (3, 1, 'Gym')",
                "INSERT INTO UserData (ParentID, ParentType, Favorite) VALUES (2, 6, 1), (3, 6, 0), (2, 4, 1)",
                "INSERT INTO Settings (Name, Value) VALUES ('Sponsor_0_FavoritesOnly', '1'), ('Sponsor_0_FavoritesEnabled', '1')");
        // Shop alone has a Favorite = 1 row of ParentType 6. Gym's row holds 0, and the ParentType
        // 4 row belongs to a vendor, so Bank and Gym drop.
        assertEquals(asList("Shop"), column("instance/1/datatype/6/typeindex/0", "Sponsors.Name"));
    }

    @Test
    public void listForAParentAndEmbeddedListGiveItsChildrenAlone() {
        sql("INSERT INTO SubItems (_id, InstanceID, Name) VALUES (1, 1, 'Split 5k'), (2, 1, 'Split 10k'), (3, 1, 'Warm up')",
                "INSERT INTO ContentAssociations (ParentID, ParentType, ContentID, ContentType) VALUES"
                        + " (20, 2, 1, 3), (20, 2, 2, 3), (21, 2, 3, 3), (20, 1, 3, 3)");
        // Children of Item 20 are kept. The association for parent 20 with ParentType 1 is an
        // Event's, so Warm up is absent.
        assertEquals(asList("Split 5k", "Split 10k"),
                column("instance/1/datatype/3/typeindex/0/parenttype/2/parentid/20", "SubItems.Name", null, "SubItems._id"));
        // The embedded form filters the same way, here for parent 21.
        assertEquals(asList("Warm up"),
                column("instance/1/datatype/3/typeindex/0/embeddedin/2/parentid/21", "SubItems.Name"));
    }

    @Test
    public void scheduleOfIntervalsAndTheirEvents() {
        sql("INSERT INTO TimeIntervals (_id, InstanceID, StartDate, EndDate, Name) VALUES (1, 1, 100, 200, 'Morning'), (2, 1, 200, 300, 'Noon'), (3, 3, 0, 0, 'Other')",
                "INSERT INTO Events (_id, LocationID, StartDate, DataTypeIndex, Name) VALUES"
                        + " (1, 1, 150, 0, 'Start'), (2, 1, 250, 0, 'Lunch'), (3, 2, 160, 0, 'Closed'), (4, 1, 170, 0, 'Awards')",
                "INSERT INTO ContentAssociations (ParentID, ParentType, ContentID, ContentType) VALUES (20, 2, 4, 1)");
        // Intervals of instance 1 only; Other belongs to instance 3.
        assertEquals(asList("Morning", "Noon"), column("instance/1/timeintervals", "Name", null, "_id"));
        // Interval 1 spans 100 to 200, so Start at 150 and Awards at 170 are in. Lunch at 250 is
        // not, and Closed drops with inactive instance 2.
        assertEquals(asList("Start", "Awards"),
                column("instance/1/events/typeindex/0/interval/1", "Events.Name", null, "Events._id"));
        // Narrowed further to parent type 2, id 20, only Awards, event 4, has an association.
        assertEquals(asList("Awards"), column("instance/1/events/typeindex/0/interval/1/2/parentid/20", "Events.Name"));
    }
}
