package com.daltavio.server

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel

/**
 * Servidor WebSocket. Una sola URL `ws://IP:PORT` para todos los roles;
 * el rol se elige por el path del HTTP upgrade:
 *   /tv      -> TV
 *   /play    -> móviles de los jugadores
 * o por el parámetro `role=` (tv, player, host).
 */
class WsServer(
    address: InetSocketAddress,
    val state: GameState,
    val service: GameService
) : WebSocketServer(address) {

    init {
        // Como el HTTP: permite volver a abrir el puerto justo después de parar el servidor.
        isReuseAddr = true
    }

    fun closeServerSocket() {
        try {
            // El socket de escucha vive en un campo privado de la superclase
            val f = WebSocketServer::class.java.getDeclaredField("server")
            f.isAccessible = true
            val sock = f.get(this)
            if (sock is ServerSocketChannel) sock.close()
        } catch (_: Throwable) {}
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        val role = resolveRole(handshake)
        conn.setAttachment(ClientContext(role))
        service.listener.onLog("WS open role=$role from ${conn.remoteSocketAddress}")
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        val ctx = conn.getAttachment<Any?>() as? ClientContext ?: return
        val pid = ctx.playerId
        pid?.let { pid ->
            if (pid == service.hostPlayerId()) {
                // Host id no maneja jugadores; ignorar.
                ctx.playerId = null
            } else {
                val still = service.otherConnectionsFor(pid, conn)
                if (still.isEmpty()) {
                    state.setConnected(pid, false)
                    if (state.phase == GameState.Phase.LOBBY) state.removePlayer(pid)
                }
            }
            service.notifyRosterChanged()
        }
        service.listener.onLog("WS close role=${ctx.role} pid=$pid reason=$reason")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val ctx = conn.getAttachment<Any?>() as? ClientContext ?: return
        try {
            service.dispatch(conn, ctx, JSONObject(message))
        } catch (t: Throwable) {
            conn.send(JSONObject().put("type", "ERROR").put("code", "BAD_MSG")
                .put("message", t.message ?: "").toString())
        }
    }

    override fun onMessage(conn: WebSocket, bytes: ByteBuffer) {
        // sin soporte: usamos texto JSON
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        service.listener.onLog("WS error: ${ex.message}")
    }

    override fun onStart() {
        service.listener.onLog("WS listening on $port")
    }

    private fun resolveRole(handshake: ClientHandshake): Role {
        val path = handshake.resourceDescriptor ?: ""
        return when {
            path.startsWith("/tv") -> Role.TV
            path.startsWith("/play") -> Role.PLAYER
            path.contains("role=tv") -> Role.TV
            path.contains("role=player") -> Role.PLAYER
            path.contains("role=host") -> Role.HOST
            else -> Role.UNKNOWN
        }
    }
}
