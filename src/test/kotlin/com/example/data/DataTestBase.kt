/*
 * Gives Robolectric tests the data layer that Koin builds from dataModule and domainModule, wired
 * to the server from TestBackend, plus helpers that log users in, settle result flows and page
 * through PagingData. Koin starts before each test and stops after it. The api and reklama getters
 * therefore resolve from the current test's container and must not be read before startKoinModules
 * has run. Subclasses call logIn to get a user id, settled to take a flow's final ResultModel, and
 * loadAll to collect a paged list the way a list scrolled to its end would.
 */
package com.example.data

import android.app.Application
import androidx.paging.CombinedLoadStates
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import com.example.domain.repository.ReklamaRepository
import com.example.hdspintv.di.dataModule
import com.example.hdspintv.di.domainModule
import com.example.testing.TestBackend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The data layer as Koin builds it (dataModule + domainModule) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
abstract class DataTestBase {
    protected val server = TestBackend.server
    protected lateinit var koin: Koin
    protected val api: ApiRepository get() = koin.get()
    protected val reklama: ReklamaRepository get() = koin.get()

    @Before
    fun startKoinModules() {
        koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(dataModule, domainModule)
        }.koin
    }

    /**
     * startKoin keeps one global context, so without this stop the next test's startKoin would
     * find a context already started and fail.
     */
    @After
    fun stopKoinModules() = stopKoin()

    /** A user name no other test uses. */
    protected fun uniqueName(prefix: String) = prefix + System.nanoTime() % 1_000_000_000

    /** Registers and logs in a new user on the stand-in; returns its id. */
    protected fun logIn(prefix: String = "user"): Long = runBlocking {
        val name = uniqueName(prefix)
        server.createUser(name, "pw")
        // last() waits for the login flow to complete and takes its final value; data!! throws if
        // that value carries no user.
        api.loginUser(name, "pw").last().data!!.userId
    }

    /**
     * Blocks until the flow completes and returns only its final value, skipping any earlier
     * loading emissions; an empty flow makes last() throw NoSuchElementException.
     */
    protected fun <T> Flow<ResultModel<T>>.settled(): ResultModel<T> = runBlocking { last() }

    /**
     * The result's own message becomes the assertion message, so a failure shows the reason the
     * call gave.
     */
    protected fun assertSuccess(result: ResultModel<*>) =
        assertEquals(result.message, ResultModel.Status.SUCCESS, result.status)

    /** Loads every page of [flow] as a list does when scrolled to the end; returns the items and the last load states. */
    protected fun <T : Any> loadAll(flow: Flow<PagingData<T>>): Pair<List<T>, CombinedLoadStates> = runBlocking {
        // The presenter runs in runBlocking's context; its event hook does nothing because only
        // its items, size and load states are read.
        val presenter = object : PagingDataPresenter<T>(coroutineContext) {
            override suspend fun presentPagingDataEvent(event: PagingDataEvent<T>) {}
        }
        // Collects in the background; collectLatest moves the presenter to a new PagingData if the
        // flow emits one.
        val job = launch { flow.collectLatest { presenter.collectFrom(it) } }
        val states = presenter.loadStateFlow.filterNotNull()
        // Waits up to ten seconds for the first load to settle, with neither refresh nor append in
        // progress; past that, withTimeout throws and the test fails.
        var last = withTimeout(10_000) { states.first { it.refresh !is LoadState.Loading && it.append !is LoadState.Loading } }
        // Each pass reads the last loaded item, which asks the presenter for the next page as
        // scrolling to the end would. The loop stops on an empty list, at the end of pagination or
        // on a refresh error; it also stops when a wait for the next page times out, which is the
        // break.
        while (presenter.size > 0 && !last.append.endOfPaginationReached && last.refresh !is LoadState.Error) {
            val before = presenter.size
            presenter[before - 1]
            last = withTimeoutOrNull(10_000) {
                // The wait ends only once the list has grown past its old size or the end is
                // reached, and no append is still running.
                states.first { (presenter.size > before || it.append.endOfPaginationReached) && it.append !is LoadState.Loading }
            } ?: break
        }
        // The collector never ends by itself, so it is cancelled to let runBlocking return.
        job.cancel()
        presenter.snapshot().items to last
    }
}
