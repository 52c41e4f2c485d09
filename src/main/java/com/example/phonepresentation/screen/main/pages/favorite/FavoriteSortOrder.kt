/*
 * The two directions the favourites list can be sorted in.
 */
package com.example.phonepresentation.screen.main.pages.favorite

enum class FavoriteSortOrder {
    NEWEST_FIRST, OLDEST_FIRST
}
