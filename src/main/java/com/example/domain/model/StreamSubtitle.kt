package com.example.domain.model

/** A subtitle track of a stream. */
data class StreamSubtitle(
    val label: String,
    val lang: String,
    val url: String,
)
