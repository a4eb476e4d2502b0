package com.daltavio.server

import android.content.Context
import com.daltavio.util.GameSettings
import com.daltavio.util.HostDisplay
import com.daltavio.util.levenshtein
import com.daltavio.util.normalizeForMatch
import java.io.IOException
import java.util.UUID

/**
 * Estado autoritativo del juego, vive en el host.
 *
 *  - Una palabra por ronda por jugador.
 *  - Adivinar correctamente: el adivinador obtiene puntos por velocidad
 *    (`pointsPerMinute * segundosRestantes / 60`, redondeado hacia arriba)
 *    más los bonus configurados; el dueño del dibujo gana
 *    `drawPointsPerSolve` por cada acierto recibido.
 *  - Cada par (adivinador, objetivo) se puede resolver una sola vez por ronda.
 *  - Cooldown de 200 ms entre intentos para evitar abuso.
 *
 * **Concurrencia:** todas las lecturas y mutaciones se hacen bajo [lock].
 */
class GameState(private val appContext: Context) {

    enum class Phase { LOBBY, ACTIVE, SCORES, ENDED }

    data class PlayerInfo(
        val id: String,
        var nickname: String,
        var score: Int = 0,
        /** Puntos obtenidos en la ronda. */
        var roundScore: Int = 0,
        /** Palabra actual asignada al jugador. */
        var currentWord: String? = null,
        var lastSnapshotUrl: String? = null,
        var lastSnapshotAt: Long = 0L,
        /**
         * Conexión actual del jugador. Al desconectarse se conserva en el
         * registro para poder reconectarlo por nickname; los desconectados
         * se borran del mapa al volver al LOBBY.
         */
        var connected: Boolean = true,
        /** `true` solo para el dueño del servidor. */
        var isHost: Boolean = false,
        /** Avatar elegido, -1 si todavía no se asignó. */
        var avatarId: Int = -1,
        /**
         * Últimas palabras que se le asignaron al jugador, para evitar
         * repeticiones cercanas entre rondas. El deque se actualiza y se
         * recorta en cada asignación.
         */
        val recentWords: ArrayDeque<String> = ArrayDeque()
    )

    /** Tamaño máximo del historial de "últimas palabras vistas" por jugador. */
    private val recentWordsMax = 5

    data class RoundScore(
        val playerId: String,
        val nickname: String,
        val total: Int,
        val roundPoints: Int,
        val breakdown: List<ScoreEntry>,
        val word: String
    )

    data class ScoreEntry(
        val description: String,
        val points: Int,
        val otherPlayerId: String? = null,
        /** Nombre del otro jugador involucrado en la entrada, si lo hay. */
        val otherPlayerName: String? = null
    )

    private val lock = Any()
    private val players = linkedMapOf<String, PlayerInfo>()
    var phase: Phase = Phase.LOBBY
        private set
    private var round: Int = 0
    private var roundEndsAt: Long = 0L

    val minPlayersToStart: Int get() = 2

    /** El idioma que se usa para sortear palabras. Por defecto español. */
    var currentLang: WordList.Lang = WordList.Lang.SPANISH

    /**
     * Mazo tipo Uno: en vez de muestrear con `random()` a pelo, barajamos la
     * lista completa en memoria y repartimos del frente. Cuando se vacía se
     * vuelve a barajar. Así cada palabra sale una vez antes de repetirse.
     * `wordBagLang` rastrea con qué idioma se armó el mazo; si el idioma
     * cambia, lo reconstruimos.
     */
    private val wordBag: ArrayDeque<String> = ArrayDeque()
    private var wordBagLang: WordList.Lang? = null

    /**
     * Ajustes de la partida: duración de la ronda, puntaje por minuto, bonus
     * por primer dibujo, bonus por primer acierto y puntos por dibujo
     * adivinado. Por defecto = [GameSettings.DEFAULT].
     */
    var settings: GameSettings = GameSettings.DEFAULT
        set(value) = synchronized(lock) { field = value }

    // ----- Anti-abuso -----
    /** Última vez que el adivinador X intentó guessear al objetivo Y. */
    private val lastGuessAt = HashMap<Pair<String, String>, Long>()
    /** Última vez que el adivinador X intentó cualquier guess en la ronda. */
    private val lastAnyGuessAt = HashMap<String, Long>()
    /** Pares solved en la ronda actual: (adivinador, dibujo). */
    private val solved = HashSet<Pair<String, String>>()

