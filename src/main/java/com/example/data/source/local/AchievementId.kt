/*
 * Fixed set of achievements; each id string builds its unlock preference key.
 */
package com.example.data.source.local

enum class AchievementId(val id: String) {
    MARATHONER("marathoner"),
    NIGHT_OWL("night_owl"),
    CINEPHILE("cinephile"),
    REGULAR_VIEWER("regular_viewer"),
    EXPLORER("explorer")
}
