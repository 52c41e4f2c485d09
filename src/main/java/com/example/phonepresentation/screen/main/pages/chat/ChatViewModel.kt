package com.example.phonepresentation.screen.main.pages.chat

/** Placeholder id of a message shown before the server confirms it. */
private const val OPTIMISTIC_ID = -1

/** Minimum poll interval (ms) between chat refreshes. */
private const val POLL_MIN_MS = 1_750L

/** Maximum poll interval (ms) between chat refreshes. */
private const val POLL_MAX_MS = 30_000L
