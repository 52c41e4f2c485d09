package com.example.domain.model

/** A stretch of the stream, in seconds, that the player may skip (e.g. an opening). */
data class SkipRange(
    val start: Int,
    val end: Int,
)
