package com.example.testing

import com.example.stubs.backend.BackendStandIn

/**
 * The backend stand-in for the tests, on 127.0.0.1. Each read of [server] points the app's address
 * settings (`hdspintv.backend.url`, `hdspintv.alloha.url`) at it, so a test that reads it talks to the
 * same server it sets up. [fresh] starts a new one, so that no test sees another's data (campaigns,
 * favourites, rooms); [NewProcessPlugin] calls it before each test's App starts.
 */
object TestBackend {
    private var instance: BackendStandIn? = null

    val server: BackendStandIn
        get() = (instance ?: BackendStandIn.start().also { instance = it }).also {
            System.setProperty("hdspintv.backend.url", it.url)
            System.setProperty("hdspintv.alloha.url", it.allohaUrl)
        }

    fun fresh(): BackendStandIn {
        instance?.stop()
        instance = null
        return server
    }
}
