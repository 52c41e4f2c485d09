/*
 * Enumerates the five kinds of achievement an Achievement can carry.
 */
package com.example.domain.model

enum class AchievementType {
    MARATHONER, NIGHT_OWL, CINEPHILE, REGULAR_VIEWER, EXPLORER
}
