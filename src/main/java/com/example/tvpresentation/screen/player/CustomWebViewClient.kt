/*
 * A WebView client that returns true from both the request-based and the older URL-based override,
 * so the WebView itself loads no navigation it is asked to follow.
 */
package com.example.tvpresentation.screen.player

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class CustomWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        return true
    }

    @Deprecated("Deprecated in Java", ReplaceWith("true"))
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return true
    }
}