    /**
     * Registro de quién resolvió el dibujo de cada target en la ronda
     * actual. Sirve para otorgar el [GameSettings.firstSolverBonus] al primer
     * acertante. Poblado en [resolveGuessLocked] cuando hay SOLVE correcto.
     */
    private val firstSolvedBy = HashMap<String, String>()

    /** Contador de cuántos adivinaron la palabra de cada target en esta ronda. */
    private val solveCountBy = HashMap<String, Int>()

    /** Cuándo termina la ronda actual (epoch millis). */
    fun getRoundEndsAt(): Long = roundEndsAt

    /** Número de ronda actual (1, 2, 3...). */
    fun getRound(): Int = round

    /**
     * Reattaches a disconnected player by nickname and marks it as
     * connected. Returns the matched player (with its original id and
     * score) or null; a connected player's nickname stays taken.
     */
    fun reattachByNickname(nickname: String): PlayerInfo? = synchronized(lock) {
        val want = nickname.trim()
        val match = players.values.firstOrNull { !it.connected && it.nickname.equals(want, ignoreCase = true) }
        match?.also { it.connected = true }
    }

    fun setHostFlag(id: String, isHost: Boolean) = synchronized(lock) {
        players[id]?.isHost = isHost
    }

    fun setAvatar(id: String, avatarId: Int) = synchronized(lock) {
        players[id]?.avatarId = avatarId
    }

    fun getAllPlayers(): List<PlayerInfo> = synchronized(lock) { players.values.toList() }
    fun getPlayer(id: String): PlayerInfo? = synchronized(lock) { players[id] }

    fun addPlayer(nickname: String): Pair<PlayerInfo?, String?> = synchronized(lock) {
        val trimmed = nickname.trim()
        if (trimmed.isEmpty()) return null to "NICKNAME_REQUIRED"
        if (players.values.any { it.nickname.equals(trimmed, ignoreCase = true) }) {
            return null to "NICKNAME_TAKEN"
        }
        if (players.size >= 15) return null to "GAME_FULL"
        val id = UUID.randomUUID().toString().take(8)
        val info = PlayerInfo(id = id, nickname = trimmed)
        players[id] = info
        info to null
    }
    fun removePlayer(id: String) = synchronized(lock) {
        if (players.remove(id) != null) {
            lastGuessAt.keys.removeAll { it.first == id || it.second == id }
            lastAnyGuessAt.remove(id)
            solved.removeAll { it.first == id || it.second == id }
            roundBreakdown.remove(id)
        }
    }

    fun setConnected(id: String, connected: Boolean) = synchronized(lock) {
        players[id]?.connected = connected
    }

    /**
     * Asigna una palabra al jugador [playerId] si la ronda está activa y
     * todavía no tiene una. Devuelve false si no hay ronda activa o el
     * jugador no existe.
     */
    fun assignWordIfActive(playerId: String): Boolean = synchronized(lock) {
        if (phase != Phase.ACTIVE) return false
        val p = players[playerId] ?: return false
        if (p.currentWord != null) return true
        // Esquivamos las palabras que acaba de ver este jugador y las que
        // ya están tomadas en la ronda (no queremos dos idénticas).
        val usedInRound = players.values.mapNotNull { it.currentWord }.toSet()
        val chosen = drawWord(usedInRound, p.recentWords.toSet())
        p.currentWord = chosen
        p.recentWords.addLast(chosen)
        if (p.recentWords.size > recentWordsMax) p.recentWords.removeFirst()
        true
    }

    fun renamePlayer(id: String, newNickname: String): Boolean = synchronized(lock) {
        val trimmed = newNickname.trim()
        if (trimmed.isEmpty()) return@synchronized false
        val current = players[id] ?: return@synchronized false
        if (current.nickname.equals(trimmed, ignoreCase = true)) return@synchronized true
        val clash = players.values.any { it.id != id && it.nickname.equals(trimmed, ignoreCase = true) }
        if (clash) return@synchronized false
        current.nickname = trimmed
        true
    }

    fun updateSnapshot(playerId: String, dataUrl: String) {
        synchronized(lock) {
            players[playerId]?.let {
                it.lastSnapshotUrl = dataUrl
                it.lastSnapshotAt = System.currentTimeMillis()
            }
        }
    }

    fun lobbySnapshot(): List<Map<String, Any?>> = synchronized(lock) {
        players.values.map {
            mapOf(
                "id" to it.id,
                "nickname" to it.nickname,
                "connected" to it.connected,
                "isHost" to it.isHost,
                "avatarId" to it.avatarId
            )
        }
    }

    fun activePlayerCount(): Int = synchronized(lock) {
        players.values.count { it.connected }
    }

