/*
 * Declares a contract for recording a viewed post by its string id.
 */
package com.example.domain.provider

interface ViewedContentTracker {
    fun addViewed(postId: String)
}
