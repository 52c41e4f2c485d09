/*
 * Handles a failure in the new-releases paging flow by showing an empty list instead of
 * rethrowing.
 */
package com.example.phonepresentation.screen.main.pages.home

import androidx.paging.PagingData
import com.example.domain.model.MovieModel
import kotlinx.coroutines.flow.FlowCollector

class NewReleasesErrorHandler(
    private val viewModel: HomePageViewModel
){
    suspend operator fun invoke(
        collector: FlowCollector<PagingData<MovieModel>>,
        e: Throwable
    ){
        // Empty data leaves the list blank.
        viewModel._newReleases.value = PagingData.empty()
    }
}