    /** Último snapshot de cada jugador que envió uno (id → data URL). */
    fun snapshotsForReplay(): Map<String, String> = synchronized(lock) {
        players.values.mapNotNull { p -> p.lastSnapshotUrl?.let { p.id to it } }.toMap()
    }

    /** Copia del mapa de conteos por target, para snapshot masivo. */
    fun solveCountsSnapshot(): Map<String, Int> = synchronized(lock) {
        HashMap(solveCountBy)
    }

    /** IDs de los objetivos ya acertados por [guesserId] en esta ronda. */
    fun solvedTargetsFor(guesserId: String): List<String> = synchronized(lock) {
        solved.asSequence().filter { it.first == guesserId }.map { it.second }.toList()
    }

    /**
     * Jugadores conectados, más los desconectados que todavía tienen una
     * palabra asignada en una ronda activa.
     */
    fun playerListForRoundStart(): List<PlayerInfo> = synchronized(lock) {
        players.values.filter { it.connected || phase == Phase.ACTIVE && it.currentWord != null }
    }

    fun startRound(): Boolean = synchronized(lock) {
        val active = players.values.filter { it.connected }
        if (active.size < minPlayersToStart) return@synchronized false
        round += 1
        solved.clear()
        lastGuessAt.clear()
        lastAnyGuessAt.clear()
        roundBreakdown.clear()
        firstSolvedBy.clear()
        solveCountBy.clear()
        players.values.forEach {
            it.roundScore = 0
            it.currentWord = null
            it.lastSnapshotUrl = null
            it.lastSnapshotAt = 0L
        }
        // Asignamos al azar pero esquivando dos cosas a la vez:
        //   1) palabras que ya salieron en el mismo startRound (no queremos
        //      que dos jugadores reciban la misma palabra en la misma ronda),
        //   2) las últimas N palabras que ESE jugador ya vio en rondas
        //      anteriores.
        val usedWords = mutableSetOf<String>()
        active.forEach { p ->
            val chosen = drawWord(usedWords, p.recentWords.toSet())
            p.currentWord = chosen
            usedWords += chosen
            p.recentWords.addLast(chosen)
            if (p.recentWords.size > recentWordsMax) p.recentWords.removeFirst()
        }

        phase = Phase.ACTIVE
        roundEndsAt = System.currentTimeMillis() + settings.roundDurationSec * 1000L
        true
    }

    fun endRound() = synchronized(lock) {
        if (phase != Phase.ACTIVE) return@synchronized
        phase = Phase.SCORES
        // Aplicar roundScore al total.
        for ((pid, entries) in roundBreakdown) {
            players[pid]?.let { p ->
                val gained = entries.sumOf { it.points }
                p.roundScore = gained
                p.score += gained
            }
        }
    }

    fun endGame() = synchronized(lock) { phase = Phase.ENDED }

    fun resetToLobby() = synchronized(lock) {
        players.entries.removeAll { !it.value.connected }
        phase = Phase.LOBBY
        round = 0
        roundEndsAt = 0L
        roundBreakdown.clear()
        solved.clear()
        lastGuessAt.clear()
        lastAnyGuessAt.clear()
        firstSolvedBy.clear()
        solveCountBy.clear()
        players.values.forEach {
            it.score = 0; it.roundScore = 0; it.currentWord = null
            it.lastSnapshotUrl = null
        }
    }

    /** Segundos restantes de la ronda en curso (redondeado hacia arriba). */
    fun remainingSeconds(): Int = synchronized(lock) {
        val ms = roundEndsAt - System.currentTimeMillis()
        if (ms <= 0) 0 else ((ms + 999) / 1000).toInt()
    }

