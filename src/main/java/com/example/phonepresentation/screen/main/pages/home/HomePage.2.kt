/*
 * Turns home-page UI events into HomePageViewModel calls and draws the pull-to-refresh indicator.
 * Each filter handler stores a pair of a key and a display label, then calls
 * loadListMovies(isLoading = true) so the list reloads with the new filter. An empty key means
 * that filter is off. ObserveLifecycle asks the view model to refresh series updates on each
 * ON_RESUME. Pull-to-refresh sets a shared MutableState flag to true before reloading, and
 * PullToRefreshIndicator reads that same flag.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.phonepresentation.palette

// Top-level functions of the home page screen: lifecycle observation, filter and search
// callbacks, and the pull-to-refresh indicator.
@Composable
private fun ObserveLifecycle(viewModel: HomePageViewModel) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner removes the old observer and attaches a new one to the
    // new lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // addObserver replays events up to the current state, so an already-resumed screen
                // also gets ON_RESUME right away.
                viewModel.refreshSeriesUpdatesIfNeeded()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the lifecycle from keeping this observer and the
        // view model after the composable leaves.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

private fun onHomeItemClick(viewModel: HomePageViewModel, onItemClick: (String) -> Unit, id: String) {
    // The view model resets its scroll-restore state before the navigation callback runs.
    viewModel.resetHomeScrollRestored()
    onItemClick(id)
}

private fun setHidden(state: MutableState<Boolean>) {
    state.value = false
}

// Maps the category title to its type id; unknown titles and "Все" give an empty id
private fun onCategorySelected(viewModel: HomePageViewModel, category: String) {
    val key = when (category) {
        "Все" -> ""
        "Фильмы" -> "26"
        "Сериалы" -> "29"
        "Мультфильмы" -> "27"
        "Аниме" -> "30"
        "Мультсериалы" -> "28"
        "Аниме-сериалы" -> "31"
        "TV-шоу" -> "32"
        else -> ""
    }
    // The title is always stored as given, so "Сериалы" becomes ("29", "Сериалы"), and an unknown
    // title keeps its label but gets the empty key.
    viewModel.updateCurrentCategory(key, category)
    viewModel.loadListMovies(isLoading = true)
}

private fun onGenreSelected(viewModel: HomePageViewModel, genre: String) {
    val key = when (genre) {
        "Все" -> ""
        "Комедии" -> "комедия"
        "Драма" -> "драма"
        "Фантастические" -> "фантастика"
        "Детективы" -> "детектив"
        "Боевики" -> "боевик"
        "Триллеры" -> "триллер"
        "Приключения" -> "приключения"
        "Мелодрама" -> "мелодрама"
        "Фэнтези" -> "фэнтези"
        "Криминальные" -> "криминал"
        "Вестерн" -> "вестерн"
        "Исторические" -> "история"
        "Спортивные" -> "спортивный"
        "Документальные" -> "документальный"
        "Военные" -> "военный"
        "Семейные" -> "семейный"
        else -> ""
    }
    // For example, "Комедии" is stored as ("комедия", "Комедии"); an unlisted genre keeps its
    // label with an empty key.
    viewModel.updateCurrentGenre(key, genre)
    viewModel.loadListMovies(isLoading = true)
}

private fun onKpFromSelected(viewModel: HomePageViewModel, kpFrom: String) {
    // Only the ASCII hyphen counts as no bound. Any other value is used unchecked as both key and
    // label, so "7" becomes ("7", "7").
    if (kpFrom == "-") {
        viewModel.updateCurrentKpFrom("", "-")
    } else {
        viewModel.updateCurrentKpFrom(kpFrom, kpFrom)
    }
    viewModel.loadListMovies(isLoading = true)
}

private fun onKpToSelected(viewModel: HomePageViewModel, kpTo: String) {
    if (kpTo == "-") {
        viewModel.updateCurrentKpTo("", "-")
    } else {
        viewModel.updateCurrentKpTo(kpTo, kpTo)
    }
    viewModel.loadListMovies(isLoading = true)
}

private fun onYearFromSelected(viewModel: HomePageViewModel, yearFrom: String) {
    // Year bounds use the em dash "—", not the hyphen used for KP bounds, so a hyphen passed here
    // is stored as the key "-".
    if (yearFrom == "—") {
        viewModel.updateCurrentYearFrom("", "—")
    } else {
        viewModel.updateCurrentYearFrom(yearFrom, yearFrom)
    }
    viewModel.loadListMovies(isLoading = true)
}

private fun onYearToSelected(viewModel: HomePageViewModel, yearTo: String) {
    if (yearTo == "—") {
        viewModel.updateCurrentYearTo("", "—")
    } else {
        viewModel.updateCurrentYearTo(yearTo, yearTo)
    }
    viewModel.loadListMovies(isLoading = true)
}

private fun onSearchTextChanged(viewModel: HomePageViewModel, text: String) {
    // Unlike filter changes, this triggers no list reload.
    viewModel.updateSearchText(text)

}

private fun refreshAll(viewModel: HomePageViewModel) {
    // Reloads the movie list and continue-watching, but not search history, unlike
    // onPullToRefresh.
    viewModel.loadListMovies(isLoading = true)
    viewModel.loadContinueWatching(isLoading = true)
}

private fun setShown(state: MutableState<Boolean>) {
    state.value = true
}

private fun onSearchTypeChanged(viewModel: HomePageViewModel, type: String) {
    viewModel.updateSearchType(type)
}

private fun onSuggestionSelected(viewModel: HomePageViewModel, suggestion: String) {
    viewModel.selectSuggestion(suggestion)
}

private fun onCategoryChipSelected(viewModel: HomePageViewModel, key: String, title: String) {
    // Chips already carry their key, so no title-to-key mapping is needed.
    viewModel.updateCurrentCategory(key, title)
    viewModel.loadListMovies(isLoading = true)
}

private fun clearCategory(viewModel: HomePageViewModel) {
    // This stores an empty label, while choosing "Все" stores the label "Все", so the two paths
    // leave different titles.
    viewModel.updateCurrentCategory("", "")
    viewModel.loadListMovies(isLoading = true)
}

private fun clearGenre(viewModel: HomePageViewModel) {
    viewModel.updateCurrentGenre("", "")
    viewModel.loadListMovies(isLoading = true)
}

private fun clearKpFrom(viewModel: HomePageViewModel) {
    // Leaves the same state as choosing "-" in onKpFromSelected.
    viewModel.updateCurrentKpFrom("", "-")
    viewModel.loadListMovies(isLoading = true)
}

private fun clearKpTo(viewModel: HomePageViewModel) {
    viewModel.updateCurrentKpTo("", "-")
    viewModel.loadListMovies(isLoading = true)
}

private fun clearYearFrom(viewModel: HomePageViewModel) {
    // Resets to the em-dash label used by the year pickers.
    viewModel.updateCurrentYearFrom("", "—")
    viewModel.loadListMovies(isLoading = true)
}

private fun clearYearTo(viewModel: HomePageViewModel) {
    viewModel.updateCurrentYearTo("", "—")
    viewModel.loadListMovies(isLoading = true)
}

private fun onClearFilters(viewModel: HomePageViewModel) {
    // No loadListMovies call is made here.
    viewModel.clearFilters()
}

private fun retryLoad(viewModel: HomePageViewModel) {
    viewModel.loadListMovies(isLoading = true)
}

private fun onSearchSubmitted(onSearch: (String) -> Unit, query: String) {
    // Whitespace is trimmed, so "  matrix " becomes "matrix". A blank query is still passed on as
    // an empty string.
    onSearch(query.trim())
}

private fun onPullToRefresh(viewModel: HomePageViewModel, refreshing: MutableState<Boolean>) {
    // The flag is set before the loads start so the indicator shows during them; nothing here sets
    // it back to false.
    refreshing.value = true
    viewModel.loadListMovies(isLoading = true)
    viewModel.loadContinueWatching(isLoading = true)
    viewModel.refreshSearchHistory()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.PullToRefreshIndicator(
    state: PullToRefreshState,
    refreshing: Boolean,
) {
    // Aligned to the top centre of the enclosing Box, and it spins while refreshing is true.
    PullToRefreshDefaults.Indicator(
        state = state,
        isRefreshing = refreshing,
        modifier = Modifier.align(Alignment.TopCenter),
        containerColor = palette.elevatedSurface,
        color = palette.chipAccent,
    )
}
