package com.daltavio.net

import com.daltavio.server.Role
import java.net.URI
import java.nio.ByteBuffer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

/**
 * Una conexión WS con el servidor de Pinta Festa.
 * Una vez abierta, el jugador envía JOIN { nickname, lang, avatarId }.
 */
class DaltaVioClient(
    serverUri: URI,
    private val role: Role,
    private val onEvent: (Event) -> Unit
) : WebSocketClient(serverUri) {

    /**
     * Every socket callback reaches onEvent as one of these, so one handler sees open, text, close
     * and error.
     */
    sealed class Event {
        data class Open(val handshake: ServerHandshake) : Event()
        data class Message(val obj: JSONObject) : Event()
        data class Close(val code: Int, val reason: String, val remote: Boolean) : Event()
        data class Error(val ex: Exception) : Event()
    }

    override fun onOpen(handshake: ServerHandshake) {
        onEvent(Event.Open(handshake))
    }

    override fun onMessage(message: String) {
        // a parse failure is reported as an Error event; a failure in the handler reaches onError
        runCatching {
            JSONObject(message)
        }.onSuccess {
            onEvent(Event.Message(it))
        }.onFailure {
            // The Error carries the raw message text, with the parse failure as its cause.
            onEvent(Event.Error(IllegalArgumentException("bad JSON: $message", it)))
        }
    }

    // binary frames are ignored
    override fun onMessage(bytes: ByteBuffer) { /* noop */ }

    override fun onClose(code: Int, reason: String, remote: Boolean) {
        onEvent(Event.Close(code, reason, remote))
    }

    override fun onError(ex: Exception) {
        onEvent(Event.Error(ex))
    }

    fun send(obj: JSONObject) {
        // Frames sent while the socket is not open are dropped silently, with no queue and no
        // error.
        if (isOpen) send(obj.toString())
    }

    fun sendJoin(nickname: String, lang: String = "es", avatarId: Int = -1) {
        val payload = JSONObject()
            .put("type", "JOIN")
            .put("nickname", nickname)
            .put("lang", lang)
            .put("avatarId", avatarId)
        // This goes through the guarded send, so calling it before the Open event loses the JOIN.
        send(payload)
    }
}
