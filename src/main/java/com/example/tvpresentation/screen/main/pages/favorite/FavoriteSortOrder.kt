/*
 * Names the two orders a favorites list can take: newest first, oldest first.
 */
package com.example.tvpresentation.screen.main.pages.favorite

enum class FavoriteSortOrder {
    NEWEST_FIRST,
    OLDEST_FIRST
}
