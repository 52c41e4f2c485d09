/*
 * Keeps a newest-first list of viewing session records as one JSON string in the "viewing_history"
 * preferences. addSession decodes the whole list, prepends the new record, caps the list and
 * re-encodes it. The period query filters that decoded list.
 */
package com.example.data.source.local

import android.content.Context
import kotlinx.serialization.json.Json

class ViewingHistoryStorage(context: Context) {
    private val prefs = context.getSharedPreferences("viewing_history", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        private const val KEY_SESSIONS = "sessions"
        private const val MAX_SESSIONS = 1000
    }

    fun addSession(session: ViewingSessionRecord) {
        val sessions = getSessions().toMutableList()
        sessions.add(0, session)
        // With 1000 stored, adding one gives 1001 and the oldest, last entry is dropped.
        val trimmed = if (sessions.size > MAX_SESSIONS) sessions.take(MAX_SESSIONS) else sessions
        prefs.edit().putString(
            KEY_SESSIONS,
            json.encodeToString(
                kotlinx.serialization.builtins.ListSerializer(ViewingSessionRecord.serializer()),
                trimmed
            )
        ).apply()
    }

    fun getSessions(): List<ViewingSessionRecord> {
        val raw = prefs.getString(KEY_SESSIONS, null) ?: return emptyList()
        return try {
            json.decodeFromString(
                kotlinx.serialization.builtins.ListSerializer(ViewingSessionRecord.serializer()),
                raw
            )
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getSessionsForPeriod(fromMs: Long): List<ViewingSessionRecord> =
        getSessions().filter { it.dateMs >= fromMs }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
