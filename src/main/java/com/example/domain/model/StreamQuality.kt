package com.example.domain.model

/** One quality of a stream: its name (e.g. "1080p") and its address. */
data class StreamQuality(
    val name: String,
    val url: String,
)
