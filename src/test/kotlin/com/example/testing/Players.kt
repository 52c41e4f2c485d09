package com.example.testing

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/** The film player the screen shows: the ExoPlayer of its first PlayerView, or null. */
fun Activity.shownPlayer(): ExoPlayer? {
    fun find(v: View): ExoPlayer? = (v as? PlayerView)?.player as? ExoPlayer
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)
}
