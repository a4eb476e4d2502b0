package com.daltavio.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.daltavio.R
import com.daltavio.databinding.ActivityPlayerBinding
import com.daltavio.net.DaltaVioClient
import com.daltavio.server.Role
import com.daltavio.ui.widget.AvatarView
import com.daltavio.util.HostDisplay
import com.daltavio.util.LastHostStore
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI

/**
 * Mobile player UI. Reuses [DaltaVioClient] to talk to the host.
 *
 * Flow:
 *   1. etNickname + etHostIp + etHostPort -> btnConnect
 *   2. [DaltaVioClient] opens WebSocket to ws://host:port+1/play?role=player
 *   3. On 'open' -> send 'join' and show the waiting pane
 *   4. ROUND_START -> show word, swap to active pane, init DrawingView
 *   5. Drawing snapshot sent every 2 seconds as a dataUrl
 *   6. ROUND_END / GAME_END -> scoreboard pane.
 */
class PlayerActivity : AppCompatActivity(), DrawingView.Listener {

    companion object {
        /**
         * Pre-filled connection target. When both [EXTRA_HOST_IP] and
         * [EXTRA_NICKNAME] are supplied the activity auto-fires the connect
         * flow on launch.
         */
        const val EXTRA_NICKNAME = "nickname"
        const val EXTRA_HOST_IP = "hostIp"
        const val EXTRA_HOST_PORT = "hostPort"

        /**
         * When true, the scoreboard shows the "Volver al anfitrión"
         * button, which finishes this activity.
         */
        const val EXTRA_HOST_LAUNCH = "hostLaunch"

        const val EXTRA_JOIN_MODE = "joinMode"

        // Matches an IPv4 optionally followed by ":port". Group 1 = ip,
        // group 2 = optional port. Ranges are not validated.
        val IPV4_PORT_REGEX =
            Regex("""(\d{1,3}(?:\.\d{1,3}){3})(?::(\d{1,5}))?""")
    }

    private lateinit var binding: ActivityPlayerBinding
    private var client: DaltaVioClient? = null
    private var joinRejected: Boolean = false

    /**
     * QR scanner attached to "Buscar en QR". Scans for an IPv4[:port]
     * and auto-fills the host fields on success so the user only has to
     * fill their nickname.
     */
    private val qrScanLauncher = registerForActivityResult(ScanContract()) { result ->
        val contents = result?.contents
        if (contents.isNullOrBlank()) return@registerForActivityResult
        applyScannedHost(contents)
    }

    /**
     * avatarId is -1 when the server omits it.
     */
    private data class RoundPlayer(
        val id: String,
        val nickname: String,
        val isHost: Boolean = false,
        val avatarId: Int = -1,
        var solved: Boolean = false
    )

    /** Tracks whether the activity is showing the join form, the waiting
        room, the active drawing pane, or the scoreboard. Lets each
        screen state own its own visibility: the scoreboard never reveals
        the join form, the join form never reveals the scoreboard. */
    private enum class Pane { JOIN, WAITING, ACTIVE, SCOREBOARD }

