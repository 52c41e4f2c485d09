/*
 * Five values for a WatchRoom's status; declaration order fixes each constant's ordinal and
 * compareTo result.
 */
package com.example.domain.model

enum class WatchRoomStatus {
    WAITING,
    COUNTDOWN,
    WATCHING,
    ENDED,
    UNKNOWN;
}
