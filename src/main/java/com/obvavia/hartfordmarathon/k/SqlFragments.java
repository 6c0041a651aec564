/*
 * Builds JOIN and WHERE pieces of content-list queries from ParentType values. tableName maps a
 * type to its table; the other pieces link that table to Instances, to the favourites in UserData,
 * or to parents in ContentAssociations. The join pieces begin with a space and name the type's
 * table, so they follow a FROM of that table.
 */
package com.obvavia.hartfordmarathon.k;

import com.obvavia.hartfordmarathon.f.ContentFilter;
import com.obvavia.hartfordmarathon.f.ParentType;

/**
 * Pieces of the content lists' SQL. They hold only the table names and numbers
 * that the provider hands them.
 */
public final class SqlFragments {

    /** The table that names each content row's parent (ParentID, ParentType). */
    private static final String PARENTS = "ContentAssociations";

    private SqlFragments() {
    }

    public static String tableName(ParentType type) {
        // None has no table and throws IllegalArgumentException, as does any constant without a
        // case here.
        switch (type) {
            case Event:
                return "Events";
            case Item:
                return "Items";
            case SubItem:
                return "SubItems";
            case Vendor:
                return "Vendors";
            case VendorItem:
                return "VendorItems";
            case Sponsor:
                return "Sponsors";
            case List:
                return "Lists";
            case Location:
                return "Locations";
            case FeaturedContent:
                return "Featured";
            default:
                throw new IllegalArgumentException("No table for " + type.name());
        }
    }

    /** The joins from the type's table to Instances; rows of no instance stay. */
    public static String joinClause(ParentType type) {
        // Events carry no InstanceID, so they reach Instances through their location. The LEFT
        // JOINs keep an event whose LocationID is NULL, with NULL Instances columns.
        if (type == ParentType.Event) {
            return " LEFT JOIN Locations ON Events.LocationID = Locations._id"
                    + " LEFT JOIN Instances ON Locations.InstanceID = Instances._id";
        }
        String table = tableName(type);
        return " LEFT JOIN Instances ON " + table + ".InstanceID = Instances._id";
    }

    /** The join that keeps the rows the filter lets through; "" for none. */
    public static String filterClause(ContentFilter filter, ParentType dataType, String tableName, int instanceId) {
        if (filter != ContentFilter.FavoritesOnly) {
            return "";
        }
        // An inner join, so a row is dropped unless UserData holds a row of the same ParentType
        // with Favorite = 1. For Sponsors (type 6), a Favorite = 1 row with ParentType 4 does not
        // count.
        return " JOIN UserData AS FavoriteData ON " + tableName + "._id = FavoriteData.ParentID"
                + " AND FavoriteData.ParentType = " + dataType.getCode()
                + " AND FavoriteData.Favorite = 1";
    }

    /** The join from the data type's rows to their parents of that type. */
    public static String parentClause(ParentType dataType, ParentType parentType) {
        // For SubItems under Items it gives JOIN ContentAssociations ON SubItems._id =
        // ContentAssociations.ContentID AND ContentAssociations.ContentType = 3 AND
        // ContentAssociations.ParentType = 2.
        return " JOIN " + PARENTS + " ON " + tableName(dataType) + "._id = " + PARENTS + ".ContentID"
                + " AND " + PARENTS + ".ContentType = " + dataType.getCode()
                + " AND " + PARENTS + ".ParentType = " + parentType.getCode();
    }

    /** The condition that keeps the children of the parent with that _id. */
    public static String parentClause(ParentType dataType, ParentType parentType, int parentId) {
        // The condition names ContentAssociations, so it works only where the two-argument join is
        // in the same statement.
        return PARENTS + ".ParentID = " + parentId;
    }
}