    /**
     * One State lives for the whole activity. connect() resets only playerId, and ROUND_START
     * rewrites the round fields, so the nickname, language and avatar carry across reconnects.
     */
    private data class State(
        var playerId: String? = null,
        var nickname: String? = null,
        var lang: String = "es",
        var myWord: String? = null,
        /** Nickname of the match host, surfaced in the waiting room. */
        var hostNickname: String? = null,
        var roundPlayers: List<RoundPlayer> = emptyList(),
        val solvedTargetIds: MutableSet<String> = mutableSetOf(),
        var lastGuessAt: MutableMap<String, Long> = mutableMapOf(),
        /**
         * If true, the scoreboard pane shows a "Volver al anfitrión"
         * affordance that finishes this activity.
         */
        var launchedByHost: Boolean = false,
        /**
         * Locally-picked avatar id. Starts at 0, is loaded from
         * [LastHostStore] in onCreate, can be changed via
         * [launchAvatarPicker] before joining, and is shipped to the
         * server inside the `join` message.
         */
        var avatarId: Int = 0
    )
    private var state = State()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnConnect.setOnClickListener { connect() }
        binding.btnEraser.setOnClickListener {
            binding.drawingView.tool =
                if (binding.drawingView.tool == DrawingView.Tool.ERASER) DrawingView.Tool.PEN
                else DrawingView.Tool.ERASER
            updateToolButtons()
        }
        binding.swatchBlack.setOnClickListener  { pickColor(ContextCompat.getColor(this, R.color.pf_black))  }
        binding.swatchRed.setOnClickListener    { pickColor(ContextCompat.getColor(this, R.color.pf_red))    }
        binding.swatchBlue.setOnClickListener   { pickColor(ContextCompat.getColor(this, R.color.pf_blue))   }
        binding.swatchGreen.setOnClickListener  { pickColor(ContextCompat.getColor(this, R.color.pf_green))  }
        binding.swatchYellow.setOnClickListener { pickColor(ContextCompat.getColor(this, R.color.pf_yellow)) }
        binding.swatchOrange.setOnClickListener { pickColor(ContextCompat.getColor(this, R.color.pf_orange)) }
        binding.swatchPink.setOnClickListener   { pickColor(ContextCompat.getColor(this, R.color.pf_pink))   }
        binding.swatchPurple.setOnClickListener { pickColor(ContextCompat.getColor(this, R.color.pf_purple)) }
        binding.btnClear.setOnClickListener { binding.drawingView.clear() }
        binding.btnUndo.setOnClickListener { binding.drawingView.undo() }
        binding.btnScanQr.setOnClickListener { launchQrScanner() }
        binding.btnSendGuess.setOnClickListener { submitGuess() }
        /**
         * Returning true consumes every editor action, so Enter never moves focus.
         */
        binding.etGuessAny.setOnEditorActionListener { _, _, _ ->
            submitGuess()
            true
        }
        binding.etGuessAny.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = refreshClearIcon(s)
        })
        refreshClearIcon(binding.etGuessAny.text)
        binding.avatarPreview.setOnClickListener { launchAvatarPicker() }

        binding.drawingView.listener = this
        // Start in PEN mode.
        binding.drawingView.tool = DrawingView.Tool.PEN
        updateToolButtons()
        /**
         * Keeps the highlighted swatch matching the pen colour set on the next line.
         */
        selectSwatch(R.id.swatchBlack)
        binding.drawingView.color = ContextCompat.getColor(this, R.color.pf_black)

        // The join form is the default visible state. New screen states
        // (waiting room, active drawing, scoreboard) replace it explicitly
        // via [showPane].
        showPane(Pane.JOIN)

        // Prefill from previously-saved field values so returning players
        // don't have to re-type their details every time.
        val lastHost = LastHostStore(this)
        if (binding.etNickname.text.isNullOrBlank()) lastHost.nickname?.let { binding.etNickname.setText(it) }
        if (binding.etHostIp.text.isNullOrBlank()) lastHost.ip?.let { binding.etHostIp.setText(it) }
        /**
         * A port field holding "8080" is treated like an empty one and overwritten by the stored
         * port.
         */
        if (binding.etHostPort.text.isNullOrBlank() || binding.etHostPort.text.toString() == "8080") {
            binding.etHostPort.setText(lastHost.port.toString())
        }

        // Initialise local state from LastHostStore so the picker opens
        // on the avatar the player used last time, and the waiting room
        // shows the last known host nickname.
        state.avatarId = if (lastHost.avatarId >= 0) lastHost.avatarId else 0
        binding.avatarPreview.setAvatar(state.avatarId)
        state.hostNickname = lastHost.hostNickname
        state.hostNickname?.takeIf { it.isNotBlank() }?.let {
            binding.tvWaitingHost.text = "Anfitrión: ${state.hostNickname}"
            binding.tvWaitingHost.visibility = View.VISIBLE
        }

        // Apply Intent extras at the end so freshly-provided values override
        // persisted ones.
        val nickExtra   = intent.getStringExtra(EXTRA_NICKNAME)
        val ipExtra     = intent.getStringExtra(EXTRA_HOST_IP)
        /**
         * A missing port extra reads as 0 and is ignored below, as is any negative value.
         */
        val portExtra   = intent.getIntExtra(EXTRA_HOST_PORT, 0)
        state.launchedByHost = intent.getBooleanExtra(EXTRA_HOST_LAUNCH, false)

        // Back-to-host button; its visibility is set by applyScoreboardChrome.
        binding.btnBackToHost.setOnClickListener { finish() }

        if (!nickExtra.isNullOrEmpty()) binding.etNickname.setText(nickExtra)
        if (!ipExtra.isNullOrEmpty())   binding.etHostIp.setText(ipExtra)
        if (portExtra > 0)              binding.etHostPort.setText(portExtra.toString())

        // Auto-connect once we have both the host IP and a nickname.
        if (!ipExtra.isNullOrEmpty() && !nickExtra.isNullOrEmpty()) connect()
    }

    /**
     * Removing the pending runnable stops it from firing after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopSnapshotLoop()
        client?.close()
    }

    private fun selectSwatch(viewId: Int) {
        binding.swatchBlack.isSelected  = viewId == R.id.swatchBlack
        binding.swatchRed.isSelected    = viewId == R.id.swatchRed
        binding.swatchBlue.isSelected   = viewId == R.id.swatchBlue
        binding.swatchGreen.isSelected  = viewId == R.id.swatchGreen
        binding.swatchYellow.isSelected = viewId == R.id.swatchYellow
        binding.swatchOrange.isSelected = viewId == R.id.swatchOrange
        binding.swatchPink.isSelected   = viewId == R.id.swatchPink
        binding.swatchPurple.isSelected = viewId == R.id.swatchPurple
    }

    private fun pickColor(color: Int) {
        binding.drawingView.color = color
        binding.drawingView.tool = DrawingView.Tool.PEN
        updateToolButtons()
        // Maps the colour back to its swatch. If two colour resources share a value, the first
        // branch wins. Any colour not listed selects black.
        selectSwatch(when (color) {
            ContextCompat.getColor(this, R.color.pf_red)    -> R.id.swatchRed
            ContextCompat.getColor(this, R.color.pf_blue)   -> R.id.swatchBlue
            ContextCompat.getColor(this, R.color.pf_green)  -> R.id.swatchGreen
            ContextCompat.getColor(this, R.color.pf_yellow) -> R.id.swatchYellow
            ContextCompat.getColor(this, R.color.pf_orange) -> R.id.swatchOrange
            ContextCompat.getColor(this, R.color.pf_pink)   -> R.id.swatchPink
            ContextCompat.getColor(this, R.color.pf_purple) -> R.id.swatchPurple
            else -> R.id.swatchBlack
        })
    }

    private fun updateToolButtons() {
        val eraserActive = binding.drawingView.tool == DrawingView.Tool.ERASER
        binding.btnEraser.alpha = if (eraserActive) 1.0f else 0.55f
    }

    override fun onDrawingChanged() {
        // Intentional no-op; snapshots go out on a 2-second timer handled
        // by startSnapshotLoop / stopSnapshotLoop.
    }

    /**
     * Open the zxing QR scanner restricted to QR codes.
     * The result handler [qrScanLauncher] hands back the decoded string
     * to [applyScannedHost] which pulls out the IPv4 + optional port via
     * [IPV4_PORT_REGEX].
     */
    private fun launchQrScanner() {
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt("Apunta al QR del host")
            setBeepEnabled(true)
            setOrientationLocked(false)
            setBarcodeImageEnabled(false)
        }
        qrScanLauncher.launch(options)
    }

    /** Open the gallery screen with this player's current avatar highlighted. */
    private fun launchAvatarPicker() {
        val intent = Intent(this, AvatarPickerActivity::class.java)
            .putExtra(AvatarPickerActivity.EXTRA_INITIAL, state.avatarId)
        avatarPickerLauncher.launch(intent)
    }

    /** Result handler for [launchAvatarPicker]. Updates state and the header
    preview; the next [connect] ships the new avatarId to the server in
    the join message. */
    private val avatarPickerLauncher = AvatarPickerActivity.launcher(this, state.avatarId) { idx ->
        state.avatarId = idx
        binding.avatarPreview.setAvatar(idx)
    }

    /**
     * Extract an IPv4 (and optional port) from a scanned QR payload and
     * fill the join form. Anything without an IPv4 raises a short Toast so
     * the user knows scanning failed instead of silently swallowing bad
     * input.
     */
    private fun applyScannedHost(scanned: String) {
        val match = IPV4_PORT_REGEX.find(scanned)
        val ip = match?.groupValues?.getOrNull(1)
        // A payload with an IP but no port falls back to 8080.
        val port = match?.groupValues?.getOrNull(2)?.toIntOrNull() ?: 8080
        if (ip == null) {
            Toast.makeText(this, "QR no contiene una IP válida", Toast.LENGTH_LONG).show()
            return
        }
        binding.etHostIp.setText(ip)
        binding.etHostPort.setText(port.toString())
        Toast.makeText(this, "Detectado $ip:$port. Pulsa Conectar.", Toast.LENGTH_LONG).show()
    }

    private fun connect() {
        val nick = binding.etNickname.text.toString().trim()
        val ip = binding.etHostIp.text.toString().trim()
        // A blank or non-numeric port falls back to 8080. The range is not checked.
        val port = binding.etHostPort.text.toString().trim().toIntOrNull() ?: 8080
        if (nick.isEmpty()) { showStatus(getString(R.string.nickname_required), error = true); return }
        if (ip.isEmpty())   { showStatus(getString(R.string.ip_required), error = true); return }
        // Persist before opening the socket so a connection failure still
        // remembers the host for the next attempt.
        LastHostStore(this).apply {
            // Always store the nickname without the display suffix.
            this.nickname = HostDisplay.stripSuffix(nick)
            this.ip = ip
            this.port = port
            this.avatarId = state.avatarId
        }

        binding.btnConnect.isEnabled = false
        showStatus(getString(R.string.connecting), error = false)

        // Reset visible state before a fresh join so listeners don't see
        // leftovers from a previous game.
        state.playerId = null
        // Cleared so that a rejection from an earlier attempt does not hide the close status of
        // this one.
        joinRejected = false

        val wsUrl = "ws://$ip:${port + 1}/play?role=player"
        // handleEvent touches views, so every client event is re-posted to the main looper.
        // Handler posts run in the order they were posted.
        val newClient = DaltaVioClient(URI.create(wsUrl), Role.PLAYER) { evt ->
            mainHandler.post { handleEvent(evt) }
        }
        newClient.connect()
        client = newClient
        state.nickname = nick
    }

    private fun handleEvent(evt: DaltaVioClient.Event) {
        when (evt) {
            is DaltaVioClient.Event.Open -> {
                // "Anónimo" is sent only if state.nickname was never set.
                client?.sendJoin(
                    nickname = state.nickname ?: "Anónimo",
                    lang = state.lang,
                    avatarId = state.avatarId
                )
                binding.tvWelcome.text = "¡Hola, ${state.nickname}!"
                // Now we're actually connected, reveal the waiting pane.
                showPane(Pane.WAITING)
            }
            is DaltaVioClient.Event.Message -> handleMessage(evt.obj)
            is DaltaVioClient.Event.Close -> {
                // After a rejected join the server's error text is already on screen, so the
                // generic close message is skipped once and the flag is reset for the next
                // attempt.
                if (!joinRejected) showStatus("Conexión cerrada (${evt.code})", error = true)
                joinRejected = false
                showPane(Pane.JOIN)
                binding.btnConnect.isEnabled = true
                stopSnapshotLoop()
            }
            is DaltaVioClient.Event.Error -> {
                showStatus("Error: ${evt.ex.message ?: ""}", error = true)
                binding.btnConnect.isEnabled = true
            }
        }
    }

    private fun handleMessage(msg: JSONObject) {
        when (msg.optString("type")) {
            "WELCOME" -> {
                // Once set, later ERROR messages are shown as status only and no longer close the
                // socket.
                state.playerId = msg.optString("playerId")
                state.lang = msg.optString("lang", "es")
            }
            "LOBBY" -> {
                val players = msg.optJSONArray("players")
                val watching =
                    if (players != null) StringBuilder().also { sb ->
                        for (i in 0 until players.length()) {
                            if (i > 0) sb.append(", ")
                            sb.append(players.getJSONObject(i).optString("nickname"))
                        }
                    }.toString() else ""
                // An empty or missing players array clears the label instead of showing a bare
                // "Conectados:".
                binding.tvWaitingPlayers.text =
                    if (watching.isEmpty()) "" else "Conectados: $watching"
                // Populate the host label if we know it: walk the array
                // once to find the host and update the visible chip.
                val hostNick = if (players != null) {
                    val list = (0 until players.length()).map { players.getJSONObject(it) }
                    // If several entries are flagged isHost, the first one wins.
                    list.firstOrNull { it.optBoolean("isHost", false) }?.optString("nickname")
                } else null
                // A blank or missing host keeps the previously shown host label.
                if (!hostNick.isNullOrBlank()) {
                    state.hostNickname = hostNick
                    LastHostStore(this).hostNickname = hostNick
                    binding.tvWaitingHost.text = "Anfitrión: $hostNick"
                    binding.tvWaitingHost.visibility = View.VISIBLE
                }
            }
            "ROSTER" -> {
                // Mid-round join or drop: update the roster and reconcile
                // the guess rows.
                val players = parseRoundPlayers(msg.optJSONArray("players"))
                state.roundPlayers = players
                // Refresh the host name from the new roster.
                val nickForHost = players.firstOrNull { it.isHost }
                    ?.nickname?.takeIf { it.isNotBlank() }
                if (nickForHost != null) {
                    state.hostNickname = nickForHost
                    LastHostStore(this).hostNickname = nickForHost
                }
                reconcileGuessInputs(players)
            }
            "ROUND_START" -> {
                // isNull covers both a missing key and an explicit JSON null, so neither becomes a
                // word. The label then shows "—".
                state.myWord = if (msg.isNull("yourWord")) null else msg.optString("yourWord")
                val players = parseRoundPlayers(msg.optJSONArray("players"))
                val resolvedIds = msg.optJSONArray("solvedTargetIds")
                state.solvedTargetIds.clear()
                // The !! below cannot fail: when the array is null the range is empty and the loop
                // never runs.
                for (i in 0 until (resolvedIds?.length() ?: 0)) {
                    state.solvedTargetIds.add(resolvedIds!!.optString(i))
                }
                // Capture the live round's host for the header chip.
                players.firstOrNull { it.isHost }?.nickname?.takeIf { it.isNotBlank() }?.also {
                    state.hostNickname = it
                    LastHostStore(this).hostNickname = it
                }
                state.roundPlayers = players
                binding.tvMyWord.text = state.myWord ?: "—"
                // Restore the canvas from resumeSnapshot when present and
                // valid; otherwise start with a clean slate.
                val snapshot = msg.optString("resumeSnapshot", "").takeIf { it.isNotEmpty() }
                // restoreDataUrl returning false, for example on an unreadable snapshot, is
                // treated the same as having no snapshot: the canvas is cleared.
                val restored = snapshot != null && binding.drawingView.restoreDataUrl(snapshot)
                if (restored) {
                    renderGuessInputs(players)
                    showPane(Pane.ACTIVE)
                    startSnapshotLoop()
                } else {
                    binding.drawingView.clear()
                    renderGuessInputs(players)
                    showPane(Pane.ACTIVE)
                    startSnapshotLoop()
                }
            }
            "GUESS_RESULT" -> applyGuessResult(msg)
            "TICK" -> updateTimer(msg.optInt("remainingSec"))
            "ROUND_END", "GAME_END" -> {
                renderScoreboard(msg.optJSONArray("scores"))
                showPane(Pane.SCOREBOARD)
                stopSnapshotLoop()
                applyScoreboardChrome()
            }
            "ERROR" -> {
                val msgText = msg.optString("message")
                // If we haven't been welcomed yet, the error came as the
                // response to our join: keep the join form visible so the
                // user can fix their input.
                showStatus(msgText, error = true)
                // No WELCOME has arrived, so this error answers our join. Setting joinRejected
                // first makes the Close event that follows keep this message instead of showing
                // "Conexión cerrada".
                if (state.playerId == null) {
                    joinRejected = true
                    showPane(Pane.JOIN)
                    binding.btnConnect.isEnabled = true
                    client?.close()
                    client = null
                }
            }
        }
    }

    private fun showStatus(text: String, error: Boolean) {
        binding.tvJoinStatus.text = text
        binding.tvJoinStatus.setTextColor(
            ContextCompat.getColor(
                this,
                if (error) R.color.pf_error else R.color.pf_text_dim
            )
        )
    }

    // Screen state management.
    // Buttons stay inside their owning pane so a mid-round screen state
    // can never show stray affordances from another screen.
    private fun showPane(pane: Pane) {
        binding.joinPane.visibility       = if (pane == Pane.JOIN)       View.VISIBLE else View.GONE
        binding.waitingPane.visibility    = if (pane == Pane.WAITING)    View.VISIBLE else View.GONE
        binding.activePane.visibility     = if (pane == Pane.ACTIVE)     View.VISIBLE else View.GONE
        binding.scoreboardPane.visibility = if (pane == Pane.SCOREBOARD) View.VISIBLE else View.GONE
    }

    /** Parse the server's players array into RoundPlayer models. */
    private fun parseRoundPlayers(players: JSONArray?): List<RoundPlayer> {
        if (players == null) return emptyList()
        return (0 until players.length()).map { i ->
            val item = players.getJSONObject(i)
            RoundPlayer(
                id = item.optString("id"),
                nickname = item.optString("nickname"),
                isHost = item.optBoolean("isHost", false),
                avatarId = item.optInt("avatarId", -1)
            )
        }
    }

    /**
     * At 10 seconds or fewer the timer turns the error colour. A TICK without remainingSec shows
     * 0.
     */
    private fun updateTimer(remaining: Int) {
        binding.tvTimer.text = remaining.toString()
        binding.tvTimer.setTextColor(
            ContextCompat.getColor(
                this,
                if (remaining <= 10) R.color.pf_error else R.color.pf_primary
            )
        )
    }

    /**
     * Rebuilt from scratch every round. This also resets the guess throttle and re-enables the
     * shared input. The local player's own entry is skipped, so nobody gets a row for their own
     * word.
     */
    private fun renderGuessInputs(players: List<RoundPlayer>) {
        binding.guessesContainer.removeAllViews()
        state.lastGuessAt.clear()
        binding.etGuessAny.setText("")
        binding.etGuessAny.isEnabled = true
        binding.etGuessAny.setTextColor(ContextCompat.getColor(this, R.color.pf_text))
        for (p in players) {
            if (p.id == state.playerId) continue
            val row = buildGuessRow(p)
            // Keep targets already solved this round painted as solved.
            if (state.solvedTargetIds.contains(p.id)) markGuessRowSolved(row)
            binding.guessesContainer.addView(row)
        }
    }

    /** Paint the row's target pill as solved. */
    private fun markGuessRowSolved(row: View) {
        val pill = row.findViewById<TextView>(R.id.tvGuessTarget)
        pill.setBackgroundResource(R.drawable.bg_pill_solved)
        pill.setTextColor(ContextCompat.getColor(this, R.color.pf_bg))
        row.findViewById<TextView>(R.id.tvGuessStatus).text = "✓"
    }

    private fun buildGuessRow(p: RoundPlayer): View {
        val view = layoutInflater.inflate(R.layout.item_guess_row, binding.guessesContainer, false)
        // The player id in the tag is how reconcileGuessInputs, flashUnsolvedRows and
        // applyGuessResult find this row again.
        view.tag = p.id
        view.findViewById<TextView>(R.id.tvGuessTarget).text =
            HostDisplay.withSuffix(p.nickname, p.isHost)
        view.findViewById<AvatarView>(R.id.guessAvatar).setAvatar(p.avatarId)
        return view
    }

    /** Keep existing input rows for players still here and prune only removed players. */
    private fun reconcileGuessInputs(players: List<RoundPlayer>) {
        val targetById = players.associateBy { it.id }.toMutableMap()
        // Walks backwards so removeViewAt(i) never shifts rows that have not been visited yet.
        // Each id is removed from the map when its first row is found, so a duplicate row or a row
        // without a String tag has no target and is dropped.
        for (i in binding.guessesContainer.childCount - 1 downTo 0) {
            val row = binding.guessesContainer.getChildAt(i)
            val rowId = row.tag as? String
            val target = rowId?.let { targetById.remove(it) }
            if (target != null && target.id != state.playerId) {
                row.findViewById<TextView>(R.id.tvGuessTarget).text =
                    HostDisplay.withSuffix(target.nickname, target.isHost)
                row.findViewById<AvatarView>(R.id.guessAvatar).setAvatar(target.avatarId)
            } else {
                binding.guessesContainer.removeViewAt(i)
            }
        }
        // Whatever is left in the map had no row yet: players who joined mid-round. They are
        // appended at the end, after the existing rows.
        for (p in targetById.values) {
            if (p.id != state.playerId) binding.guessesContainer.addView(buildGuessRow(p))
        }
    }

    /**
     * Send the single guess input by hitting Enter or the Send button.
     * The server picks the player.
     */
    private fun submitGuess() {
        val input = binding.etGuessAny
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        // All guesses share one throttle key. A second submit within 200 ms is dropped, e.g. sends
        // at t=1000 and t=1150 ms keep only the first. With no entry yet the baseline is 0, so the
        // first guess always goes out.
        val key = "*"
        val now = System.currentTimeMillis()
        if (now - (state.lastGuessAt[key] ?: 0L) < 200) return
        state.lastGuessAt[key] = now
        // The text is not cleared here; the field empties only when a GUESS_RESULT marks our own
        // guess correct.
        client?.send(
            JSONObject()
                .put("type", "GUESS")
                .put("text", text)
        )
    }

    private fun clearGuessInput() {
        binding.etGuessAny.setText("")
        refreshClearIcon(binding.etGuessAny.text)
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(binding.etGuessAny.windowToken, 0)
    }

    // Shows a clear icon inside the guess field while it has text.
    private fun refreshClearIcon(text: CharSequence?) {
        val hasText = !text.isNullOrBlank()
        binding.etGuessAny.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            0,
            if (hasText) android.R.drawable.ic_menu_close_clear_cancel else 0,
            0
        )
        binding.etGuessAny.compoundDrawablePadding = resources.getDimensionPixelSize(
            R.dimen.guess_clear_icon_padding
        )
        binding.etGuessAny.compoundDrawableTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.pf_text_dim))
    }

    /** Short-lived background pulse on a guess row. */
    private fun flashRow(row: View, colorRes: Int) {
        row.setBackgroundColor(ContextCompat.getColor(this, colorRes))
        // After 600 ms the row always reverts to bg_card_inner, whatever background it had before.
        // The solved state lives on the pill, not on the row, so it survives.
        mainHandler.postDelayed({
            row.setBackgroundResource(R.drawable.bg_card_inner)
        }, 600)
    }

    /**
     * Apply the wrong-answer heat map for the visible unsolved rows. Rows
     * listed in [near] with distance 1 or 2 get near-hit tinting; every
     * other row gets the generic error tint.
     */
    private fun flashUnsolvedRows(near: JSONArray?) {
        val distMap = HashMap<String, Int>()
        if (near != null) {
            for (i in 0 until near.length()) {
                val item = near.getJSONObject(i)
                // A missing distance counts as 9, which falls through to the generic error tint.
                // If the same targetId appears twice, the later entry wins.
                distMap[item.optString("targetId")] = item.optInt("distance", 9)
            }
        }
        for (i in 0 until binding.guessesContainer.childCount) {
            val row = binding.guessesContainer.getChildAt(i)
            val targetId = row.tag as? String ?: continue
            if (state.solvedTargetIds.contains(targetId)) continue
            val colorRes = when (distMap[targetId]) {
                1 -> R.color.pf_near_one      // closest
                2 -> R.color.pf_near_two      // close
                else -> R.color.pf_error      // generic wrong
            }
            flashRow(row, colorRes)
        }
    }

    private fun applyGuessResult(msg: JSONObject) {
        val targetId = msg.optString("targetId")
        val correct = msg.optBoolean("correct", false)
        val byPlayerId = msg.optString("byPlayerId", "")
        val alreadySolved = msg.optBoolean("alreadySolved", false)
        val noMatch = msg.optBoolean("noMatch", false)

        // Checked in this order: the already-solved dialog, then a no-match heat map, then correct
        // guesses made by other players, which are ignored. Only after that is a single row looked
        // up.
        if (alreadySolved) {
            val whoseName = msg.optString("targetName", "")
            val titleText = "Ya acertada"
            val messageText = if (whoseName.isEmpty()) {
                "Ya habías acertado esa palabra."
            } else {
                "Ya habías acertado la palabra de $whoseName."
            }
            AlertDialog.Builder(this)
                .setTitle(titleText)
                .setMessage(messageText)
                .setPositiveButton("Entendido", null)
                .show()
            return
        }

        if (noMatch) {
            flashUnsolvedRows(msg.optJSONArray("near"))
            return
        }

        if (correct) {
            // Someone else solved this target. Our row stays unsolved, because solving is tracked
            // per guesser.
            if (byPlayerId.isNotEmpty() && byPlayerId != state.playerId) {
                return
            }
        }

        // An unknown targetId, or one for our own word (which has no row), ends here without any
        // visible change.
        val row = (0 until binding.guessesContainer.childCount)
            .map { binding.guessesContainer.getChildAt(it) }
            .firstOrNull { it.tag == targetId }
            ?: return

        if (correct) {
            state.solvedTargetIds.add(targetId)
            markGuessRowSolved(row)
            if (byPlayerId == state.playerId) {
                clearGuessInput()
            }
        } else {
            flashRow(row, R.color.pf_error)
            val hint = msg.optString("hint", "")
            if (hint.isNotEmpty()) Toast.makeText(this, hint, Toast.LENGTH_SHORT).show()
        }
    }

    private fun renderScoreboard(scores: JSONArray?) {
        binding.scoreboardList.removeAllViews()
        if (scores == null) return
        for (i in 0 until scores.length()) {
            val s = scores.getJSONObject(i)
            val row = layoutInflater.inflate(R.layout.item_scoreboard_row, binding.scoreboardList, false)
            // Rank is the position in the array, so the server's order decides it.
            row.findViewById<TextView>(R.id.tvRank).text = "#${i + 1}"
            row.findViewById<AvatarView>(R.id.avatarView).setAvatar(s.optInt("avatarId", -1))
            row.findViewById<TextView>(R.id.tvNick).text =
                HostDisplay.withSuffix(s.optString("nickname"), s.optBoolean("isHost", false))
            // Show the player's word only when there is one.
            row.findViewById<TextView>(R.id.tvWord).apply {
                text = s.optString("word")
                // The word row disappears when the score entry has no word.
                visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
            }
            row.findViewById<TextView>(R.id.tvTotal).text =
                "${s.optInt("total")} pts"
            val breakdown = s.optJSONArray("breakdown")
            // Joined with spaces. For example, entries {points:10, description:"a"} and {points:5} give
            // "+10 (a) +5". The !! cannot fail, because a null array makes the range empty.
            val bonusText = (0 until (breakdown?.length() ?: 0)).joinToString(" ") { idx ->
                val entry = breakdown!!.getJSONObject(idx)
                val reason = entry.optString("description", "")
                val suffix = if (reason.isEmpty()) "" else " ($reason)"
                "+${entry.optInt("points")}$suffix"
            }
            row.findViewById<TextView>(R.id.tvBonus).apply {
                text = bonusText
                visibility = if (bonusText.isEmpty()) View.GONE else View.VISIBLE
            }
            binding.scoreboardList.addView(row)
        }
    }

    /**
     * When this activity was opened by the host (EXTRA_HOST_LAUNCH), the
     * scoreboard shows a "Volver al anfitrión" button that finishes this
     * activity. Otherwise the button stays hidden.
     */
    private fun applyScoreboardChrome() {
        // Re-applied on every ROUND_END and GAME_END, because the button sits inside the
        // scoreboard pane.
        binding.btnBackToHost.visibility = if (state.launchedByHost) View.VISIBLE else View.GONE
    }

    /**
     * Initialized at construction, so it already exists when onCreate calls connect() on an
     * auto-connect.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var snapshotRunnable: Runnable? = null

    private fun startSnapshotLoop() {
        // Stopping first guarantees only one loop is ever scheduled. The first snapshot goes out 2
        // s after the round starts, not immediately.
        stopSnapshotLoop()
        // Sends the drawing every 2 seconds; the loop ends once there is
        // no word or no snapshot to send.
        val runnable = object : Runnable {
            override fun run() {
                // Returning without reposting ends the loop for good. It restarts only on the next
                // ROUND_START.
                if (state.myWord == null) return
                val dataUrl = binding.drawingView.exportDataUrl(55) ?: return
                client?.send(
                    JSONObject()
                        .put("type", "DRAWING")
                        .put("dataUrl", dataUrl)
                )
                mainHandler.postDelayed(this, 2000)
            }
        }
        snapshotRunnable = runnable
        mainHandler.postDelayed(runnable, 2000)
    }

    private fun stopSnapshotLoop() {
        snapshotRunnable?.let { mainHandler.removeCallbacks(it) }
        snapshotRunnable = null
    }
}
