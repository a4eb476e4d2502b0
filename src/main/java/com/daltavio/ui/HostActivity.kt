package com.daltavio.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.daltavio.R
import com.daltavio.databinding.ActivityHostBinding
import com.daltavio.server.GameServerListener
import com.daltavio.server.GameService
import com.daltavio.server.GameState
import com.daltavio.server.WordList
import com.daltavio.ui.widget.AvatarView
import com.daltavio.util.HostDisplay
import com.daltavio.util.LastHostStore
import com.daltavio.util.NetworkUtil
import com.daltavio.util.QRCodeGenerator
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.collections.ArrayDeque

/**
 * Pantalla del host. Levanta el servidor embebido, muestra IP + QR y gestiona
 * la partida y sus rondas.
 */
class HostActivity : AppCompatActivity(), GameServerListener {

    private lateinit var binding: ActivityHostBinding
    private var service: GameService? = null

    private val playerAdapter = PlayerRowAdapter()
    private val scoreAdapter = PlayerRowAdapter()
    private val logLines = ArrayDeque<String>()

    private var hostAvatarId: Int = 0
    private var hostIp: String = "?"

    @Volatile
    private var startThread: Thread? = null

    /**
     * Identifica la petición de QR más reciente. Cualquier generación que llegue
     * después con un token distinto se descarta en `runOnUiThread` (su dirección
     * IP ya cambió, su QR ya quedó obsoleto, etc.).
     */
    @Volatile
    private var qrGeneration: Int = 0

    private val qrExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * This value is read at construction, while hostAvatarId is still 0. launchHostAvatarPicker
     * passes the current id through the "initial" extra instead.
     */
    private val hostAvatarLauncher: ActivityResultLauncher<Intent> =
        AvatarPickerActivity.launcher(this, hostAvatarId) { idx ->
            hostAvatarId = idx
            binding.hostAvatarPreview.setAvatar(idx)
            // Persisted so the next onCreate restores this avatar.
            LastHostStore(this).avatarId = idx
            service?.hostSetAvatar(idx)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHostBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.hostAvatarPreview.setOnClickListener { launchHostAvatarPicker() }

        // Prefill del apodo del host:
        //   1) El último apodo que el propio host usó
        //   2) Generado al azar como último recurso
        // Así no le pedimos elegir nombre cada vez que abre la app de host.
        if (binding.etHostNickname.text.isNullOrBlank()) {
            val remembered = LastHostStore(this).hostOwnNickname
            if (!remembered.isNullOrBlank()) {
                binding.etHostNickname.setText(remembered)
            } else {
                // The first 4 characters of a random UUID, uppercased, e.g. "Host-3F9A".
                val rand = "Host-" + UUID.randomUUID().toString()
                    .take(4).uppercase()
                binding.etHostNickname.setText(rand)
            }
        }

        binding.rvPlayers.layoutManager = LinearLayoutManager(this)
        binding.rvPlayers.adapter = playerAdapter

        binding.rvScores.layoutManager = LinearLayoutManager(this)
        binding.rvScores.adapter = scoreAdapter

        binding.btnStop.setOnClickListener { stopHost() }
        binding.btnEndRound.setOnClickListener { endCurrentRound() }
        // La config de la partida también se puede cambiar desde el lobby.
        binding.btnLobbySettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnCopy.setOnClickListener {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("DaltaVio", binding.tvUrl.text))
            Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show()
        }
        binding.btnStartGame.setOnClickListener { startGame() }
        binding.btnNextRound.setOnClickListener { nextRound() }
        binding.btnEndGame.setOnClickListener { endGame() }
        binding.btnBackToLobby.setOnClickListener { backToLobby() }

        binding.btnPickHostAvatar.setOnClickListener { launchHostAvatarPicker() }

        binding.tvMinPlayers.text = "Necesitas al menos 2 jugadores para empezar"

        // Restaura el último avatar elegido (persistido); si no hay ninguno, usa el 0.
        val saved = LastHostStore(this)
        // A negative stored id means none was saved.
        hostAvatarId = if (saved.avatarId >= 0) saved.avatarId else 0
        binding.hostAvatarPreview.setAvatar(hostAvatarId)

