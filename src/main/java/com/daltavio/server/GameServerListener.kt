package com.daltavio.server

/**
 * Callbacks del servidor hacia la app.
 */
interface GameServerListener {
    /** El servidor terminó de arrancar en host:port. */
    fun onServerStarted(host: String, port: Int)

    /** Una línea de log. */
    fun onLog(line: String)

    /** El servidor se detuvo, con el motivo. */
    fun onServerStopped(reason: String?)
}
