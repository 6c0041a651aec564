/*
 * Gives names to the integer codes a URI match yields, using constant order as the code.
 */
package com.obvavia.hartfordmarathon.f;

/**
 * The kinds of content URI that EventContentProvider's UriMatcher tells apart;
 * each constant's ordinal is its match code.
 */
public enum UriType {
    /**
     * Ads is 0 and Weather 47. Inserting or moving a constant shifts every later code, and codes
     * registered by ordinal move with it.
     */
    Ads, Assets, Asset, DataTypeList, DataTypeListForParent, DataTypeListEmbedded,
    DetailContentControls, EventInfo, Event, EventWithItemInfo, Featured, Feedinator,
    Feeds, FeedType, GenericListItem, Instances, Instance, Item, Links, Locations,
    MenuItems, MenuItemsSubMenu, MenuItemsSliding, Note, PushMessageTopics,
    ScavengerList, ScavengerItem, Settings, Sponsor, Sql, Stories, Story, SubItem,
    Ticker, TiledMap, TiledMapAnnotations, TiledMapFlags, TiledMapLayers,
    TiledMapLayer, TiledMapSearch, TimeIntervals, Timespan, TimespanForParent,
    UserData, UserDataTotals, Vendor, VendorItem, Weather,
    /** A URI that the matcher does not know. */
    Unknown;

    /**
     * Any code outside 0 to 48, such as UriMatcher.NO_MATCH (-1), gives Unknown; 48 is Unknown's
     * own ordinal.
     */
    public static UriType fromMatch(int match) {
        UriType[] types = values();
        return match >= 0 && match < types.length ? types[match] : Unknown;
    }
}