    /**
     * Compara el guess contra las palabras activas de los demás jugadores,
     * sin que el adivinador elija target:
     *   - match exacto → se resuelve contra ese target con la misma
     *     puntuación que [resolveGuess].
     *   - distancia 1 o 2 contra targets aún no resueltos → devuelve las
     *     sugerencias "cercanas" sin marcar nada como solved.
     *   - sin match → NoMatch vacío.
     * Aplica su propio cooldown por adivinador.
     */
    @Throws(IOException::class)
    fun resolveGuessAnyTarget(guesserId: String, text: String): GuessOutcome = synchronized(lock) {
        if (phase != Phase.ACTIVE) return@synchronized GuessOutcome.InvalidTarget("")
        val g = normalizeForMatch(text)
        if (g.isEmpty()) return@synchronized GuessOutcome.InvalidTarget("")

        val now = System.currentTimeMillis()
        val lastAny = lastAnyGuessAt[guesserId] ?: 0L
        if (now - lastAny < 200L) {
            return@synchronized GuessOutcome.Cooldown("", 200L - (now - lastAny))
        }
        lastAnyGuessAt[guesserId] = now

        val candidates = players.values.filter { it.id != guesserId && !it.currentWord.isNullOrBlank() }

        // ¿Hay match exacto con alguna palabra activa de otro jugador?
        val exact = candidates.firstOrNull {
            normalizeForMatch(it.currentWord ?: "") == g
        }
        if (exact != null) {
            // Reuso el camino de resolveGuessLocked para que se otorguen
            // los puntos correctamente.
            return@synchronized resolveGuessLocked(guesserId, exact.id, text)
        }

        val near = candidates
            .filter { !solved.contains(guesserId to it.id) }
            .map { t -> t to levenshtein(g, normalizeForMatch(t.currentWord ?: "")) }
            .filter { (_, d) -> d in 1..2 }
            .map { (t, d) -> GuessOutcome.NoMatch.Near(t.id, d) }
        GuessOutcome.NoMatch(text, near)
    }

    /**
     * Intenta resolver un SOLVE. Aplica anti-abuso: cooldown, single-guess
     * por par, validación de fase.
     */
    @Throws(IOException::class)
    fun resolveGuess(guesserId: String, targetId: String, text: String): GuessOutcome = synchronized(lock) {
        resolveGuessLocked(guesserId, targetId, text)
    }

    /** Versión interna que asume que el caller ya tomó el lock. */
    @Throws(IOException::class)
    private fun resolveGuessLocked(guesserId: String, targetId: String, text: String): GuessOutcome {
        val guesser = players[guesserId] ?: return GuessOutcome.InvalidTarget(targetId)
        val target = players[targetId] ?: return GuessOutcome.InvalidTarget(targetId)
        if (phase != Phase.ACTIVE) return GuessOutcome.InvalidTarget(targetId)
        if (guesserId == targetId) return GuessOutcome.InvalidTarget(targetId)

        val pair = guesserId to targetId
        if (pair in solved) return GuessOutcome.AlreadySolved(targetId)

        val now = System.currentTimeMillis()
        val last = lastGuessAt[pair] ?: 0L
        if (now - last < 200L) {
            return GuessOutcome.Cooldown(targetId, 200L - (now - last))
        }
        lastGuessAt[pair] = now

        val targetWord = target.currentWord.orEmpty()
        val normalizedTarget = normalizeForMatch(targetWord)
        val normalizedGuess = normalizeForMatch(text)

        // Coincidencia exacta tras normalize (acentos, mayúsculas, espacios).
        val correct = normalizedGuess.isNotEmpty() && normalizedTarget.isNotEmpty() && normalizedGuess == normalizedTarget

        if (correct) {
            val remaining = remainingSecondsLocked()
            val speedBonus = settings.speedPoints(remaining)

            // Bonus por primer dibujo: el primer acierto de la RONDA da
            // bonus al adivinador.
            val isFirstDrawOfRound = solved.isEmpty()
            // Bonus por primer solver sobre ESE dibujo (independientemente
            // de cuándo en la ronda se resuelva). Si ya hubo otro acertante
            // antes, este no recibe el bonus.
            val isFirstSolverForTarget = firstSolvedBy.put(targetId, guesserId) == null

            solveCountBy[targetId] = (solveCountBy[targetId] ?: 0) + 1

            val guesserPoints = speedBonus +
                (if (isFirstDrawOfRound) settings.firstDrawBonus else 0) +
                (if (isFirstSolverForTarget) settings.firstSolverBonus else 0)

            val targetPoints = settings.drawPointsPerSolve

            solved += pair
            val who = if (isFirstSolverForTarget) "primero" else "también"
            val tName = HostDisplay.withSuffix(target.nickname, target.isHost)
            val gName = HostDisplay.withSuffix(guesser.nickname, guesser.isHost)
            roundBreakdown.getOrPut(guesserId) { mutableListOf() }.add(
                ScoreEntry("Adivinaste $who la palabra de $tName", guesserPoints, targetId, target.nickname)
            )
            roundBreakdown.getOrPut(targetId) { mutableListOf() }.add(
                ScoreEntry("$gName adivinó tu dibujo", targetPoints, guesserId, guesser.nickname)
            )
            return GuessOutcome.Correct(
                targetId = targetId,
                targetName = target.nickname,
                targetWord = target.currentWord ?: "",
                byPlayerId = guesserId,
                byPlayerName = guesser.nickname,
                pointsGuesser = guesserPoints,
                pointsTarget = targetPoints,
                remainingSec = remaining
            )
        }

        // Sin match exacto: pero si el guess está a muy poca distancia de
        // la palabra real, sugerimos al adivinador "casi" / "cerca". No
        // reportamos la distancia cruda, solo un label corto.
        val hint = if (normalizedGuess.isNotEmpty() && normalizedTarget.isNotEmpty()) {
            when (levenshtein(normalizedGuess, normalizedTarget)) {
                1 -> "casi"
                2 -> "cerca"
                else -> null
            }
        } else null
        return GuessOutcome.Incorrect(targetId, text, hint)
    }

