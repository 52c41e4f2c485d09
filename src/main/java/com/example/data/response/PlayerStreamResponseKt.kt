@file:JvmName("PlayerStreamResponseKt")

package com.example.data.response

import com.example.domain.model.PlayerStreamModel
import com.example.domain.model.PlayerTranslation
import com.example.domain.model.SkipRange
import com.example.domain.model.StreamQuality
import com.example.domain.model.StreamSubtitle

/**
 * Maps the API response to the domain model. Missing lists become empty; translation
 * ids and details become null when absent or empty.
 */
fun PlayerStreamResponse.toPlayerStreamModel(): PlayerStreamModel = PlayerStreamModel(
    qualities = (qualities ?: emptyList()).map { item ->
        StreamQuality(name = item.name, url = item.url)
    },
    subtitles = (subtitles ?: emptyList()).map { item ->
        StreamSubtitle(label = item.label, lang = item.language, url = item.url)
    },
    skipTime = (skipTime ?: emptyList()).map { range ->
        SkipRange(start = range.start, end = range.end)
    },
    availableTranslationIds = translations?.map { it.id }?.toSet()?.takeIf { it.isNotEmpty() },
    availableTranslations = translations?.map { item ->
        PlayerTranslation(id = item.id, label = item.label, uhd = item.uhd)
    }?.takeIf { it.isNotEmpty() },
)
