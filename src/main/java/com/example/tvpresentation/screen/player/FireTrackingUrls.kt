/*
 * Passes tracking URLs straight to the view model's tracking use case.
 */
package com.example.tvpresentation.screen.player

internal suspend fun NativePlayerViewModel.fireTrackingUrls(urls: List<String>) {
    fireTrackingUrlsUseCase(urls)
}
