/*
 * Tests LocalStorageRepositoryImpl over a real LocalStorageSource under Robolectric. It covers how
 * the cached user id, name and group are chosen between login data and the user data cache, what
 * logout clears, the grid column limits, the order and length of the search history, and series
 * snapshots.
 */
package com.example.data.repository

import android.app.Application
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.local.UserDataCache
import com.example.domain.model.SeriesSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalStorageRepositoryImplTest {
    private val source = LocalStorageSource(RuntimeEnvironment.getApplication())
    private val repository = LocalStorageRepositoryImpl(source)

    @Test
    fun cachedUserIdFallsBackToLoginDataAndLogoutForgetsBoth() {
        // With nothing stored, the id is null; login data with a blank name still gives id 57 but
        // no current user name.
        assertNull(repository.getCachedUserId())
        source.setLoginData("  ", "pw", 57L)
        assertEquals(57L, repository.getCachedUserId())
        assertNull(repository.getCurrentUserName())
        source.setLoginData("anna", "pw", 57L)
        // Once a user data cache is set, its id 12 is returned instead of the login id 57, and its
        // group 6 becomes the cached group.
        source.setUserDataCache(UserDataCache(12L, 6, emptyList(), emptyList(), emptyMap()))
        assertEquals(12L, repository.getCachedUserId())
        assertEquals("anna", repository.getCurrentUserName())
        assertEquals(6, repository.getCachedUserGroup())

        // Logout clears both sources: id and name become null and the group falls back to 0.
        repository.logoutUser()
        assertNull(repository.getCachedUserId())
        assertNull(repository.getCurrentUserName())
        assertEquals(0, repository.getCachedUserGroup())
    }

    @Test
    fun settingsHistoryAndSnapshotsPersist() {
        // Columns are held to 2..7: setting 9 reads back 7, setting 1 reads back 2.
        repository.setGridColumns(9)
        assertEquals(7, repository.getGridColumns())
        repository.setGridColumns(1)
        assertEquals(2, repository.getGridColumns())

        (1..12).forEach { repository.addToSearchHistory("q$it") }
        repository.addToSearchHistory("q5")
        assertEquals(listOf("q5", "q12", "q11", "q10", "q9", "q8", "q7", "q6", "q4", "q3"), repository.getSearchHistory())

        assertNull(repository.getSeriesSnapshot("token"))
        // A snapshot read back equals the one stored; an unknown token gives null.
        val snapshot = SeriesSnapshot(3, mapOf(1 to 10, 2 to 8, 3 to 12))
        repository.setSeriesSnapshot("token", snapshot)
        assertEquals(snapshot, repository.getSeriesSnapshot("token"))
    }
}
