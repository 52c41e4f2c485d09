package com.example.testing

import com.example.stubs.backend.BackendStandIn

/**
 * The backend stand-in for the tests: started once (per class loader, i.e. per Robolectric sandbox)
 * on 127.0.0.1. Each read of [server] points the app's address settings (`hdspintv.backend.url`,
 * `hdspintv.alloha.url`) at it, so a test that reads it talks to the same server it sets up.
 */
object TestBackend {
    private val instance: BackendStandIn by lazy { BackendStandIn.start() }

    val server: BackendStandIn
        get() = instance.also {
            System.setProperty("hdspintv.backend.url", it.url)
            System.setProperty("hdspintv.alloha.url", it.allohaUrl)
        }
}
