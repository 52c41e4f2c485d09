package com.example.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The bare host[:port] (no scheme) of [ApiRoutes.BASE_URL], where posters and uploads are served.
 */
object BaseUrlResolver {
    private val _hostFlow = MutableStateFlow(hostOf(ApiRoutes.BASE_URL))

    val hostFlow: StateFlow<String>
        get() {
            _hostFlow.value = hostOf(ApiRoutes.BASE_URL)
            return _hostFlow.asStateFlow()
        }

    val host: String
        get() = hostFlow.value

    private fun hostOf(url: String): String =
        url.substringAfter("://").substringBefore('/')
}
