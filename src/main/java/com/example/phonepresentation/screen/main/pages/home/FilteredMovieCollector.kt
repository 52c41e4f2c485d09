/*
 * Wraps a downstream collector so that, when a category id is set, each PagingData is narrowed to
 * that category before it is forwarded.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import androidx.paging.filter
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.FlowCollector

class FilteredMovieCollector(
    private val collector: FlowCollector<PagingData<MovieModel>>,
    private val filterCategoryId: Int?
) : FlowCollector<PagingData<MovieModel>> {
    override suspend fun emit(value: PagingData<MovieModel>) {
        // Without a category id the page data is passed through unfiltered
        collector.emit(filterCategoryId?.let {
            // Items in this PagingData are tested with FilterByCategory as each page arrives.
            value.filter(FilterByCategory(it))
        } ?: value)
    }
}
