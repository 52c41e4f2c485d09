package com.example.phonepresentation.obsidian.components

/**
 * What the filter sheet applies. An empty category or genre means any; ratings are KP 0..10, years
 * whole numbers held as floats (the sliders' values).
 */
data class FilterState(
    val selectedCategory: String,
    val selectedGenre: String,
    val ratingFrom: Float,
    val ratingTo: Float,
    val selectedCountries: Set<String>,
    val yearFrom: Float,
    val yearTo: Float,
)
