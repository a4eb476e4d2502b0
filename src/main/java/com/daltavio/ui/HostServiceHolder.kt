/*
 * Holds one process-wide reference to the running host service; @Volatile makes writes visible
 * across threads.
 */
package com.daltavio.ui

import com.daltavio.server.GameService

/**
 * Cross-Activity holder of the currently running host [GameService], so
 * the running instance can be reused instead of starting a second one.
 */
object HostServiceHolder {
    @Volatile
    var current: GameService? = null
}
