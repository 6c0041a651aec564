/*
 * Serves the app's local SQLite content to Android content resolvers through one provider that
 * maps URI path patterns, taken from string resources, to a UriType and then builds a query,
 * insert, update or delete for that type. Reads assemble join text in a StringBuilder and row
 * filters in a second one, then hand both to an SQLiteQueryBuilder, which merges them with the
 * caller's selection. Joins for images, user data, totals and notes are added only when the
 * matching AppSettings options are on. Every entry point first checks that the shared
 * DatabaseHelper still points at the database named in the current settings and reopens it if not.
 * Writes then notify observers of the URI.
 */
package com.obvavia.hartfordmarathon.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.obvavia.hartfordmarathon.R;
import com.obvavia.hartfordmarathon.d.DatabaseHelper;
import com.obvavia.hartfordmarathon.f.ContentFilter;
import com.obvavia.hartfordmarathon.f.ContentOption;
import com.obvavia.hartfordmarathon.f.EventOption;
import com.obvavia.hartfordmarathon.f.ParentType;
import com.obvavia.hartfordmarathon.f.SocialOption;
import com.obvavia.hartfordmarathon.f.UriType;
import com.obvavia.hartfordmarathon.k.AppSettings;
import com.obvavia.hartfordmarathon.k.Logger;
import com.obvavia.hartfordmarathon.k.SqlFragments;
import com.obvavia.hartfordmarathon.k.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Routes each request by its matched UriType. The current DatabaseHelper is the only mutable state
 * shared between calls, and it is replaced whenever the configured database name changes.
 */
public class EventContentProvider extends ContentProvider {

    /**
     * Built once per class through Logger.tagFor. Every log call in this provider uses it, except
     * the warning in the Sql update branch.
     */
    private static final String logTag = Logger.tagFor(EventContentProvider.class);

