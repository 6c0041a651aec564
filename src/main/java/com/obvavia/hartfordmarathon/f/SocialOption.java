/*
 * Each constant ends a settings key such as Item_0_FavoritesEnabled, which the value 1 turns on.
 */
package com.obvavia.hartfordmarathon.f;

/** The social features that a content type may enable in its settings. */
public enum SocialOption {
    FavoritesEnabled, RatingsEnabled, VotesEnabled,
    TotalFavoritesEnabled, AvgRatingEnabled, TotalVotesEnabled
}
