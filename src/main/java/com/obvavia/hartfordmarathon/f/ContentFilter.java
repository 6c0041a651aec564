/*
 * Turns a list's settings into the row filter it applies.
 */
package com.obvavia.hartfordmarathon.f;

import com.obvavia.hartfordmarathon.k.AppSettings;

/** Which rows of a content list are shown. */
public enum ContentFilter {
    None,
    /** Only the rows that the user marked as favourite. */
    FavoritesOnly;

    /** The filter that the settings give the list of that type and type index. */
    public static ContentFilter forSettings(AppSettings settings, ParentType type, int typeIndex) {
        // Reads the key <type>_<typeIndex>_FavoritesOnly, e.g. Sponsor_0_FavoritesOnly. Only the
        // value 1 gives FavoritesOnly; a missing, other or unparsable value gives None.
        return settings.getInt(AppSettings.key(type, typeIndex, FavoritesOnly), 0) == 1
                ? FavoritesOnly : None;
    }
}
