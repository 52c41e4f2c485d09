/*
 * Each builder renders one home-page list entry from a LazyPagingItems source and ends with a 20dp
 * spacer that separates it from the next section. The carousel's auto-scroll pause deadline lives
 * in a MutableState<Long> passed in by the caller, read through cooldownUntil and written through
 * setCooldownUntil, so the value is held outside this item. The continue-watching row switches
 * between a shimmer placeholder and a keyed horizontal list. The new-releases and popular sections
 * hand their paging items and a title to SectionRow.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.compose.LazyPagingItems
import androidx.paging.compose.itemKey
import com.example.domain.model.MovieModel

// Lazy item builders of the home page: the hero carousel, the continue-watching row,
// and the new-releases and popular sections.
// Helpers declared elsewhere and used here:
// internal fun cooldownUntil(state: MutableState<Long>): Long
// internal fun setCooldownUntil(state: MutableState<Long>, value: Long)
// internal fun isShimmerVisible(state: State<Boolean>): Boolean
@Composable
internal fun LazyItemScope.heroCarouselItem(
    carouselItems: LazyPagingItems<MovieModel>,
    pagingLoading: Boolean,
    onItemClick: (String) -> Unit,
    allowAutoScroll: Boolean,
    carouselCooldownUntil: MutableState<Long>
) {
    // The current deadline is passed in as cooldownUntilMillis. Whenever HeroCarousel calls
    // onCooldownChange, the deadline is reset to five seconds after the wall-clock time of that
    // call. For example, a call at 1,000,000 ms stores 1,005,000.
    HeroCarousel(
        items = carouselItems,
        isLoading = pagingLoading,
        onItemClick = onItemClick,
        cooldownUntilMillis = cooldownUntil(carouselCooldownUntil),
        onCooldownChange = { setCooldownUntil(carouselCooldownUntil, System.currentTimeMillis() + 5_000L) },
        allowAutoScroll = allowAutoScroll
    )
    Spacer(modifier = Modifier.height(20.dp))
}

@Composable
internal fun LazyItemScope.continueWatchingItem(
    modifier: Modifier,
    continueWatching: LazyPagingItems<MovieModel>,
    viewModel: HomePageViewModel,
    onItemClick: (String) -> Unit,
    pagingLoading: State<Boolean>
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        PremiumSectionHeader("Продолжить просмотр")
        // The placeholder appears only while loading is signalled and no items exist yet. If items
        // are already present during a later load, the existing row stays on screen.
        if (isShimmerVisible(pagingLoading) && continueWatching.itemCount == 0) {
            ContinueWatchingShimmer()
        } else {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keys get a "cw_" prefix on the movie id, so each row entry keeps a stable
                // identity as pages arrive.
                items(
                    count = continueWatching.itemCount,
                    key = continueWatching.itemKey { "cw_${it.id}" }
                ) { index ->
                    val movie = continueWatching[index] ?: return@items
                    HomeCardSmall(
                        movie = movie,
                        viewModel = viewModel,
                        onClick = { onItemClick(movie.id.toString()) }
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(20.dp))
    }
}

@Composable
internal fun LazyItemScope.newReleasesItem(
    modifier: Modifier,
    newReleases: LazyPagingItems<MovieModel>,
    onItemClick: (String) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // No loading flag is passed here, unlike the continue-watching row, which checks one
        // before drawing.
        SectionRow(
            title = "Новинки",
            items = newReleases,
            onItemClick = onItemClick
        )
        Spacer(modifier = Modifier.height(20.dp))
    }
}

@Composable
internal fun LazyItemScope.popularItem(
    modifier: Modifier,
    popular: LazyPagingItems<MovieModel>,
    onItemClick: (String) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Same layout as the new-releases section; only the title and the paging source differ.
        SectionRow(
            title = "Популярное",
            items = popular,
            onItemClick = onItemClick
        )
        Spacer(modifier = Modifier.height(20.dp))
    }
}
