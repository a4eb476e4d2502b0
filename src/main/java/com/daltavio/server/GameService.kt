package com.daltavio.server

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.daltavio.server.GameState.Phase
import com.daltavio.util.GameSettingsStore
import com.daltavio.util.NetworkUtil
import java.net.InetSocketAddress
import java.util.ConcurrentModificationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.json.JSONArray
import org.json.JSONObject

/**
 * Orchestrates the HTTP + WebSocket servers plus the game state and reports
 * to a [GameServerListener] for the UI.
 *
 * Start sequence:
 *   1. Bind HTTP, then WS on 0.0.0.0, each with retries.
 *   2. Emit `onServerStarted(ip, httpPort)` once both are bound.
 */
class GameService(
    private val appContext: Context,
    private val httpPort: Int,
    private val wsPort: Int,
    val listener: GameServerListener,
) {
    private companion object { const val TAG = "DaltaVio" }

val gameState = GameState(appContext)

private val httpServer: HttpServer = HttpServer(appContext, httpPort, wsPort, listener)

    /**
     * Single-thread scheduler for the 1-second drawing-clock tick.
     * Fires every second and broadcasts `TICK {remainingSec}`. When the clock
     * hits 0 in ACTIVE and auto-end is enabled, the tick loop ends the round
     * and emits `ROUND_END`.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "DaltaVio-GameTick").apply { isDaemon = true }
    }
    @Volatile private var tickHandle: ScheduledFuture<*>? = null

    private val wsServer: WsServer = WsServer(InetSocketAddress("0.0.0.0", wsPort), gameState, this)

    /**
     * Snapshot cache tolerante: Java-WebSocket's
     * `connections` can throw ConcurrentModificationException. Keep the LAST
     * snapshot that succeeded and fall back to it if a later snapshot races.
     */
    @Volatile private var cachedConnections: List<WebSocket> = emptyList()

    /**
     * Binds both servers with retries. On success emits `onServerStarted`,
     * on failure `onServerStopped`. Never throws.
     */
    fun start() {
        try {
            startInternal()
        } catch (t: Throwable) {
            Log.e(TAG, "start() failed", t)
            listener.onLog("start() failed: ${t.javaClass.simpleName}: ${t.message}")
            listener.onServerStopped("start failed: ${t.message}")
        }
    }

    private fun startInternal() {
        val t0 = SystemClock.elapsedRealtime()
        fun logStep(msg: String) {
            val dt = SystemClock.elapsedRealtime() - t0
            val tn = Thread.currentThread().name
            Log.i(TAG, "+${dt}ms thread=$tn $msg")
            listener.onLog(msg)
        }
        logStep("GameService starting on HTTP=$httpPort, WS=$wsPort")

        // 1) Bind HTTP con reintentos.
        val maxAttempts = 5
        val retryDelayMs = 2_000L
        var httpOk = false
        for (attempt in 0 until maxAttempts) {
            if (Thread.currentThread().isInterrupted) {
                logStep("start() interrupted, aborting HTTP bind")
                listener.onServerStopped("cancelled")
                return
            }
            try {
                httpServer.bind()
                httpOk = true
                logStep("HTTP bound on ${httpServer.boundPort} (attempt ${attempt + 1})")
                break
            } catch (t: Throwable) {
                logStep("HTTP bind attempt ${attempt + 1}/$maxAttempts failed: ${t.message}")
                if (attempt < maxAttempts - 1) Thread.sleep(retryDelayMs)
            }
        }
        if (!httpOk) {
            listener.onServerStopped("HTTP bind failed (port $httpPort)")
            return
        }
        Thread({ httpServer.start() }, "DaltaVio-Http-Accept").apply {
            isDaemon = true
        }.start()

        // 2) Bind WebSocket con reintentos; tras start() esperamos a que el
        //    puerto quede asignado.
        val wsWaitMs = 2_000L
        var wsOk = false
        for (attempt in 0 until maxAttempts) {
            if (Thread.currentThread().isInterrupted) {
                logStep("start() interrupted, aborting WS bind")
                httpServer.stop()
                listener.onServerStopped("cancelled")
                return
            }
            var started = false
            try {
                wsServer.start()
                started = true
            } catch (t: Throwable) {
                if (wsServer.port > 0) {
                    logStep("WS already running on 0.0.0.0:${wsServer.port}")
                    wsOk = true
                    break
                }
                logStep("WS start attempt ${attempt + 1}/$maxAttempts failed: ${t.message}")
            }
            if (started) {
                var bound = false
                val deadline = System.currentTimeMillis() + wsWaitMs
                while (System.currentTimeMillis() < deadline) {
                    if (wsServer.port > 0) { bound = true; break }
                    Thread.sleep(50)
                }
                if (bound) {
                    logStep("WS bound on 0.0.0.0:${wsServer.port} (attempt ${attempt + 1})")
                    wsOk = true
                    break
                }
                logStep("WS bind attempt ${attempt + 1}/$maxAttempts timed out")
                try { wsServer.closeServerSocket() } catch (_: Throwable) {}
                try { wsServer.stop(500) } catch (_: Throwable) {}
            }
            if (started || attempt < maxAttempts - 1) Thread.sleep(retryDelayMs)
        }
        if (!wsOk) {
            listener.onLog("WS bind failed after $maxAttempts attempts (puerto $wsPort ocupado)")
            httpServer.stop()
            listener.onServerStopped("WS bind failed (port $wsPort)")
            return
        }

        logStep("onServerStarted -> UI (total startup)")
        listener.onServerStarted(
            NetworkUtil.localIp(appContext) ?: "0.0.0.0",
            httpServer.boundPort,
        )
    }

    /** Server info JSON: host, actual ports and URLs. */
    fun infoJson(): JSONObject? {
        val ip = NetworkUtil.localIp(appContext) ?: return null
        val actualHttp = httpServer.boundPort.takeIf { it > 0 } ?: httpPort
        val actualWs   = wsServer.port.takeIf { it > 0 } ?: wsPort
        return JSONObject()
            .put("app", "DaltaVio")
            .put("host", ip)
            .put("httpPort", actualHttp)
            .put("wsPort", actualWs)
            .put("tvUrl", "http://$ip:$actualHttp/tv")
            .put("playUrl", "http://$ip:$actualHttp/play")
    }

    /**
     * Ordered, exception-safe shutdown on a background thread. Each step is
     * wrapped so one failure doesn't stop the rest.
     */
    fun stop() {
        Thread({
            try { tickHandle?.cancel(false) } catch (_: Throwable) {}
            try { scheduler.shutdownNow() } catch (_: Throwable) {}
            hostPlayerId?.let { hid -> try { gameState.removePlayer(hid) } catch (_: Throwable) {} }
            hostPlayerId = null
            try { wsServer.closeServerSocket() } catch (_: Throwable) {}
            try { wsServer.stop(1000) } catch (_: Throwable) {}
            try { httpServer.stop() } catch (_: Throwable) {}
            try { listener.onServerStopped(null) } catch (_: Throwable) {}
        }, "DaltaVio-Stop").apply { isDaemon = true }.start()
    }

    // ---- Game lifecycle - called from the host UI ----

    fun hostStartGame(lang: WordList.Lang) = runHostAction {
        if (gameState.phase != Phase.LOBBY) return@runHostAction
        applyMatchSettings()
        // Asignar el idioma ANTES de startRound.
        gameState.setLang(lang)
        if (!gameState.startRound()) {
            broadcastError("NOT_ENOUGH_PLAYERS", "Necesitas al menos 2 jugadores")
            return@runHostAction
        }
        broadcastRoundStart()
        startTickLoop()
    }

    fun hostNextRound(lang: WordList.Lang) = runHostAction {
        if (gameState.phase == Phase.ENDED) return@runHostAction
        applyMatchSettings()
        gameState.setLang(lang)
        if (!gameState.startRound()) {
            broadcastError("NOT_ENOUGH_PLAYERS", "Necesitas al menos 2 jugadores")
            return@runHostAction
        }
        broadcastRoundStart()
        startTickLoop()
    }

    /**
     * Copy persisted user settings into [GameState] so the current match uses
     * the settings the host configured in-app.
     */
    private fun applyMatchSettings() {
        try {
            gameState.settings = GameSettingsStore(appContext).load()
        } catch (t: Throwable) {
            listener.onLog("applyMatchSettings: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun runHostAction(block: () -> Unit) {
        try { block() } catch (t: Throwable) {
            listener.onLog("host action: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Broadcast del comienzo de ronda PERSONALIZADO por conexion: cada
     * jugador (y el anfitrión) recibe su palabra en `yourWord`; TV y
     * conexiones sin rol reciben el mensaje base.
     */
    private fun broadcastRoundStart() {
        val base = buildRoundStartMsg()
        val remaining = gameState.remainingSeconds()
        for (conn in safeConnections()) {
            val ctx = (conn.getAttachment() as? ClientContext) ?: continue
            val msg = JSONObject(base.toString()) // copia mutable por conexion
            msg.put("remainingSec", remaining)
            when (ctx.role) {
                Role.PLAYER -> {
                    val pid = ctx.playerId
                    if (pid != null) {
                        gameState.assignWordIfActive(pid)
                        val ww = gameState.getPlayer(pid)?.currentWord
                        msg.put("yourWord", ww ?: JSONObject.NULL)
                    }
                    try { conn.send(msg.toString()) } catch (_: Throwable) {}
                }
                Role.HOST -> {
                    val hid = hostPlayerId()
                    if (hid != null) {
                        val ww = gameState.getPlayer(hid)?.currentWord
                        msg.put("yourWord", ww ?: JSONObject.NULL)
                    }
                    try { conn.send(msg.toString()) } catch (_: Throwable) {}
                }
                Role.TV, Role.UNKNOWN -> {
                    // TV: mensaje base sin yourWord.
                    try { conn.send(msg.toString()) } catch (_: Throwable) {}
                }
            }
        }
    }

    fun hostEndGame() = runHostAction {
        tickHandle?.cancel(false)
        gameState.endGame()
        broadcastAll(buildGameEndMsg())
    }

    /** Anfitrión: termina la ronda en curso (solo en ACTIVE). */
    fun hostEndCurrentRound() = runHostAction {
        if (gameState.phase != Phase.ACTIVE) return@runHostAction
        tickHandle?.cancel(false)
        gameState.endRound()
        broadcastAll(buildRoundEndMsg())
    }

    fun hostBackToLobby() {
        gameState.resetToLobby()
        broadcastLobby()
    }

    // ---- Host player ----
    @Volatile private var hostPlayerId: String? = null

    /**
     * El anfitrión también juega en su móvil: registramos su alias en el
     * lobby (sin socket) y guardamos su id para que la Activity pueda
     * interactuar con los métodos `hostSend*` directamente.
     */
    fun registerHostPlayer(nickname: String, avatarId: Int = -1): GameState.PlayerInfo? {
        val info = gameState.addPlayer(nickname).first
            ?: return null
        gameState.setConnected(info.id, true)
        gameState.setHostFlag(info.id, true)
        if (avatarId >= 0) gameState.setAvatar(info.id, avatarId)
        hostPlayerId = info.id
        notifyRosterChanged()
        return info
    }

    /** Actualiza el avatar del anfitrión en su fila local. No-op si aún no se registró. */
    fun hostSetAvatar(avatarId: Int) {
        val hid = hostPlayerId ?: return
        if (avatarId < 0) return
        gameState.setAvatar(hid, avatarId)
        notifyRosterChanged()
    }

    /**
     * Cambia el alias del anfitrión desde los Ajustes del juego. Devuelve el
     * [PlayerInfo] actualizado (o el actual si solo cambian mayúsculas) o
     * `null` si es inválido, no hay host registrado o el renombrado falla.
     */
    fun updateHostNickname(newNickname: String): GameState.PlayerInfo? {
        val hid = hostPlayerId ?: return null
        val next = newNickname.trim()
        if (next.isEmpty()) return null
        val pi = gameState.getPlayer(hid) ?: return null
        if (pi.nickname.equals(next, ignoreCase = true)) return pi
        if (!gameState.renamePlayer(hid, next)) return null
        notifyRosterChanged()
        return gameState.getPlayer(hid)
    }

    /** Devuelve el id del anfitrión si ya se registró, o `null`. */
    fun hostPlayerId(): String? = hostPlayerId

    /**
     * El anfitrión (en su móvil) envía un snapshot de su canvas propio.
     * Broadcastea el DRAWING a las conexiones TV y HOST.
     */
    fun hostSendSnapshot(dataUrl: String) {
        val pid = hostPlayerId ?: return
        gameState.updateSnapshot(pid, dataUrl)
        val msg = JSONObject()
            .put("type", "DRAWING")
            .put("playerId", pid)
            .put("dataUrl", dataUrl)
        for (conn in safeConnections()) {
            val ctx = conn.getAttachment() as? ClientContext ?: continue
            when (ctx.role) {
                Role.TV, Role.HOST -> try { conn.send(msg.toString()) } catch (_: Throwable) {}
                else -> {}
            }
        }
    }

    /** Anfitrión (desde su móvil) prueba un guess. */
    fun hostSendGuess(targetId: String, text: String): GuessOutcome {
        val pid = hostPlayerId ?: return GuessOutcome.InvalidTarget(targetId)
        val outcome = gameState.resolveGuess(pid, targetId, text)
        applyGuessOutcome(null, outcome)
        return outcome
    }

    // ---- 1-second drawing clock tick ----

    private fun startTickLoop() {
        tickHandle?.cancel(false)
        tickHandle = scheduler.scheduleAtFixedRate({
            try {
                when (gameState.phase) {
                    Phase.ACTIVE -> {
                        val remaining = gameState.remainingSeconds()
                        if (remaining <= 0) {
                            if (gameState.settings.autoEndOnTimeout) {
                                gameState.endRound()
                                broadcastAll(buildRoundEndMsg())
                                tickHandle?.cancel(false)
                            } else {
                                broadcastAll(buildTickMsg(0))
                            }
                        } else {
                            broadcastAll(buildTickMsg(remaining))
                        }
                    }
                    else -> {
                        tickHandle?.cancel(false)
                    }
                }
            } catch (t: Throwable) {
                listener.onLog("Tick error: ${t.message}")
            }
        }, 0L, 1L, TimeUnit.SECONDS)
    }

    // ---- Dispatch of incoming client messages ----

    internal fun dispatch(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        when (obj.optString("type")) {
            "JOIN" -> handleJoin(conn, ctx, obj)
            "SUBSCRIBE" -> handleSubscribe(conn, ctx, obj)
            "DRAWING" -> handleDrawing(conn, ctx, obj)
            "GUESS" -> handleGuess(conn, ctx, obj)
            "START_GAME" -> handleHostStart(conn, ctx, obj)
            "NEXT_ROUND" -> handleHostNext(conn, ctx, obj)
            "END_GAME" -> handleHostEnd(conn, ctx, obj)
            "PING" -> conn.send(JSONObject().put("type", "PONG").toString())
            else -> conn.send(JSONObject()
                .put("type", "ERROR")
                .put("code", "UNKNOWN_TYPE")
                .put("message", "Unknown message type: ${obj.optString("type")}")
                .toString())
        }
    }

    /**
     * SUBSCRIBE - watcher (TV / spectator). Mandamos el estado actual y, en
     * ACTIVE, reenviamos los snapshots de la ronda en curso para que la TV
     * vea lo que ya se dibujó.
     *
     * El flag `lite` omite ese reenvío de snapshots en ACTIVE.
     */
    private fun handleSubscribe(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        listener.onLog("WS subscribe role=${ctx.role}")
        val lite = obj.optBoolean("lite", false)
        when (gameState.phase) {
            Phase.LOBBY -> conn.send(buildLobbyMsg().toString())
            Phase.ACTIVE -> {
                conn.send(buildRoundStartMsg().toString())
                conn.send(buildSolveCountsMsg().toString())
                if (lite) return
                for ((pid, url) in gameState.snapshotsForReplay()) {
                    val msg = JSONObject()
                        .put("type", "DRAWING")
                        .put("playerId", pid)
                        .put("dataUrl", url)
                    try { conn.send(msg.toString()) } catch (_: Throwable) { /* conn cerrada */ }
                }
            }
            Phase.SCORES -> {
                // Enviamos ROUND_END con la tabla de la ronda terminada.
                conn.send(buildRoundEndMsg().toString())
            }
            Phase.ENDED -> {
                conn.send(buildGameEndMsg().toString())
            }
        }
    }

    private fun handleJoin(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        val nick = obj.optString("nickname").trim()
        if (nick.isEmpty()) {
            sendError(conn, "NICKNAME_REQUIRED", "El apodo es obligatorio")
            return
        }
        // Idempotente: si ya hay playerId en esta conexion, no duplicamos.
        if (ctx.playerId != null) return
        // Recordamos el idioma del cliente; se reenvía en el WELCOME.
        ctx.lang = WordList.Lang.fromCode(obj.optString("lang", "es"))
        val pickedAvatar = obj.optInt("avatarId", -1).coerceIn(-1, 79)

        // Si el apodo corresponde a un jugador existente que se puede
        // re-atachar, reutilizamos ese jugador.
        val reattach = gameState.reattachByNickname(nick)
        if (reattach != null) {
            if (pickedAvatar >= 0) gameState.setAvatar(reattach.id, pickedAvatar)
            // Cierra TODAS las posibles conexiones viejas que apunten a este
            // mismo playerId.
            for (old in otherConnectionsFor(reattach.id, except = conn)) {
                try { old.close() } catch (_: Throwable) {}
            }
            attachExistingPlayer(conn, ctx, reattach.id, reattach.nickname)
            return
        }

        // No re-attach: nuevo jugador. Bloqueamos nuevos jugadores en
        // SCORES/ENDED hasta que el anfitrión vuelva a la sala.
        if (gameState.phase == Phase.SCORES || gameState.phase == Phase.ENDED) {
            sendError(conn, "GAME_IN_PROGRESS", "Espera a que el host vuelva a la sala")
            return
        }

        // Prueba crear el jugador. Falla con NICKNAME_TAKEN / GAME_FULL.
        val (info, err) = gameState.addPlayer(nick)
        if (info == null) {
            // Si el error es NICKNAME_TAKEN y ese apodo pertenece al
            // anfitrión, lo reclamamos.
            if (err == "NICKNAME_TAKEN") {
                val hid = hostPlayerId()
                val hostPlayer = hid?.let { gameState.getPlayer(it) }
                if (hostPlayer != null && hostPlayer.nickname.equals(nick, ignoreCase = true)) {
                    if (pickedAvatar >= 0) gameState.setAvatar(hostPlayer.id, pickedAvatar)
                    attachExistingPlayer(conn, ctx, hostPlayer.id, hostPlayer.nickname)
                    return
                }
            }
            val msg = when (err) {
                "NICKNAME_TAKEN" -> "Ese apodo ya está en uso"
                "GAME_FULL" -> "La partida ya tiene 15 jugadores"
                else -> "No se pudo unir"
            }
            sendError(conn, err ?: "NICKNAME_REQUIRED", msg)
            return
        }
        ctx.playerId = info.id
        ctx.nickname = info.nickname
        gameState.setConnected(info.id, true)
        if (pickedAvatar >= 0) gameState.setAvatar(info.id, pickedAvatar)

        // welcome + current room state
        conn.send(buildWelcomeMsg(info.id, ctx.lang).toString())
        sendCurrentStateTo(conn, info.id)
        notifyRosterChanged()
    }

    /** Devuelve todas las conexiones actualmente atachadas a `playerId` salvo `except`. */
    internal fun otherConnectionsFor(playerId: String, except: WebSocket): List<WebSocket> =
        safeConnections().filter { c ->
            c !== except && (c.getAttachment<Any?>() as? ClientContext)?.playerId == playerId
        }

    /**
     * Re-adjunta un socket a un [PlayerInfo] existente. Manda WELCOME, el
     * estado actual de la sala (ROUND_START con su palabra y su último
     * snapshot, LOBBY si estamos en lobby, etc.) y avisa del roster
     * actualizado.
     */
    private fun attachExistingPlayer(
        conn: WebSocket,
        ctx: ClientContext,
        existingId: String,
        existingNick: String,
    ) {
        ctx.playerId = existingId
        ctx.nickname = existingNick
        gameState.setConnected(existingId, true)
        conn.send(buildWelcomeMsg(existingId, ctx.lang).toString())
        // Re-enviar el estado actual para que el cliente se ancle en el
        // punto donde está la partida.
        sendCurrentStateTo(conn, existingId)
        notifyRosterChanged()
        listener.onLog("WS re-attached to existing player $existingId ($existingNick)")
    }

    /**
     * Envía al [conn] recién conectado (o reconectado) el estado visible
     * de la sala para su [playerId]. Si la ronda está activa, le asigna
     * palabra si hace falta y reenvía su último snapshot para que el
     * canvas se restaure.
     */
    private fun sendCurrentStateTo(conn: WebSocket, playerId: String) {
        when (gameState.phase) {
            Phase.LOBBY -> conn.send(buildLobbyMsg().toString())
            Phase.ACTIVE -> {
                gameState.assignWordIfActive(playerId)
                val player = gameState.getPlayer(playerId)
                val solved = JSONArray().apply {
                    gameState.solvedTargetsFor(playerId).forEach { put(it) }
                }
                val roundMsg = buildRoundStartMsg()
                    .put("yourWord", player?.currentWord ?: JSONObject.NULL)
                    .put("remainingSec", gameState.remainingSeconds())
                    .put("resumeSnapshot", player?.lastSnapshotUrl ?: JSONObject.NULL)
                    // Objetivos que este jugador ya adivinó.
                    .put("solvedTargetIds", solved)
                conn.send(roundMsg.toString())
            }
            // En SCORES y ENDED reenviamos la tabla correspondiente.
            Phase.SCORES -> conn.send(buildRoundEndMsg().toString())
            Phase.ENDED -> conn.send(buildGameEndMsg().toString())
        }
    }

    private fun handleDrawing(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        val pid = ctx.playerId ?: return
        val url = obj.optString("dataUrl", "")
        if (url.isEmpty()) return
        gameState.updateSnapshot(pid, url)
        val msg = JSONObject()
            .put("type", "DRAWING")
            .put("playerId", pid)
            .put("dataUrl", url)
        for (c in safeConnections()) {
            val cctx = c.getAttachment() as? ClientContext ?: continue
            when (cctx.role) {
                Role.TV, Role.HOST -> try { c.send(msg.toString()) } catch (_: Throwable) {}
                else -> {}
            }
        }
    }

    /** El jugador envía un guess; sin targetId se prueba contra cualquier objetivo. */
    private fun handleGuess(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        val guesser = ctx.playerId ?: return
        val targetId = obj.optString("targetId", "")
        val text = obj.optString("text", "")
        if (text.isEmpty()) return
        val outcome = if (targetId.isEmpty()) {
            gameState.resolveGuessAnyTarget(guesser, text)
        } else {
            gameState.resolveGuess(guesser, targetId, text)
        }
        applyGuessOutcome(conn, outcome)
    }

    /** START_GAME from a WebSocket client with the HOST role. */
    private fun handleHostStart(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        if (ctx.role != Role.HOST) {
            sendError(conn, "NOT_HOST", "Solo el host puede iniciar la partida")
            return
        }
        hostStartGame(WordList.Lang.fromCode(obj.optString("lang", "es")))
    }

    private fun handleHostNext(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        if (ctx.role != Role.HOST) {
            sendError(conn, "NOT_HOST", "Solo el host puede continuar")
            return
        }
        hostNextRound(WordList.Lang.fromCode(obj.optString("lang", "es")))
    }

    private fun handleHostEnd(conn: WebSocket, ctx: ClientContext, obj: JSONObject) {
        if (ctx.role != Role.HOST) {
            sendError(conn, "NOT_HOST", "Solo el host puede finalizar")
            return
        }
        hostEndGame()
    }

    // ---- Broadcast helpers ----
    private fun sendError(conn: WebSocket, code: String, message: String) {
        val msg = JSONObject()
            .put("type", "ERROR").put("code", code).put("message", message)
        try {
            conn.send(msg.toString())
        } catch (_: Throwable) { /* conn ya cerrada */ }
    }

    private fun broadcastError(code: String, message: String) {
        broadcastAll(JSONObject()
            .put("type", "ERROR").put("code", code).put("message", message))
    }

    fun broadcastAll(msg: JSONObject) {
        val text = msg.toString()
        for (conn in safeConnections()) {
            try { conn.send(text) } catch (_: Throwable) { /* conn ya cerrada */ }
        }
    }

    fun broadcastLobby() = broadcastAll(buildLobbyMsg())

    /** Avisa del cambio del roster a quien corresponda según la fase. */
    fun notifyRosterChanged() {
        when (gameState.phase) {
            Phase.ACTIVE -> broadcastAll(buildRosterMsg())
            Phase.LOBBY -> broadcastLobby()
            else -> {} // SCORES/ENDED: no se envía nada
        }
    }

    /** Envía a la primera conexión atachada a `playerId`. */
    fun sendTo(playerId: String, msg: JSONObject) {
        val text = msg.toString()
        for (conn in safeConnections()) {
            val ctx = conn.getAttachment<Any?>() as? ClientContext ?: continue
            if (ctx.playerId != playerId) continue
            try { conn.send(text) } catch (_: Throwable) {}
            break // lo encontramos, salimos
        }
    }

    /**
     * Snapshot tolerante a concurrencia: si Java-WebSocket lanza
     * [ConcurrentModificationException] reintentamos hasta 5 veces y si
     * agota los intentos devolvemos el último snapshot cacheado.
     */
    private fun snapshotConnections(): List<WebSocket> {
        for (intento in 1..5) {
            try {
                val snapshot = ArrayList<WebSocket>(wsServer.connections)
                cachedConnections = snapshot
                return snapshot
            } catch (e: ConcurrentModificationException) {
                // modificada por un cierre/apertura en curso - espera + reintenta.
                try { Thread.sleep(1L * intento) } catch (_: InterruptedException) {}
            } catch (_: Throwable) {
                // Cualquier otra cosa (raro) - salimos con el cache.
                return cachedConnections
            }
        }
        return cachedConnections
    }

    /**
     * Lista segura de conexiones abiertas: filtra las cerradas y si el
     * snapshot explota usa el cache anterior.
     */
    private fun safeConnections(): List<WebSocket> {
        return try {
            snapshotConnections().filter { c ->
                try { c.isOpen } catch (_: Throwable) { false }
            }
        } catch (_: Throwable) {
            cachedConnections
        }
    }

    // ---- Outbound message builders ----

    fun buildRoundStartMsg(): JSONObject {
        val arr = JSONArray()
        for (p in gameState.playerListForRoundStart()) {
            val safeNick = p.nickname.ifBlank { "?" }
            arr.put(JSONObject()
                .put("id", p.id)
                .put("nickname", safeNick)
                .put("connected", p.connected)
                .put("isHost", p.isHost)
                .put("score", gameState.liveTotalFor(p.id))
                .put("avatarId", p.avatarId))
        }
        // yourWord es PER-PLAYER y se inyecta por conexion.
        return JSONObject()
            .put("type", "ROUND_START")
            .put("round", gameState.getRound())
            .put("durationSec", gameState.settings.roundDurationSec)
            .put("endsAt", gameState.getRoundEndsAt())
            .put("players", arr)
    }

    fun buildRosterMsg(): JSONObject {
        val arr = JSONArray()
        for (p in gameState.playerListForRoundStart()) {
            val safeNick = p.nickname.ifBlank { "?" }
            arr.put(JSONObject()
                .put("id", p.id)
                .put("nickname", safeNick)
                .put("connected", p.connected)
                .put("isHost", p.isHost)
                .put("score", gameState.liveTotalFor(p.id))
                .put("avatarId", p.avatarId))
        }
        return JSONObject().put("type", "ROSTER").put("players", arr)
    }

    fun buildTickMsg(remaining: Int): JSONObject = JSONObject()
        .put("type", "TICK")
        .put("remainingSec", remaining)

    fun buildRoundEndMsg(): JSONObject {
        val arr = JSONArray()
        for (rs in gameState.buildScoreboard()) {
            val bd = JSONArray()
            for (b in rs.breakdown) {
                // otherPlayerId/otherPlayerName may be null; sent as JSON null.
                bd.put(JSONObject()
                    .put("description", b.description)
                    .put("points", b.points)
                    .put("otherPlayerId", b.otherPlayerId ?: JSONObject.NULL)
                    .put("otherPlayerName", b.otherPlayerName ?: JSONObject.NULL))
            }
            val p = gameState.getPlayer(rs.playerId)
            val safeNick = rs.nickname.ifBlank { "?" }
            arr.put(JSONObject()
                .put("id", rs.playerId)
                .put("nickname", safeNick)
                .put("isHost", p?.isHost ?: false)
                .put("avatarId", p?.avatarId ?: -1)
                .put("total", rs.total)
                .put("roundPoints", rs.roundPoints)
                .put("word", rs.word)
                .put("breakdown", bd))
        }
        return JSONObject().put("type", "ROUND_END").put("scores", arr)
    }

    /** Mensaje final de la partida. */
    fun buildGameEndMsg(): JSONObject {
        val arr = JSONArray()
        for (rs in gameState.buildScoreboard()) {
            val p = gameState.getPlayer(rs.playerId)
            val safeNick = rs.nickname.ifBlank { "?" }
            arr.put(JSONObject()
                .put("id", rs.playerId)
                .put("nickname", safeNick)
                .put("isHost", p?.isHost ?: false)
                .put("avatarId", p?.avatarId ?: -1)
                .put("total", rs.total)
                .put("word", rs.word))
        }
        return JSONObject().put("type", "GAME_END").put("scores", arr)
    }

    fun buildLobbyMsg(): JSONObject {
        val arr = JSONArray()
        for (p in gameState.lobbySnapshot()) {
            val pid = p["id"] as String
            val pi = gameState.getPlayer(pid)
            val safeNick = (pi?.nickname ?: (p["nickname"] as? String).orEmpty())
                .ifBlank { "?" }
            arr.put(JSONObject(p)
                .put("nickname", safeNick)
                .put("isHost", pi?.isHost ?: false)
                .put("avatarId", pi?.avatarId ?: -1))
        }
        return JSONObject().put("type", "LOBBY").put("players", arr)
    }

    /** Emit the per-target solve counters of the current round. */
    fun buildSolveCountsMsg(): JSONObject {
        val arr = JSONArray()
        for ((targetId, count) in gameState.solveCountsSnapshot()) {
            arr.put(JSONObject().put("targetId", targetId).put("count", count))
        }
        return JSONObject().put("type", "SOLVE_COUNTS").put("counts", arr)
    }

    fun buildWelcomeMsg(playerId: String, lang: WordList.Lang): JSONObject =
        JSONObject()
            .put("type", "WELCOME")
            .put("playerId", playerId)
            .put("serverTime", System.currentTimeMillis())
            .put("lang", lang.code)

    /** Encapsulates how a resolveGuess outcome reaches the right clients. */
    fun applyGuessOutcome(fromConn: WebSocket?, outcome: GuessOutcome) {
        when (outcome) {
            is GuessOutcome.Correct -> {
                val msg = JSONObject()
                    .put("type", "GUESS_RESULT")
                    .put("targetId", outcome.targetId)
                    .put("targetName", outcome.targetName)
                    .put("correct", true)
                    .put("byPlayerId", outcome.byPlayerId)
                    .put("byPlayerName", outcome.byPlayerName)
                    .put("pointsAwarded", outcome.pointsGuesser)
                    .put("pointsTarget", outcome.pointsTarget)
                    .put("remainingSec", outcome.remainingSec)
                broadcastAll(msg)
                // Actualiza contadores de aciertos y roster.
                broadcastAll(buildSolveCountsMsg())
                broadcastAll(buildRosterMsg())
            }
            is GuessOutcome.Incorrect -> {
                // Solo el jugador que falló recibe el resultado.
                if (fromConn != null) {
                    val msg = JSONObject()
                        .put("type", "GUESS_RESULT")
                        .put("targetId", outcome.targetId)
                        .put("correct", false)
                    if (outcome.hint != null) msg.put("hint", outcome.hint)
                    try { fromConn.send(msg.toString()) } catch (_: Throwable) {}
                }
            }
            is GuessOutcome.AlreadySolved -> {
                if (fromConn != null) {
                    val targetPlayer = gameState.getPlayer(outcome.targetId)
                    val targetName = targetPlayer?.nickname ?: ""
                    val msg = JSONObject()
                        .put("type", "GUESS_RESULT")
                        .put("targetId", outcome.targetId)
                        .put("targetName", targetName)
                        .put("correct", false)
                        .put("alreadySolved", true)
                    try { fromConn.send(msg.toString()) } catch (_: Throwable) {}
                }
            }
            is GuessOutcome.NoMatch -> {
                // Sin coincidencia: devolvemos los objetivos cercanos con su distancia.
                if (fromConn != null) {
                    val nearArr = JSONArray()
                    for (n in outcome.near) {
                        nearArr.put(JSONObject()
                            .put("targetId", n.targetId)
                            .put("distance", n.distance))
                    }
                    val msg = JSONObject()
                        .put("type", "GUESS_RESULT")
                        .put("correct", false)
                        .put("noMatch", true)
                        .put("near", nearArr)
                    try { fromConn.send(msg.toString()) } catch (_: Throwable) {}
                }
            }
            is GuessOutcome.Cooldown -> {
                if (fromConn != null) sendError(fromConn, "COOLDOWN", "Espera un momento")
            }
            is GuessOutcome.InvalidTarget -> {
                if (fromConn != null) sendError(fromConn, "INVALID_TARGET",
                    "Objetivo no válido")
            }
        }
    }

}