    /** Igual que [remainingSeconds], para llamar con el lock ya tomado. */
    private fun remainingSecondsLocked(): Int {
        val ms = roundEndsAt - System.currentTimeMillis()
        return if (ms <= 0) 0 else ((ms + 999) / 1000).toInt()
    }

    /** Mapa de scores de la ronda (playerId → breakdown). */
    private val roundBreakdown = hashMapOf<String, MutableList<ScoreEntry>>()

    fun buildScoreboard(): List<RoundScore> = synchronized(lock) {
        val out = players.values.map { p ->
            RoundScore(
                playerId = p.id, nickname = p.nickname,
                total = p.score, roundPoints = p.roundScore,
                breakdown = roundBreakdown[p.id]?.toList().orEmpty(),
                word = p.currentWord.orEmpty()
            )
        }
        out.sortedWith(compareByDescending<RoundScore> { it.total }.thenBy { it.nickname })
    }

    /**
     * Total acumulado del jugador, incluyendo los puntos de la ronda en curso
     * (tras [endRound] ya están en el total).
     */
    fun liveTotalFor(playerId: String): Int = synchronized(lock) {
        val p = players[playerId] ?: return@synchronized 0
        val current = if (phase == Phase.ACTIVE) roundBreakdown[playerId].orEmpty().sumOf { it.points } else 0
        p.score + current
    }

    /**
     * Lista de jugadores para difundir. Las cifras reflejan los puntos en el
     * momento de la llamada (con la ronda en curso sumada).
     */
    fun snapshotForBroadcast(): List<Map<String, Any?>> = synchronized(lock) {
        players.values.map { p ->
            mapOf(
                "id" to p.id,
                "nickname" to p.nickname,
                "score" to liveTotalFor(p.id),
                "roundScore" to p.roundScore,
                "connected" to p.connected,
                "isHost" to p.isHost,
                "avatarId" to p.avatarId,
                "lastSnapshotAt" to p.lastSnapshotAt
            )
        }
    }

    fun setLang(lang: WordList.Lang) = synchronized(lock) { currentLang = lang }

    /**
     * Sortea una palabra del [currentLang] sacándola del FRENTE del mazo
     * barajado. Garantías:
     *  - El mazo se rearma solo cuando se vació o cuando el idioma cambia,
     *    así cada palabra sale una vez por "pasada" antes de repetirse.
     *  - [roundUsed]: palabras ya asignadas en la ronda actual → las SALTA
     *    moviéndolas al final.
     *  - [avoid]: palabras que ESE jugador vio recientemente (histórico
     *    cross-ronda) — las saltea con el mismo mecanismo.
     *  - Si se recorre el mazo entero sin opción libre, devolvemos la
     *    primera del mazo como último recurso (no bloqueamos el juego).
     */
    private fun drawWord(
        roundUsed: Set<String>,
        avoid: Set<String>
    ): String {
        val src = WordList.words(appContext, currentLang)
        if (src.isEmpty()) return ""
        // Reconstruir el mazo si está vacío o si el idioma cambió.
        if (wordBag.isEmpty() || wordBagLang != currentLang) {
            wordBag.clear()
            wordBagLang = currentLang
            wordBag.addAll(src.shuffled())
        }
        // Saltear `roundUsed + avoid` ciclando hasta dar con una libre.
        // Tope = tamaño actual del mazo: tras un ciclo completo, si NINGUNA
        // es válida tomamos la primera igual (no bloqueamos el juego).
        var skipped = 0
        val bagSize = wordBag.size
        while (skipped < bagSize) {
            val w = wordBag.removeFirst()
            if (w !in roundUsed && w !in avoid) return w
            wordBag.addLast(w)
            skipped++
        }
        return wordBag.removeFirstOrNull() ?: src.random()
    }
}