        // Cada cambio del apodo del host se refleja al instante: actualizamos el
        // estado del card y, si el server ya está arrancado, se lo pasamos.
        binding.etHostNickname.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Si por error el texto trae el sufijo de host, lo limpiamos al guardar.
                val raw = s?.toString()?.trim().orEmpty()
                val nick = HostDisplay.stripSuffix(raw)
                binding.tvHostNickStatus.text =
                    if (nick.isEmpty()) "Elige un apodo para aparecer en la sala"
                    else "Apuntado como \"$nick\""
                // An empty nickname is not persisted, so the last good one survives. It is still
                // passed to the service below.
                if (nick.isNotEmpty()) {
                    LastHostStore(this@HostActivity).hostOwnNickname = nick
                }
                service?.updateHostNickname(nick)
            }
        })

        setStateUi(PhaseUi.LOBBY)
        updatePlayerList(emptyList())

        startHostService()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Invalida la generación QR para que ningún `runOnUiThread` pendiente
        // toque el binding descartado.
        qrGeneration++
        qrExecutor.shutdownNow()
        // When the stop button already ran, service is null here, so stop() is not called twice;
        // only the log line and finish() repeat.
        stopHost()
    }

    /**
     * Levanta el [GameService] y deja al host "ya apuntado" como jugador del lobby,
     * así el resto del equipo ve su nombre y avatar en la lista ANTES de que el host
     * pulse "Empezar partida".
     */
    private fun startHostService() {
        // Guards against starting a second server on the same ports.
        if (service != null) return
        // 8080 is the HTTP port that openPlayerForHost also targets, and 8081 matches the port + 1
        // shown as the WebSocket port. The holder is set here and cleared only in stopHost.
        val s = GameService(applicationContext, 8080, 8081, this).also { HostServiceHolder.current = it }
        // El arranque del servicio se hace fuera del hilo principal.
        startThread = Thread({ s.start() }, "DaltaVio-GameService-start")
        startThread?.start()
        service = s
        // "?" stays until onServerStarted reports the real address.
        hostIp = NetworkUtil.localIp(this) ?: "?"

        // Same fallback and stripping as openPlayerForHost, so the lobby entry and the host's
        // player screen share one nickname.
        val nick = HostDisplay.stripSuffix(
            binding.etHostNickname.text.toString().trim().ifEmpty { "Host" }
        )
        LastHostStore(this).hostOwnNickname = nick
        s.registerHostPlayer(nick, hostAvatarId)
        appendLog("Servidor arrancado (anotado como \"$nick\")")
    }

    private fun stopHost() {
        // The start thread is interrupted before stop() so a start still in progress does not
        // outlive the service.
        startThread?.interrupt()
        startThread = null
        service?.stop()
        service = null
        HostServiceHolder.current = null
        appendLog("Servidor detenido")
        finish()
    }

    /** Abre el selector de avatar. Se lanza desde el botón del apodo y también
     *  desde el preview del avatar. */
    private fun launchHostAvatarPicker() {
        val intent = Intent(this, AvatarPickerActivity::class.java)
        intent.putExtra(AvatarPickerActivity.EXTRA_INITIAL, hostAvatarId)
        hostAvatarLauncher.launch(intent)
    }

    private fun startGame() {
        val s = service ?: return
        // Matches the tvMinPlayers message. The host counts once registerHostPlayer has added
        // them.
        if (s.gameState.activePlayerCount() < s.gameState.minPlayersToStart) {
            Toast.makeText(this, "Esperando más jugadores…", Toast.LENGTH_SHORT).show()
            return
        }
        s.hostStartGame(WordList.Lang.SPANISH)
        refreshFromState()
        // El host también juega: abre su propia pantalla de jugador.
        openPlayerForHost()
    }

    private fun nextRound() {
        service?.hostNextRound(WordList.Lang.SPANISH)
        refreshFromState()
        // Mismo patrón que en startGame(): la nueva ronda también abre la
        // PlayerActivity del host.
        openPlayerForHost()
    }

    private fun endGame() {
        service?.hostEndGame()
    }

    private fun backToLobby() {
        service?.hostBackToLobby()
        refreshFromState()
    }

    /** El host decide parar la ronda activa antes de tiempo. */
    private fun endCurrentRound() {
        service?.hostEndCurrentRound()
    }

    /**
     * Abre la misma [PlayerActivity] que el resto de la LAN, pero apuntándola a
     * 127.0.0.1:8080.
     */
    private fun openPlayerForHost() {
        val nick = HostDisplay.stripSuffix(
            binding.etHostNickname.text.toString().trim().ifEmpty { "Host" }
        )
        val i = Intent(this, PlayerActivity::class.java)
        // The player screen runs on this same device, so it reaches the embedded server through
        // loopback on the HTTP port.
        i.putExtra(PlayerActivity.EXTRA_HOST_IP, "127.0.0.1")
        i.putExtra(PlayerActivity.EXTRA_HOST_PORT, 8080)
        i.putExtra(PlayerActivity.EXTRA_NICKNAME, nick)
        i.putExtra(PlayerActivity.EXTRA_HOST_LAUNCH, true)
        // Together these flags bring an existing PlayerActivity back to the front on later rounds
        // instead of stacking a new copy.
        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        startActivity(i)
    }

    // ---- Implementación de GameServerListener ----

    override fun onServerStarted(host: String, port: Int) {
        // Listener callbacks may arrive on server threads; every view change here happens inside
        // runOnUiThread.
        runOnUiThread {
            hostIp = host
            val url = "http://$host:$port/play"
            binding.tvUrl.text = url
            binding.tvInfo.text = "HTTP $port · WebSocket ${port + 1}"

            // En el hilo de UI mostramos el estado "generando…" para que el host
            // vea algún feedback mientras esperamos.
            showQrPlaceholder(getString(R.string.host_qr_loading), spinning = true)

            // Taking a new token here makes any QR still being built for an earlier start lose the
            // check below. onDestroy bumps the same counter, so nothing queued before teardown
            // reaches the views.
            val myGeneration = ++qrGeneration
            qrExecutor.execute {
                // Any failure, including an Error, becomes null. The worker thread never dies with
                // it, and the host sees the error placeholder instead of an endless spinner.
                val bitmap = try {
                    QRCodeGenerator.generate(url, QR_SIZE_PX)
                } catch (t: Throwable) {
                    // appendLog writes to a view, so even the failure log goes through the UI
                    // thread.
                    runOnUiThread { appendLog("QR: ${t.javaClass.simpleName}: ${t.message}") }
                    null
                }
                runOnUiThread {
                    // Se descarta si el QR llegó tarde o el host ya cerró la Activity.
                    if (myGeneration != qrGeneration || isFinishing || isDestroyed) return@runOnUiThread
                    if (bitmap != null) {
                        binding.qrImage.setImageBitmap(bitmap)
                        binding.qrPlaceholder.visibility = View.GONE
                    } else {
                        showQrPlaceholder(getString(R.string.host_qr_error), spinning = false)
                    }
                }
            }
            appendLog("Listo en $url")
        }
    }

    private fun showQrPlaceholder(text: String, spinning: Boolean) {
        binding.qrPlaceholder.visibility = View.VISIBLE
        binding.qrProgress.visibility = if (spinning) View.VISIBLE else View.GONE
        binding.qrPlaceholderText.text = text
    }

    override fun onServerStopped(reason: String?) {
        runOnUiThread { appendLog("Servidor detenido" + (reason?.let { " ($it)" } ?: "")) }
    }

    override fun onLog(line: String) {
        runOnUiThread { appendLog(line) }
    }

    /**
     * Polls the game state once per second while resumed. endGame and endCurrentRound rely on this
     * poll to update the screen.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshFromState()
            binding.rootScroll.postDelayed(this, 1000)
        }
    }

    private fun refreshFromState() {
        val s = service ?: return
        when (s.gameState.phase) {
            GameState.Phase.LOBBY -> {
                setStateUi(PhaseUi.LOBBY)
                val players = s.gameState.lobbySnapshot().map {
                    PlayerRowAdapter.Item(
                        id = it["id"] as String,
                        nickname = it["nickname"] as String,
                        isHost = (it["isHost"] as? Boolean) ?: false,
                        avatarId = (it["avatarId"] as? Int) ?: -1,
                        connected = (it["connected"] as? Boolean) ?: true,
                    )
                }
                updatePlayerList(players)
                binding.btnStartGame.isEnabled = players.size >= s.gameState.minPlayersToStart
            }
            GameState.Phase.ACTIVE -> {
                setStateUi(PhaseUi.ACTIVE)
                val players = s.gameState.snapshotForBroadcast().map {
                    PlayerRowAdapter.Item(
                        id = it["id"] as String,
                        nickname = it["nickname"] as String,
                        isHost = (it["isHost"] as? Boolean) ?: false,
                        avatarId = (it["avatarId"] as? Int) ?: -1,
                        score = (it["score"] as? Int) ?: 0,
                        connected = (it["connected"] as? Boolean) ?: true,
                    )
                }
                // Highest score first; a missing score sorts as 0.
                scoreAdapter.submit(players.sortedByDescending { it.score ?: 0 })
                binding.tvTimer.text = s.gameState.remainingSeconds().toString()
                binding.tvTimer.setTextColor(
                    if (s.gameState.remainingSeconds() <= 10) getColor(R.color.pf_error)
                    else getColor(R.color.pf_primary)
                )
            }
            GameState.Phase.SCORES -> {
                setStateUi(PhaseUi.SCORES)
                renderScoreboard(s.gameState.buildScoreboard())
            }
            GameState.Phase.ENDED -> {
                setStateUi(PhaseUi.ENDED)
                renderScoreboard(s.gameState.buildScoreboard())
            }
        }
    }

    private fun renderScoreboard(rows: List<GameState.RoundScore>) {
        // Rebuilt from scratch on every refresh; without clearing, each poll would append the rows
        // again.
        binding.scoreboardList.removeAllViews()
        rows.forEachIndexed { idx, r ->
            val row = layoutInflater.inflate(R.layout.item_scoreboard_row, binding.scoreboardList, false)
            // The rank comes from list position: the first row is "#1" and also gets the
            // highlighted background.
            row.findViewById<TextView>(R.id.tvRank).text = "#${idx + 1}"
            val player = service?.gameState?.getPlayer(r.playerId)
            row.findViewById<AvatarView>(R.id.avatarView)
                .setAvatar(player?.avatarId ?: -1)
            // El apodo lleva el sufijo de host si el jugador es el host.
            val shown = HostDisplay.withSuffix(r.nickname, player?.isHost ?: false)
            row.findViewById<TextView>(R.id.tvNick).text = shown
            row.findViewById<TextView>(R.id.tvWord).apply {
                text = r.word
                isGone = r.word.isBlank()
            }
            row.findViewById<TextView>(R.id.tvTotal).text = "${r.total} pts"
            row.findViewById<TextView>(R.id.tvBonus).apply {
                // A breakdown with points 3 and 1 shows "+3 +1"; an empty breakdown hides the
                // view.
                text = r.breakdown.joinToString(" ") { "+${it.points}" }
                isGone = r.breakdown.isEmpty()
            }
            if (idx == 0) {
                row.setBackgroundResource(R.drawable.bg_card_inner)
            }
            binding.scoreboardList.addView(row)
        }
    }

    private fun updatePlayerList(list: List<PlayerRowAdapter.Item>) {
        playerAdapter.submit(list)
        binding.tvNoPlayers.isGone = list.isNotEmpty()
    }

    private fun setStateUi(state: PhaseUi) {
        // LOBBY, ACTIVE and SCORES each show their own cards; ENDED shows the scoreboard plus only
        // the back-to-lobby button.
        binding.lobbyCard.isVisible = state == PhaseUi.LOBBY
        binding.playersCard.isVisible = state == PhaseUi.LOBBY
        binding.lobbyActions.isVisible = state == PhaseUi.LOBBY
        binding.activeCard.isVisible = state == PhaseUi.ACTIVE
        // El marcador también se muestra en el estado ENDED.
        binding.scoreboardCard.isVisible = state == PhaseUi.SCORES || state == PhaseUi.ENDED
        binding.scoreboardActions.isVisible = state != PhaseUi.ENDED
        binding.btnBackToLobby.isVisible = state == PhaseUi.ENDED
    }

    private fun appendLog(line: String) {
        logLines.addLast(line)
        // Keeps only the newest 30 lines.
        while (logLines.size > 30) logLines.removeFirst()
        binding.tvLog.text = logLines.joinToString("\n")
    }

    override fun onResume() {
        super.onResume()
        // Starts polling; onPause removes the callback so it stops while the screen is hidden.
        binding.rootScroll.post(refreshRunnable)
    }

    override fun onPause() {
        super.onPause()
        binding.rootScroll.removeCallbacks(refreshRunnable)
    }

    private enum class PhaseUi { LOBBY, ACTIVE, SCORES, ENDED }

    private companion object {
        /** Tamaño del QR generado, en píxeles. */
        const val QR_SIZE_PX = 480
    }
}
