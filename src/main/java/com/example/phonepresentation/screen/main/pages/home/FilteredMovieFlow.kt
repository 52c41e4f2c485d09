/*
 * Makes a flow that, on each collect, reads the upstream paging flow through a
 * FilteredMovieCollector so every emission passes the category filter.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredMovieFlow(
    private val upstream: Flow<PagingData<MovieModel>>,
    private val filterCategoryId: Int?
) : Flow<PagingData<MovieModel>> {
    override suspend fun collect(collector: FlowCollector<PagingData<MovieModel>>) {
        // Each collect call subscribes to upstream again with a fresh wrapper.
        upstream.collect(
            FilteredMovieCollector(
                collector = collector,
                filterCategoryId = filterCategoryId
            )
        )
    }
}
