/*
 * Holds an achievement's display data, unlock time and progress toward a target.
 */
package com.example.domain.model

data class Achievement(
    val type: AchievementType,
    val title: String,
    val description: String,
    val iconResName: String,
    val unlockedAtMs: Long?,
    val progressCurrent: Int,
    val progressTarget: Int,
) {
    /**
     * Depends only on the timestamp being set, not on the progress values.
     */
    val isUnlocked: Boolean get() = unlockedAtMs != null
}