    /**
     * Assigned once in onCreate and only read afterwards. Every query, getType, insert, delete and
     * update starts by asking it for the UriType of the incoming URI.
     */
    private UriMatcher uriMatcher;
    /**
     * Swapped for a new helper whenever the settings name a different database. Query does the
     * swap inside a synchronized block, and the writing methods are synchronized on this same
     * monitor, so no call can close the helper while another call is replacing it.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Registers every supported path under one authority. Each path pattern comes from a string
     * resource, and each match code is a UriType ordinal, which UriType.fromMatch later turns back
     * into the enum. Reordering the UriType constants therefore changes every code, but because
     * this method rebuilds the codes from the ordinals each time the provider starts, the codes
     * and the enum stay consistent.
     */
    private UriMatcher buildUriMatcher(Resources res) {
        // Only URIs under this authority can match. A URI with any other authority falls through
        // to NO_MATCH.
        String authority = "com.obvavia.hartfordmarathon";

        // Unmatched URIs get NO_MATCH. The switch statements below treat whatever UriType that
        // code maps to through their default branch, which throws IllegalArgumentException.
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The match code is the enum position. Ads is registered with UriType.Ads.ordinal(), and
        // fromMatch must undo that same conversion.
        uriMatcher.addURI(authority, res.getString(R.string.ads_path), UriType.Ads.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.assets_path), UriType.Assets.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.asset_path), UriType.Asset.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.data_type_list_path), UriType.DataTypeList.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.data_type_list_for_parent_path), UriType.DataTypeListForParent.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.data_type_embedded_list_path), UriType.DataTypeListEmbedded.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.detail_content_controls_path), UriType.DetailContentControls.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.event_info_path), UriType.EventInfo.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.event_path), UriType.Event.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.event_w_item_info_path), UriType.EventWithItemInfo.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.featured_path), UriType.Featured.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.feedinator_path), UriType.Feedinator.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.feeds_path), UriType.Feeds.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.feed_type_path), UriType.FeedType.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.generic_list_item_path), UriType.GenericListItem.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.instances_path), UriType.Instances.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.instance_path), UriType.Instance.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.item_path), UriType.Item.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.links_path), UriType.Links.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.locations_path), UriType.Locations.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.menuitems_path), UriType.MenuItems.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.menuitems_submenu_path), UriType.MenuItemsSubMenu.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.menuitems_sliding_path), UriType.MenuItemsSliding.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.note_path), UriType.Note.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.push_topic_path), UriType.PushMessageTopics.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.scavenger_list_path), UriType.ScavengerList.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.scavenger_item_path), UriType.ScavengerItem.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.settings_path), UriType.Settings.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.sponsor_path), UriType.Sponsor.ordinal());
        // The Sql type is special in both directions. In query, the caller's selection string is
        // executed as a complete raw statement. In update, the "sql" value from the ContentValues
        // is executed with execSQL.
        uriMatcher.addURI(authority, res.getString(R.string.sql_path), UriType.Sql.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.stories_path), UriType.Stories.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.story_path), UriType.Story.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.subitem_path), UriType.SubItem.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.ticker_path), UriType.Ticker.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.tiled_map_path), UriType.TiledMap.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.tiled_map_annotations_path), UriType.TiledMapAnnotations.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.tiled_map_flags_path), UriType.TiledMapFlags.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.tiled_map_layers_path), UriType.TiledMapLayers.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.tiled_map_layer_path), UriType.TiledMapLayer.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.tiled_map_search_path), UriType.TiledMapSearch.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.time_intervals_path), UriType.TimeIntervals.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.timespan_path), UriType.Timespan.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.timespan_for_parent_path), UriType.TimespanForParent.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.userdata_path), UriType.UserData.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.userdata_totals_path), UriType.UserDataTotals.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.vendor_path), UriType.Vendor.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.vendor_item_path), UriType.VendorItem.ordinal());
        uriMatcher.addURI(authority, res.getString(R.string.weather_path), UriType.Weather.ordinal());

        return uriMatcher;
    }

    /**
     * Runs on the main thread when the provider is created. It only builds the matcher and a
     * helper for the database currently named in settings. Returning true marks the provider as
     * loaded successfully.
     */
    @Override
    public boolean onCreate() {
        // getContext() is available here because the provider is already attached to its context
        // when onCreate runs.
        uriMatcher = buildUriMatcher(getContext().getResources());
        String databaseName = AppSettings.getDatabaseName(getContext());
        databaseHelper = new DatabaseHelper(getContext(), databaseName);
        return true;
    }

    /**
     * Returns a cursor for the matched URI type, or null when a raw Sql query fails. Each case in
     * the big switch sets the builder's table expression and its fixed where clause, using values
     * taken from fixed path segment positions. The caller's projection, selection, selection args
     * and sort order are then applied by SQLiteQueryBuilder. Unknown URI types throw
     * IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] selectionArgs, String sortOrder) {
        // Logged at verbose level with the projection as a readable list, for example "[_id,
        // Name]". Arrays.toString prints "null" when no projection is given.
        Log.v(logTag, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        SQLiteDatabase db;
        Cursor cursor;
        // Everything below branches on this one value. The query path does not use the raw match
        // code again.
        UriType uriType = UriType.fromMatch(uriMatcher.match(uri));
        String databaseName = AppSettings.getDatabaseName(getContext());
        // Loaded for every query. The data type list cases read it for content filters and for the
        // HidePastEvents and HidePastEventsInterval settings.
        AppSettings settings = AppSettings.load(getContext(), databaseName);
        ParentType parentType;
        StringBuilder strbBuild = new StringBuilder();
        StringBuilder strbSql = new StringBuilder();
        // Set only by the parent-scoped list and timespan cases, from path segment 9. It keeps the
        // value 0 everywhere else.
        int parentRowId;

        // Only the check and the swap of the helper are locked. The query itself runs after the
        // lock is released, on whichever database object was taken from the helper inside the
        // lock.
        synchronized (this) {
            // The helper's name must equal the settings name plus ".sqlite", compared without
            // regard to case. For example, a settings name of "demo" accepts "demo.sqlite" or
            // "DEMO.sqlite", while "other.sqlite" causes the old helper to be closed and a new one
            // to be opened.
            if (!this.databaseHelper.getDatabaseName()
                    .equalsIgnoreCase(String.format("%1$s.sqlite", databaseName))) {
                this.databaseHelper.close();
                this.databaseHelper = new DatabaseHelper(getContext(), databaseName);
            }
            // Reads only need a readable handle. It comes from the helper that was current inside
            // the lock.
            db = this.databaseHelper.getReadableDatabase();
        }

        // For this type the where argument carries a complete SQL statement, and the projection,
        // selection args and sort order are ignored.
        if (uriType == UriType.Sql) {
            try {
                // Any exception is caught and logged, and the method then returns null instead of
                // throwing. Callers must therefore check the cursor for null.
                cursor = db.rawQuery(where, null);
            } catch (Exception ex) {
                Logger.e(logTag, ex.getMessage());
                cursor = null;
            }
        } else {
            // These defaults hold for every case that never reads a parent from the URI.
            parentRowId = 0;
            parentType = ParentType.None;
            // Each case reads its ids from fixed path segments. For example, segment 1 is the
            // value that follows the first literal segment of the registered pattern.
            switch (uriType) {
                case Ads:
                    builder.setTables("Ads");
                    // Rows with InstanceID 0 are returned together with the rows of the requested
                    // instance. The appended clause is an unparenthesized OR, and
                    // SQLiteQueryBuilder wraps the whole appended where in parentheses before
                    // ANDing it with the caller's selection.
                    builder.appendWhere("Ads.InstanceID = " + uri.getPathSegments().get(1)
                            + " OR Ads.InstanceID = 0");
                    break;
                case Assets:
                    builder.setTables("Assets");
                    break;
                case DetailContentControls:
                    builder.setTables("DetailContentControls");
                    // DataType comes from segment 1 and DataTypeIndex from segment 3, so these two
                    // segments must be numeric for the SQL to be valid.
                    builder.appendWhere("DataType = " + uri.getPathSegments().get(1)
                            + " AND DataTypeIndex = " + uri.getPathSegments().get(3));
                    break;
                case Event:
                // Both event detail types share this join. The only difference is whether the
                // default image comes from the event row itself or from the item linked through
                // Participants.
                case EventWithItemInfo: {
                    ParentType eventType = ParentType.Event;
                    String imageTable;
                    ParentType imageType;
                    // With item info, Participants and Items are inner joins, so an event that has
                    // no participant row yields no rows at all.
                    if (uriType == UriType.EventWithItemInfo) {
                        imageTable = "Items";
                        imageType = ParentType.Item;
                        strbSql.append("Events JOIN Participants ON Events._id = Participants.EventID JOIN Items ON Participants.ItemID = Items._id");
                    } else {
                        strbSql.append("Events");
                        imageTable = "Events";
                        imageType = eventType;
                    }
                    // Only the image association flagged IsDefault = 1 is joined. A record
                    // therefore yields at most one image row when it has a single default, and
                    // null image columns when it has none.
                    strbSql.append(" LEFT JOIN ImageAssociations ON ");
                    strbSql.append(imageTable);
                    strbSql.append("._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    // The ParentType value is appended through its toString form here, whereas the
                    // MapAnnotations join below uses getCode() explicitly.
                    strbSql.append(imageType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    // Locations and Instances are inner joins. An event whose LocationID has no
                    // matching location, or whose location has no instance, is dropped from the
                    // result.
                    strbSql.append(" JOIN Locations ON Events.LocationID = Locations._id JOIN Instances on Locations.InstanceID = Instances._id");
                    // Settings are checked at type index 0 for event details. UserData is joined
                    // if favorites, ratings or votes is enabled.
                    if (AppSettings.isEnabled(eventType, 0, SocialOption.FavoritesEnabled)
                            || AppSettings.isEnabled(eventType, 0, SocialOption.RatingsEnabled)
                            || AppSettings.isEnabled(eventType, 0, SocialOption.VotesEnabled)) {
                        strbSql.append(" LEFT JOIN UserData ON Events._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(eventType);
                        // Totals are nested inside the UserData check. If all three social options
                        // are off, UserDataTotals is never joined, even when a totals option is
                        // on.
                        if (AppSettings.isEnabled(eventType, 0, SocialOption.TotalFavoritesEnabled)
                                || AppSettings.isEnabled(eventType, 0, SocialOption.AvgRatingEnabled)
                                || AppSettings.isEnabled(eventType, 0, SocialOption.TotalVotesEnabled)) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON Events._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ");
                            strbSql.append(eventType);
                        }
                    }
                    // The Notes join adds note columns only when the UseNotes option is on for
                    // events. Otherwise those columns are absent from the join.
                    if (AppSettings.isEnabled(eventType, 0, ContentOption.UseNotes)) {
                        strbSql.append(" LEFT JOIN Notes ON Events._id = Notes.ParentID AND Notes.ParentType = ");
                        strbSql.append(eventType);
                    }
                    // Map annotations are matched on the event's location, not on the event, using
                    // the Location type code. Layers and maps then follow from the annotation.
                    strbSql.append(" LEFT JOIN MapAnnotations ON Locations._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ");
                    strbSql.append(ParentType.Location.getCode());
                    strbSql.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    builder.setTables(strbSql.toString());
                    // Segment 1 holds the event id and becomes the only fixed filter.
                    builder.appendWhere("Events._id=" + uri.getPathSegments().get(1));
                    break;
                }
                case Instances:
                    builder.setTables("Instances");
                    // Only active instances are listed.
                    builder.appendWhere("Active=1");
                    break;
                case Instance:
                    builder.setTables("Instances");
                    // Returns the single active instance whose _id is in segment 1. An inactive id
                    // yields an empty cursor.
                    builder.appendWhere("Active=1 AND _id=" + uri.getPathSegments().get(1));
                    break;
                case DataTypeList:
                case DataTypeListForParent:
                // The list path carries the instance id in segment 1, the data type code in
                // segment 3 and the type index in segment 5. The parent-scoped variants add the
                // parent type code in segment 7 and the parent row id in segment 9.
                // Integer.valueOf throws NumberFormatException if any of these segments is not
                // numeric.
                case DataTypeListEmbedded: {
                    int instanceId = Integer.valueOf(uri.getPathSegments().get(1));
                    ParentType dataType = ParentType.fromCode(Integer.valueOf(uri
                            .getPathSegments().get(3)));
                    int typeIndex = Integer.valueOf(uri.getPathSegments().get(5));
                    // This table name is used below as the join root, as the anchor of the
                    // UserData joins and as the prefix of the type index column.
                    String tableName = SqlFragments.tableName(dataType);
                    strbSql.append(tableName);
                    ParentType imageType;
                    String imageTable;
                    // Events switch their image source to Items only when UseItemInfo is on for
                    // this exact type index, not for index 0.
                    if (dataType == ParentType.Event
                            && AppSettings.isEnabled(dataType, typeIndex, EventOption.UseItemInfo)) {
                        imageType = ParentType.Item;
                        imageTable = SqlFragments.tableName(imageType);
                        strbSql.append(" JOIN Participants ON Events._id = Participants.EventID JOIN Items ON Participants.ItemID = Items._id");
                    } else {
                        imageTable = tableName;
                        imageType = dataType;
                    }
                    // Only the two parent-scoped variants read segments 7 and 9. A plain list
                    // never touches them.
                    if (uriType == UriType.DataTypeListForParent
                            || uriType == UriType.DataTypeListEmbedded) {
                        parentType = ParentType.fromCode(Integer.valueOf(uri
                                .getPathSegments().get(7)));
                        parentRowId = Integer.valueOf(uri.getPathSegments().get(9));
                    }
                    strbSql.append(" LEFT JOIN ImageAssociations ON ");
                    strbSql.append(imageTable);
                    strbSql.append("._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(imageType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    // The data type's standard join is added for plain lists and for every event
                    // list. For other types in the parent-scoped variants, it is assumed that
                    // parentClause supplies the joins those variants need.
                    if (uriType == UriType.DataTypeList
                            || dataType == ParentType.Event) {
                        strbSql.append(SqlFragments.joinClause(dataType));
                    }

                    // Social options are read for the actual type index. This differs from the
                    // detail cases, which always use index 0.
                    boolean favoritesEnabled = AppSettings.isEnabled(dataType,
                            typeIndex, SocialOption.FavoritesEnabled);
                    boolean ratingsEnabled = AppSettings.isEnabled(dataType,
                            typeIndex, SocialOption.RatingsEnabled);
                    boolean votesEnabled = AppSettings.isEnabled(dataType,
                            typeIndex, SocialOption.VotesEnabled);
                    if (favoritesEnabled || ratingsEnabled || votesEnabled) {
                        strbSql.append(" LEFT JOIN UserData ON ");
                        strbSql.append(tableName);
                        strbSql.append("._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(dataType);

                        boolean totalsFavoritesEnabled = AppSettings.isEnabled(dataType,
                                typeIndex, SocialOption.TotalFavoritesEnabled);
                        boolean totalsRatingsEnabled = AppSettings.isEnabled(dataType,
                                typeIndex, SocialOption.AvgRatingEnabled);
                        boolean totalsVotesEnabled = AppSettings.isEnabled(dataType,
                                typeIndex, SocialOption.TotalVotesEnabled);
                        // UserDataTotals is joined on ParentID, case aside the same column the
                        // other joins call ParentId. SQLite matches column names without regard to
                        // case, so both forms refer to the same column.
                        if (totalsFavoritesEnabled || totalsRatingsEnabled || totalsVotesEnabled) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON ");
                            strbSql.append(tableName);
                            strbSql.append("._id = UserDataTotals.ParentID AND UserDataTotals.ParentType = ");
                            strbSql.append(dataType);
                        }
                    }

                    // Embedded lists skip the settings-based content filter, so they show every
                    // child row of the parent regardless of the configured filters.
                    if (uriType != UriType.DataTypeListEmbedded) {
                        strbSql.append(SqlFragments.filterClause(
                                ContentFilter.forSettings(settings, dataType, typeIndex),
                                dataType, tableName, instanceId));
                    }
                    // Appends the join half of the parent restriction to the table expression.
                    if (uriType == UriType.DataTypeListForParent
                            || uriType == UriType.DataTypeListEmbedded) {
                        strbSql.append(SqlFragments.parentClause(dataType, parentType));
                    }
                    builder.setTables(strbSql.toString());
                    if (uriType == UriType.DataTypeListForParent
                            || uriType == UriType.DataTypeListEmbedded) {
                        // For parent-scoped lists the row filter is the parent clause for the
                        // given row id, and the instance restriction used for plain lists is not
                        // applied.
                        strbBuild.append(SqlFragments.parentClause(dataType, parentType, parentRowId));
                    } else {
                        // Rows with no joined instance, where Instances._id IS NULL, pass the
                        // filter. So do rows whose instance is active and equals the requested id.
                        strbBuild.append("(Instances._id IS NULL OR (Instances.Active=1 AND Instances._id = ");
                        strbBuild.append(instanceId);
                        strbBuild.append("))");
                    }

                    // A type index of 0 means all subtypes, and no index filter is added in that
                    // case.
                    if (typeIndex > 0) {
                        if (strbBuild.length() != 0) {
                            strbBuild.append(" AND ");
                        }
                        String typeIndexColumn = "DataTypeIndex";
                        // The List table stores its index in ListNumber. Every other table stores
                        // it in DataTypeIndex.
                        if (dataType == ParentType.List) {
                            typeIndexColumn = "ListNumber";
                        }
                        // For example, tableName "Events" with index 2 appends
                        // "(Events.DataTypeIndex = 2)".
                        strbBuild.append(String.format("(%1$s.%2$s = ", tableName, typeIndexColumn));
                        strbBuild.append(typeIndex);
                        strbBuild.append(")");
                    }

                    // Optionally leave out events that started more than the configured interval ago
                    if (dataType == ParentType.Event && settings.getInt("HidePastEvents", -1) == 1) {
                        // Only when the HidePastEvents setting is exactly 1, with -1 as the
                        // default when the setting is missing. The current time is taken in whole
                        // seconds since the epoch.
                        Date datNow = new Date();
                        long lngDateInSeconds = datNow.getTime() / 1000L;
                        // The default interval is 86400 seconds. At a current time of 1000000
                        // seconds the cutoff is 913600, and only events with StartDate greater
                        // than 913600 remain.
                        long interval = settings.getInt("HidePastEventsInterval", 86400);
                        // The AND is added only when a previous clause exists, so the filter never
                        // begins with a dangling AND.
                        if (strbBuild.length() > 0) strbBuild.append(" AND ");
                        strbBuild.append("Events.StartDate > ");
                        // The cutoff is cast to int before being written into the SQL text.
                        strbBuild.append(Integer.toString((int) (lngDateInSeconds - interval)));
                    }
                    // SQLiteQueryBuilder ANDs this fixed filter with any selection the caller
                    // passes.
                    builder.appendWhere(strbBuild.toString());
                    break;
                }
                // Detail view of one List row. It uses the same join pattern as the item,
                // sub-item, sponsor and vendor cases, with settings read at type index 0.
                case GenericListItem: {
                    ParentType listType = ParentType.List;
                    strbSql.append("Lists LEFT JOIN ImageAssociations ON Lists._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(listType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    if (AppSettings.isEnabled(listType, 0, SocialOption.FavoritesEnabled)
                            || AppSettings.isEnabled(listType, 0, SocialOption.RatingsEnabled)
                            || AppSettings.isEnabled(listType, 0, SocialOption.VotesEnabled)) {
                        strbSql.append(" LEFT JOIN UserData ON Lists._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(listType);
                        if (AppSettings.isEnabled(listType, 0, SocialOption.TotalFavoritesEnabled)
                                || AppSettings.isEnabled(listType, 0, SocialOption.AvgRatingEnabled)
                                || AppSettings.isEnabled(listType, 0, SocialOption.TotalVotesEnabled)) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON Lists._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ");
                            strbSql.append(listType);
                        }
                    }
                    if (AppSettings.isEnabled(listType, 0, ContentOption.UseNotes)) {
                        strbSql.append(" LEFT JOIN Notes ON Lists._id = Notes.ParentID AND Notes.ParentType = ");
                        strbSql.append(listType);
                    }
                    strbSql.append(" LEFT JOIN MapAnnotations ON Lists._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ");
                    strbSql.append(listType);
                    strbSql.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    builder.setTables(strbSql.toString());
                    // The list id comes from segment 3, not segment 1.
                    builder.appendWhere("Lists._id = " + uri.getPathSegments().get(3));
                    break;
                }
                // Detail of one item, with its id in segment 1. Unlike events, its map annotations
                // are matched on the item itself.
                case Item: {
                    ParentType itemType = ParentType.Item;
                    strbSql.append("Items LEFT JOIN ImageAssociations ON Items._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(itemType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    if (AppSettings.isEnabled(itemType, 0, SocialOption.FavoritesEnabled)
                            || AppSettings.isEnabled(itemType, 0, SocialOption.RatingsEnabled)
                            || AppSettings.isEnabled(itemType, 0, SocialOption.VotesEnabled)) {
                        strbSql.append(" LEFT JOIN UserData ON Items._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(itemType);
                        if (AppSettings.isEnabled(itemType, 0, SocialOption.TotalFavoritesEnabled)
                                || AppSettings.isEnabled(itemType, 0, SocialOption.AvgRatingEnabled)
                                || AppSettings.isEnabled(itemType, 0, SocialOption.TotalVotesEnabled)) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON Items._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ");
                            strbSql.append(itemType);
                        }
                    }
                    if (AppSettings.isEnabled(itemType, 0, ContentOption.UseNotes)) {
                        strbSql.append(" LEFT JOIN Notes ON Items._id = Notes.ParentID AND Notes.ParentType = ");
                        strbSql.append(itemType);
                    }
                    strbSql.append(" LEFT JOIN MapAnnotations ON Items._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ");
                    strbSql.append(itemType);
                    strbSql.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    builder.setTables(strbSql.toString());
                    builder.appendWhere("Items._id = " + uri.getPathSegments().get(1));
                    break;
                }
                // Segment 1 holds the instance and segment 3 the parent entry id. Entries with
                // InstanceID 0 are included for every instance.
                case EventInfo: {
                    builder.setTables("EventInfo");
                    strbBuild.append("(EventInfo.InstanceID=0 OR EventInfo.InstanceID=");
                    strbBuild.append(uri.getPathSegments().get(1));
                    strbBuild.append(") AND ");
                    strbBuild.append("EventInfo.ParentEventInfoID");
                    // A parent ID below 1 selects the top-level entries
                    String eventId = uri.getPathSegments().get(3);
                    // For example, "0" or "-5" produce "ParentEventInfoID<1". The value "7"
                    // produces "ParentEventInfoID=7". A non-numeric segment throws
                    // NumberFormatException.
                    if (Integer.valueOf(eventId) < 1) {
                        strbBuild.append("<1");
                    } else {
                        strbBuild.append("=" + eventId);
                    }
                    builder.appendWhere(strbBuild.toString());
                    break;
                }
                case Locations:
                    // Only locations whose instance is active are kept, either for the requested
                    // instance or for instance 0.
                    builder.setTables("Locations JOIN Instances ON Locations.InstanceID = Instances._id");
                    strbBuild.append("Instances.Active = 1 AND (Instances._id = 0 OR Instances._id = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    strbBuild.append(")");
                    builder.appendWhere(strbBuild.toString());
                    break;
                case TiledMap:
                    builder.setTables("Maps");
                    strbBuild.append("FileName = ");
                    // The file name is quoted and escaped. For example, O'Hare becomes 'O''Hare',
                    // so the value is compared as a string literal.
                    strbBuild.append(DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1)));
                    builder.appendWhere(strbBuild.toString());
                    break;
                case TiledMapLayers:
                    builder.setTables("MapLayers");
                    strbBuild.append("MapID = ");
                    // The map id in segment 1 selects all layers of that map.
                    strbBuild.append(uri.getPathSegments().get(1));
                    builder.appendWhere(strbBuild.toString());
                    break;
                case TiledMapAnnotations:
                    builder.setTables("MapAnnotations");
                    strbBuild.append("LayerID = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    builder.appendWhere(strbBuild.toString());
                    break;
                case TiledMapFlags:
                    builder.setTables("MapPins");
                    strbBuild.append("MapID = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    builder.appendWhere(strbBuild.toString());
                    break;
                // Segment 1 is the parent type and segment 3 the parent id. parseInt rejects a
                // non-numeric type with NumberFormatException before any SQL is run.
                case Note:
                    builder.setTables("Notes");
                    strbBuild.append("ParentType = ");
                    strbBuild.append(Integer.parseInt(uri.getPathSegments().get(1)));    // parentType
                    strbBuild.append(" AND ParentID = ");
                    strbBuild.append(uri.getPathSegments().get(3));    // parentID
                    builder.appendWhere(strbBuild.toString());
                    break;
                case ScavengerItem:
                    // Every scavenger item, left-joined to its completion rows. No row filter is
                    // added, so the caller's selection decides which rows are returned.
                    builder.setTables("ScavengerItems LEFT JOIN ScavCompletes ON ScavengerItems._id = ScavCompletes.ParentID");
                    break;
                case ScavengerList:
                    builder.setTables("ScavengerItems LEFT JOIN ScavCompletes ON ScavengerItems._id = ScavCompletes.ParentID");
                    break;
                // Detail of one sub-item, with its id in segment 1 and the same optional joins as
                // Item.
                case SubItem: {
                    ParentType subItemType = ParentType.SubItem;
                    strbSql.append("SubItems LEFT JOIN ImageAssociations ON SubItems._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(subItemType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    if (AppSettings.isEnabled(subItemType, 0, SocialOption.FavoritesEnabled)
                            || AppSettings.isEnabled(subItemType, 0, SocialOption.RatingsEnabled)
                            || AppSettings.isEnabled(subItemType, 0, SocialOption.VotesEnabled)) {
                        strbSql.append(" LEFT JOIN UserData ON SubItems._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(subItemType);
                        if (AppSettings.isEnabled(subItemType, 0, SocialOption.TotalFavoritesEnabled)
                                || AppSettings.isEnabled(subItemType, 0, SocialOption.AvgRatingEnabled)
                                || AppSettings.isEnabled(subItemType, 0, SocialOption.TotalVotesEnabled)) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON SubItems._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ");
                            strbSql.append(subItemType);
                        }
                    }
                    if (AppSettings.isEnabled(subItemType, 0, ContentOption.UseNotes)) {
                        strbSql.append(" LEFT JOIN Notes ON SubItems._id = Notes.ParentID AND Notes.ParentType = ");
                        strbSql.append(subItemType);
                    }
                    strbSql.append(" LEFT JOIN MapAnnotations ON SubItems._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ");
                    strbSql.append(subItemType);
                    strbSql.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    builder.setTables(strbSql.toString());
                    builder.appendWhere("SubItems._id = " + uri.getPathSegments().get(1));
                    break;
                }
                // Here the type index is in segment 4 and the interval id in segment 6. The parent
                // variant also reads segments 7 and 9, as the list case does.
                case TimespanForParent:
                case Timespan: {
                    String instanceId = uri.getPathSegments().get(1);
                    int typeIndex = Integer.valueOf(uri.getPathSegments().get(4));
                    String intervalId = uri.getPathSegments().get(6);
                    if (uriType == UriType.TimespanForParent) {
                        parentType = ParentType.fromCode(Integer.valueOf(uri.getPathSegments().get(7)));
                        parentRowId = Integer.valueOf(uri.getPathSegments().get(9));
                    }
                    // An event belongs to an interval when its start falls in the half-open range
                    // from StartDate up to but not including EndDate. An event starting exactly at
                    // EndDate belongs to the next interval. The join is a LEFT JOIN, so an
                    // interval with no events still yields one row with null event columns.
                    strbSql.append("TimeIntervals LEFT JOIN Events ON Events.StartDate >= TimeIntervals.StartDate AND Events.StartDate < TimeIntervals.EndDate");
                    // UseItemInfo is checked at this timespan's type index. When it is on, the
                    // inner joins drop events that have no participant.
                    if (AppSettings.isEnabled(ParentType.Event, typeIndex, EventOption.UseItemInfo)) {
                        strbSql.append(" JOIN Participants ON Events._id = Participants.EventID JOIN Items ON Participants.ItemID = Items._id");
                    }
                    strbSql.append(SqlFragments.joinClause(ParentType.Event));
                    // UserData is always joined here, with no check of the social settings.
                    strbSql.append(" LEFT JOIN UserData ON Events._id = UserData.ParentId AND UserData.ParentType = ");
                    strbSql.append(ParentType.Event.getCode());
                    if (uriType == UriType.TimespanForParent) {
                        // Appends the join half of the parent restriction, with Event as the child
                        // type.
                        strbSql.append(SqlFragments.parentClause(ParentType.Event, parentType));
                    }
                    builder.setTables(strbSql.toString());
                    strbBuild.append("(Instances._id IS NULL OR (Instances.Active=1 AND Instances._id = ");
                    strbBuild.append(instanceId);
                    strbBuild.append("))");
                    // An index of 0 keeps events of every subtype.
                    if (typeIndex > 0) {
                        strbBuild.append(" AND Events.DataTypeIndex = ");
                        strbBuild.append(typeIndex);
                    }
                    strbBuild.append(" AND TimeIntervals._id = ");
                    strbBuild.append(intervalId);
                    // Unlike the list case, the parent filter is added on top of the instance
                    // filter, so both must hold.
                    if (uriType == UriType.TimespanForParent) {
                        strbBuild.append(" AND ").append(SqlFragments.parentClause(ParentType.Event, parentType, parentRowId));
                    }
                    builder.appendWhere(strbBuild.toString());
                    break;
                }
                case PushMessageTopics:
                    builder.setTables("PushMessageTopics");
                    break;
                // FeedTypes are filtered by the Type value in segment 1.
                case FeedType:
                    builder.setTables("FeedTypes");
                    strbBuild.append("Type = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    builder.appendWhere(strbBuild.toString());
                    break;
                case Feeds:
                    // The feed type value is taken from segment 3 and matched against the joined
                    // FeedTypes.Type.
                    builder.setTables("Feeds JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    strbBuild.append("FeedTypes.Type = ");
                    strbBuild.append(uri.getPathSegments().get(3));
                    builder.appendWhere(strbBuild.toString());
                    break;
                // Both types use the same three-table join. Only Story narrows the result to the
                // StoryCache id in segment 1, while Stories returns every cached story.
                case Story:
                case Stories:
                    builder.setTables("StoryCache JOIN Feeds ON StoryCache.FeedID = Feeds._id JOIN FeedTypes ON Feeds.FeedTypeID = FeedTypes._id");
                    if (uriType == UriType.Story) {
                        strbBuild.append("StoryCache._id=");
                        strbBuild.append(uri.getPathSegments().get(1));
                        builder.appendWhere(strbBuild.toString());
                    }
                    break;
                // Always restricted to the single feed id written here, whatever the URI contains.
                case Ticker:
                    builder.setTables("StoryCache");
                    strbBuild.append("StoryCache.FeedID = ");
                    strbBuild.append(25261);
                    builder.appendWhere(strbBuild.toString());
                    break;
                // Detail of one sponsor, with its id in segment 1. The optional joins are
                // controlled by the Sponsor settings at index 0.
                case Sponsor: {
                    ParentType sponsorType = ParentType.Sponsor;
                    strbSql.append("Sponsors LEFT JOIN ImageAssociations ON Sponsors._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(sponsorType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    if (AppSettings.isEnabled(sponsorType, 0, SocialOption.FavoritesEnabled)
                            || AppSettings.isEnabled(sponsorType, 0, SocialOption.RatingsEnabled)
                            || AppSettings.isEnabled(sponsorType, 0, SocialOption.VotesEnabled)) {
                        strbSql.append(" LEFT JOIN UserData ON Sponsors._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(sponsorType);
                        if (AppSettings.isEnabled(sponsorType, 0, SocialOption.TotalFavoritesEnabled)
                                || AppSettings.isEnabled(sponsorType, 0, SocialOption.AvgRatingEnabled)
                                || AppSettings.isEnabled(sponsorType, 0, SocialOption.TotalVotesEnabled)) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON Sponsors._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ");
                            strbSql.append(sponsorType);
                        }
                    }
                    if (AppSettings.isEnabled(sponsorType, 0, ContentOption.UseNotes)) {
                        strbSql.append(" LEFT JOIN Notes ON Sponsors._id = Notes.ParentID AND Notes.ParentType = ");
                        strbSql.append(sponsorType);
                    }
                    strbSql.append(" LEFT JOIN MapAnnotations ON Sponsors._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ");
                    strbSql.append(sponsorType);
                    strbSql.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    builder.setTables(strbSql.toString());
                    builder.appendWhere("Sponsors._id = " + uri.getPathSegments().get(1));
                    break;
                }
                // Detail of one vendor, with its id in segment 1 and the same optional joins.
                case Vendor: {
                    ParentType vendorType = ParentType.Vendor;
                    strbSql.append("Vendors LEFT JOIN ImageAssociations ON Vendors._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(vendorType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    if (AppSettings.isEnabled(vendorType, 0, SocialOption.FavoritesEnabled)
                            || AppSettings.isEnabled(vendorType, 0, SocialOption.RatingsEnabled)
                            || AppSettings.isEnabled(vendorType, 0, SocialOption.VotesEnabled)) {
                        strbSql.append(" LEFT JOIN UserData ON Vendors._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(vendorType);
                        if (AppSettings.isEnabled(vendorType, 0, SocialOption.TotalFavoritesEnabled)
                                || AppSettings.isEnabled(vendorType, 0, SocialOption.AvgRatingEnabled)
                                || AppSettings.isEnabled(vendorType, 0, SocialOption.TotalVotesEnabled)) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON Vendors._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ");
                            strbSql.append(vendorType);
                        }
                    }
                    if (AppSettings.isEnabled(vendorType, 0, ContentOption.UseNotes)) {
                        strbSql.append(" LEFT JOIN Notes ON Vendors._id = Notes.ParentID AND Notes.ParentType = ");
                        strbSql.append(vendorType);
                    }
                    strbSql.append(" LEFT JOIN MapAnnotations ON Vendors._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ");
                    strbSql.append(vendorType);
                    strbSql.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    builder.setTables(strbSql.toString());
                    builder.appendWhere("Vendors._id = " + uri.getPathSegments().get(1));
                    break;
                }
                // Detail of one vendor item, with its id in segment 1. The settings are read at
                // index 0.
                case VendorItem: {
                    ParentType vendorItemType = ParentType.VendorItem;
                    strbSql.append("VendorItems LEFT JOIN ImageAssociations ON VendorItems._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(vendorItemType);
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    if (AppSettings.isEnabled(vendorItemType, 0, SocialOption.FavoritesEnabled)
                            || AppSettings.isEnabled(vendorItemType, 0, SocialOption.RatingsEnabled)
                            || AppSettings.isEnabled(vendorItemType, 0, SocialOption.VotesEnabled)) {
                        strbSql.append(" LEFT JOIN UserData ON VendorItems._id = UserData.ParentId AND UserData.ParentType = ");
                        strbSql.append(vendorItemType);
                        if (AppSettings.isEnabled(vendorItemType, 0, SocialOption.TotalFavoritesEnabled)
                                || AppSettings.isEnabled(vendorItemType, 0, SocialOption.AvgRatingEnabled)
                                || AppSettings.isEnabled(vendorItemType, 0, SocialOption.TotalVotesEnabled)) {
                            strbSql.append(" LEFT JOIN UserDataTotals ON VendorItems._id = UserDataTotals.ParentId AND UserDataTotals.ParentType = ");
                            strbSql.append(vendorItemType);
                        }
                    }
                    if (AppSettings.isEnabled(vendorItemType, 0, ContentOption.UseNotes)) {
                        strbSql.append(" LEFT JOIN Notes ON VendorItems._id = Notes.ParentID AND Notes.ParentType = ");
                        strbSql.append(vendorItemType);
                    }
                    strbSql.append(" LEFT JOIN MapAnnotations ON VendorItems._id = MapAnnotations.ParentId AND MapAnnotations.ParentType = ");
                    strbSql.append(vendorItemType);
                    strbSql.append(" LEFT JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id LEFT JOIN Maps ON MapLayers.MapID = Maps._id");

                    builder.setTables(strbSql.toString());
                    builder.appendWhere("VendorItems._id = " + uri.getPathSegments().get(1));
                    break;
                }
                case Feedinator:
                    builder.setTables("FeedinatorFeeds");
                    builder.appendWhere(strbBuild.toString());
                    break;
                case Settings:
                    builder.setTables("Settings");
                    break;
                // All three menu types share the active-and-instance filter, with the instance in
                // segment 1. They differ only in how ParentMenuItemID is restricted.
                case MenuItems:
                case MenuItemsSubMenu:
                case MenuItemsSliding:
                    builder.setTables("MenuItems");
                    strbBuild.append("Active = 1 AND (InstanceID = 0 OR InstanceID = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    strbBuild.append(")");
                    if (uriType == UriType.MenuItemsSubMenu) {
                        strbBuild.append(" AND ParentMenuItemID = ");
                        // Children of the menu item whose id is in segment 3.
                        strbBuild.append(uri.getPathSegments().get(3));
                    } else if (uriType == UriType.MenuItems) {
                        // Top-level items have a ParentMenuItemID stored as either 0 or an empty
                        // string, so both are accepted.
                        strbBuild.append(" AND (ParentMenuItemID = 0 OR ParentMenuItemID = '')");
                    } else if (uriType == UriType.MenuItemsSliding) {
                        // Rows with Type 12 that do have a parent, meaning a nonzero and nonempty
                        // ParentMenuItemID, are excluded. Everything else is kept, at any depth.
                        strbBuild.append(" AND NOT (Type == 12 AND (ParentMenuItemID <> 0 AND ParentMenuItemID <> ''))");
                    }
                    builder.appendWhere(strbBuild.toString());
                    break;
                // Featured rows, with their default image joined under the FeaturedContent code.
                // The rows are for the instance in segment 1 or for instance 0.
                case Featured:
                    strbSql.append("Featured LEFT JOIN ImageAssociations ON Featured._id = ImageAssociations.ParentId AND ImageAssociations.ParentType = ");
                    strbSql.append(ParentType.FeaturedContent.getCode());
                    strbSql.append(" AND ImageAssociations.IsDefault = 1 LEFT JOIN Images ON ImageAssociations.ImageId = Images._id");
                    builder.setTables(strbSql.toString());
                    builder.appendWhere("(Featured.InstanceID = " + uri.getPathSegments().get(1)
                            + " OR Featured.InstanceID = 0)");
                    break;
                // The ParentID is read from segment 2 and the ParentType from segment 4. delete
                // and update read the same positions for this type.
                case UserData:
                    builder.setTables("UserData");
                    strbBuild.append("ParentID = ");
                    strbBuild.append(uri.getPathSegments().get(2));
                    strbBuild.append(" AND ParentType = ");
                    strbBuild.append(uri.getPathSegments().get(4));
                    builder.appendWhere(strbBuild.toString());
                    break;
                // Finds annotations whose name contains the term in segment 3, limited to the map
                // id in segment 1. Layers and maps are inner joined, so annotations without a
                // layer are never found.
                case TiledMapSearch: {
                    builder.setTables("MapAnnotations"
                            + " JOIN MapLayers ON MapAnnotations.LayerID = MapLayers._id"
                            + " JOIN Maps ON MapLayers.MapID = Maps._id");
                    // Leading and trailing spaces are removed, so " gate " searches for "gate".
                    String term = uri.getPathSegments().get(3).trim();
                    term = DatabaseUtils.sqlEscapeString(term);
                    // sqlEscapeString returns the string with quotes around it,
                    // which the LIKE pattern below supplies itself
                    term = term.substring(1, term.length() - 1);
                    // With the term O'Hare, the escaped form 'O''Hare' loses its outer quotes and
                    // the clause becomes LIKE '%O''Hare%'. Percent signs or underscores typed in
                    // the term still act as LIKE wildcards.
                    strbBuild.append("Maps._id = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    strbBuild.append(" AND MapAnnotations.Name LIKE '%");
                    strbBuild.append(term);
                    strbBuild.append("%'");
                    builder.appendWhere(strbBuild.toString());
                    break;
                }
                // All intervals of the instance in segment 1.
                case TimeIntervals:
                    builder.setTables("TimeIntervals");
                    strbBuild.append("TimeIntervals.InstanceId = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    builder.appendWhere(strbBuild.toString());
                    break;
                // Weather rows are filtered only by the instance in segment 1.
                case Weather:
                    builder.setTables("WeatherItems");
                    strbBuild.append("WeatherItems.InstanceID = ");
                    strbBuild.append(uri.getPathSegments().get(1));
                    builder.appendWhere(strbBuild.toString());
                    break;
                // Segment 1 is the parent id and segment 3 the parent type code. For event parents
                // with UseItemInfo on at index 0, the links of the event's participating items are
                // returned instead of links stored on the event itself.
                case Links: {
                    int parentId = Integer.valueOf(uri.getPathSegments().get(1));
                    ParentType linkParentType = ParentType.fromCode(Integer.valueOf(uri.getPathSegments().get(3)));
                    boolean isEvent = linkParentType == ParentType.Event;
                    boolean useItemInfo = AppSettings.isEnabled(ParentType.Event, 0, EventOption.UseItemInfo);
                    strbSql.append("Links");
                    // The inner joins pass through Participants, so an item appears once for each
                    // event it takes part in. Only the event id in the where clause below narrows
                    // the rows to one event.
                    if (isEvent && useItemInfo) {
                        strbSql.append(" JOIN Items ON Links.ParentID = Items._id");
                        strbSql.append(" JOIN Participants ON Items._id = Participants.ItemID");
                        strbSql.append(" JOIN Events ON Participants.EventID = Events._id");
                        // The link rows matched are those stored against items, so the ParentType
                        // filter must use the Item type.
                        linkParentType = ParentType.Item;
                    }
                    builder.setTables(strbSql.toString());
                    if (isEvent && useItemInfo) {
                        // The id from the URI is an event id, so it is matched against the joined
                        // Events table instead of Links.ParentID.
                        strbBuild.append("Events._id = ");
                    } else {
                        strbBuild.append("ParentID = ");
                    }

                    strbBuild.append(parentId);
                    strbBuild.append(" AND ParentType = ");
                    strbBuild.append(linkParentType);
                    builder.appendWhere(strbBuild.toString());
                    break;
                }
                // Any URI type without a query case, including NO_MATCH and write-only types such
                // as UserDataTotals, throws IllegalArgumentException.
                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // Grouping and having are not used. The caller's where and selectionArgs are ANDed
            // with the appended filter, and the placeholders in the caller's selection are bound
            // from selectionArgs.
            cursor = builder.query(db, projection, where, selectionArgs, null, null, sortOrder);
        }
        if (cursor != null) {
            // Registers the URI so that the notifyChange calls made by insert, delete and update
            // for the same URI let observers of this cursor reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Builds MIME types as a dir or item prefix, then a shared vendor prefix, then a short entity
     * name. URI types not listed here throw IllegalArgumentException, including
     * DataTypeListEmbedded, the timespan types and the map types.
     */
    @Override
    public String getType(Uri uri) {
        String ad = "ad";
        String event = "event";
        String feed = "feed";
        String instance = "instance";
        String item = "item";
        String list = "list";
        String location = "location";
        String menuItem = "menuitem";
        String pushTopic = "pushtopic";
        String scav = "scavenger";
        String sponsor = "sponsor";
        String story = "story";
        String subItem = "subitem";
        String vendor = "vendor";
        String vendorItem = "vendoritem";

        // The shared vendor-specific part that comes before every entity name.
        String seed = "vnd.seedlabs.";
        // The dir prefix marks a result of many rows, and the item prefix marks a single row.
        String dir = "vnd.android.cursor.dir/";
        String cur = "vnd.android.cursor.item/";

        UriType uriType = UriType.fromMatch(uriMatcher.match(uri));
        switch (uriType) {

            case Ads:
                return dir + seed + ad;

            case DataTypeList:
            case DataTypeListForParent:
                // The entity name depends on the data type code in segment 3, which is the same
                // position that query reads.
                ParentType dataType = ParentType.fromCode(Integer.valueOf(uri.getPathSegments().get(3)));
                switch (dataType) {
                    case Vendor:
                        return dir + seed + vendor;
                    case VendorItem:
                        return dir + seed + vendorItem;
                    case Sponsor:
                        return dir + seed + sponsor;
                    case Item:
                        return dir + seed + item;
                    case Event:
                        return dir + seed + event;
                    case SubItem:
                        return dir + seed + subItem;
                    case List:
                        return dir + seed + list;
                    // Data types without their own entry, for example a location list, report the
                    // ad list type.
                    default:
                        return dir + seed + ad;
                }

            case Event:
                return cur + seed + event;

            case Feeds:
                return dir + seed + feed;
            case Instances:
                return dir + seed + instance;
            case Item:
                return cur + seed + item;
            case Locations:
                return dir + seed + location;
            case PushMessageTopics:
                return dir + seed + pushTopic;
            case ScavengerList:
                // ScavengerList reports an item-type result, even though query returns every
                // scavenger row for it.
                return cur + seed + scav;
            case Sponsor:
                return cur + seed + sponsor;
            case Story:
                return cur + seed + story;
            case Stories:
                return dir + seed + story;
            case SubItem:
                return cur + seed + subItem;
            case Vendor:
                return cur + seed + vendor;
            case VendorItem:
                return cur + seed + vendorItem;
            case MenuItems:
            case MenuItemsSubMenu:
            case MenuItemsSliding:
                return dir + seed + menuItem;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts one row into the table mapped from the URI type and returns the URI of the new row.
     * Only the eight types listed below are accepted, and any other type throws
     * IllegalArgumentException.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // values must not be null, because toString is called on it here before any other check.
        Logger.d(logTag, "insert(uri=" + uri + ", values=" + values.toString() + ")");

        String tableName;
        long rowId;
        SQLiteDatabase db;
        UriType uriType = UriType.fromMatch(uriMatcher.match(uri));
        String databaseName = AppSettings.getDatabaseName(getContext());
        // The same name check as in query. This method is synchronized, so the check and swap run
        // under the lock that query's block uses.
        if (!this.databaseHelper.getDatabaseName().equalsIgnoreCase(String.format("%1$s.sqlite", databaseName))) {
            this.databaseHelper.close();
            this.databaseHelper = new DatabaseHelper(getContext(), databaseName);
        }
        // Every insert goes through this writable handle. No explicit transaction is opened here
        // unless the call comes from applyBatch.
        db = this.databaseHelper.getWritableDatabase();

        // Each case writes the values unchanged into one table and records the row id that SQLite
        // returns.
        switch (uriType) {
            case Note:
                tableName = "Notes";
                rowId = db.insert(tableName, null, values);
                break;
            case ScavengerList:
                tableName = "StoryCache";
                rowId = db.insert(tableName, null, values);
                break;
            case ScavengerItem:
                tableName = "ScavCompletes";
                rowId = db.insert(tableName, null, values);
                break;
            case Story:
                tableName = "StoryCache";
                rowId = db.insert(tableName, null, values);
                break;
            case TiledMapFlags:
                tableName = "MapPins";
                rowId = db.insert(tableName, null, values);
                break;
            case UserDataTotals:
                tableName = "UserDataTotals";
                rowId = db.insert(tableName, null, values);
                break;
            case UserData:
                tableName = "UserData";
                rowId = db.insert(tableName, null, values);
                break;
            case Weather:
                tableName = "WeatherItems";
                rowId = db.insert(tableName, null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Return content URI for newly added row
        if (rowId > 0) {
            // SQLiteDatabase.insert returns -1 on failure. For a row id of 42 the result is the
            // request URI followed by "/42", and observers of that new URI are notified.
            Uri newUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }
        // Any non-positive row id turns into an exception, so callers never receive a null URI.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletes rows from the table mapped from the URI type, using the caller's where and
     * whereArgs. For UserData, the parent taken from the path is also required.
     */
    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {
        Logger.d(logTag, "delete(uri=" + uri + ")");
        SQLiteDatabase db;
        int count;
        UriType uriType = UriType.fromMatch(uriMatcher.match(uri));
        String databaseName = AppSettings.getDatabaseName(getContext());
        if (!this.databaseHelper.getDatabaseName().equalsIgnoreCase(String.format("%1$s.sqlite", databaseName))) {
            this.databaseHelper.close();
            this.databaseHelper = new DatabaseHelper(getContext(), databaseName);
        }
        db = this.databaseHelper.getWritableDatabase();

        StringBuilder strbSelect = new StringBuilder();
        switch (uriType) {
            case UserData:
                // The caller's where is wrapped and ANDed with the parent filter. For example,
                // "IsFavorite = 1" on segments 10 and 3 becomes "(IsFavorite = 1) AND (ParentID =
                // 10 AND ParentType = 3)".
                if (!TextUtils.isEmpty(where)) {
                    strbSelect.append("(");
                    strbSelect.append(where);
                    strbSelect.append(") AND ");
                }

                // The parent restriction is always present, so a UserData delete never clears rows
                // of other parents.
                strbSelect.append("(");
                strbSelect.append("ParentID = ");
                strbSelect.append(uri.getPathSegments().get(2));
                strbSelect.append(" AND ParentType = ");
                strbSelect.append(uri.getPathSegments().get(4));
                strbSelect.append(")");

                count = db.delete("UserData", strbSelect.toString(), whereArgs);
                break;
            case ScavengerList:
                // For these types, a null where deletes every row in the table, as
                // SQLiteDatabase.delete does.
                count = db.delete("StoryCache", where, whereArgs);
                break;
            case Note:
                count = db.delete("Notes", where, whereArgs);
                break;
            case Weather:
                count = db.delete("WeatherItems", where, whereArgs);
                break;
            case UserDataTotals:
                count = db.delete("UserDataTotals", where, whereArgs);
                break;
            case Story:
                count = db.delete("StoryCache", where, whereArgs);
                break;
            case TiledMapFlags:
                count = db.delete("MapPins", where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Updates rows for the few writable URI types and returns the number of rows changed. For the
     * Sql type, it instead runs one arbitrary statement.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        Logger.d(logTag, "update(uri=" + uri + ", values=" + values.toString() + ")");
        int updCount;
        SQLiteDatabase db;
        UriType uriType = UriType.fromMatch(uriMatcher.match(uri));
        String databaseName = AppSettings.getDatabaseName(getContext());
        if (!this.databaseHelper.getDatabaseName().equalsIgnoreCase(String.format("%1$s.sqlite", databaseName))) {
            this.databaseHelper.close();
            this.databaseHelper = new DatabaseHelper(getContext(), databaseName);
        }
        db = this.databaseHelper.getWritableDatabase();

        StringBuilder strbSelect = new StringBuilder();
        // Only the Sql branch turns notification off, whether the statement succeeds or fails.
        boolean notifyChanged = true;
        switch (uriType) {
            case Note:
                updCount = db.update("Notes", values, where, whereArgs);
                break;
            case Asset:
                strbSelect.append("_id = ");
                strbSelect.append(uri.getPathSegments().get(1));
                // The row id from segment 1 is always required. For example, id 5 with where
                // "Downloaded = 0" becomes "_id = 5 AND (Downloaded = 0)".
                strbSelect.append(!StringUtils.isEmpty(where) ? " AND (" + where + ")" : "");

                updCount = db.update("Assets", values, strbSelect.toString(), whereArgs);
                break;
            case UserData:
                if (!TextUtils.isEmpty(where)) {
                    strbSelect.append("(");
                    strbSelect.append(where);
                    strbSelect.append(") AND ");
                }

                strbSelect.append("(");
                strbSelect.append("ParentID = ");
                strbSelect.append(uri.getPathSegments().get(2));
                strbSelect.append(" AND ParentType = ");
                strbSelect.append(uri.getPathSegments().get(4));
                strbSelect.append(")");

                // Uses the same combined filter shape as the UserData delete.
                updCount = db.update("UserData", values, strbSelect.toString(), whereArgs);
                break;
            case Sql:
                try {
                    // Runs the statement held under the "sql" key. The reported count is 1 on
                    // success and 0 after a logged failure, and never the number of rows the
                    // statement affected.
                    db.execSQL(values.getAsString("sql"));
                    notifyChanged = false;
                    updCount = 1;
                } catch (Exception ex) {
                    Log.w("Database", ex);
                    notifyChanged = false;
                    updCount = 0;
                }
                break;
            case TiledMapLayers:
                strbSelect.append("_id = ");
                strbSelect.append(uri.getPathSegments().get(1));
                // Restricts the update to the layer whose id is in segment 1, using the same
                // pattern as Asset.
                strbSelect.append(!StringUtils.isEmpty(where) ? " AND (" + where + ")" : "");
                updCount = db.update("MapLayers", values, strbSelect.toString(), whereArgs);
                break;
            case UserDataTotals:
                // The update is unrestricted apart from the caller's where, so a null where
                // updates every totals row.
                updCount = db.update("UserDataTotals",
                        values,
                        where,
                        whereArgs);
                break;
            case TiledMapFlags:
                updCount = db.update("MapPins", values, where, whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Sends a change notice for the request URI whenever the operation was not a raw Sql
        // statement, even if no rows changed.
        if (notifyChanged) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return updCount;
    }

    /**
     * Runs all operations in one transaction and returns one result per operation, in order. Each
     * operation calls back into this provider's own insert, update or delete, which is possible
     * because the Java monitor that this synchronized method holds can be re-entered by the same
     * thread.
     */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db;
        ContentProviderResult[] results;
        String databaseName = AppSettings.getDatabaseName(getContext());

        // The helper is checked and, if needed, swapped before the transaction starts, so the
        // transaction is opened on the current database.
        if (!this.databaseHelper.getDatabaseName()
                .equalsIgnoreCase(String.format("%1$s.sqlite", databaseName))) {
            this.databaseHelper.close();
            this.databaseHelper = new DatabaseHelper(getContext(), databaseName);
        }
        db = databaseHelper.getWritableDatabase();
        // If any operation throws, setTransactionSuccessful is skipped and ending the transaction
        // rolls back the work done on this database.
        db.beginTransaction();
        try {
            int size = operations.size();
            results = new ContentProviderResult[size];
            for (int i = 0; i < size; i++) {
                // Passing the array filled so far lets an operation use a back-reference to an
                // earlier result. For example, it can take the row id from the URI returned by
                // operation 0.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Marks the work for commit only after every operation has succeeded. The commit
            // happens at endTransaction.
            db.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, committing it or rolling it back. Any
            // OperationApplicationException or runtime exception then propagates to the caller.
            db.endTransaction();
        }
        // One result per operation, in the same order as the list. An empty list returns an empty
        // array after an empty transaction.
        return results;
    }
}
