/*
 * Plays a round from the host's own device: HostActivity starts the server, Bob joins over a plain
 * socket Peer, and a Peer on /tv subscribes as the TV screen. startRound saves fixed settings,
 * waits until Start is enabled and clicks it. It then builds the player screen from the intent the
 * host launched and waits until both that screen and Bob are in the round. Tests drive that screen
 * and read server messages from the peers, and stop closes the peers, stops the host if it is
 * still open and waits for the ports.
 */
package com.daltavio.ui

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.daltavio.Peer
import com.daltavio.R
import com.daltavio.setDeviceIp
import com.daltavio.util.GameSettings
import com.daltavio.util.GameSettingsStore
import com.daltavio.waitForFreePorts
import com.daltavio.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** A round played from the host's screen: its own player screen, Bob on a plain socket and a TV. */
@RunWith(RobolectricTestRunner::class)
class RoundTest {
    private lateinit var host: HostActivity
    private lateinit var me: Activity
    private lateinit var bob: Peer
    private lateinit var tv: Peer
    /**
     * Read from the holder on each use, so it throws if no service is registered at that moment.
     */
    private val service get() = HostServiceHolder.current!!
    /**
     * Id of the host's own player, used to pick out messages about the host's drawing and guesses.
     */
    private val hostId get() = service.hostPlayerId()!!
    /**
     * Bob's secret word from his ROUND_START, so the host can be made to guess it.
     */
    private lateinit var bobWord: String

    @Before
    fun startRound() {
        setDeviceIp()
        // In field order: a 60 s round, 60 points per minute, 7 and 3 points, 2 draw points, and
        // auto end on. At 60 per minute each remaining second is worth one point, which the solve
        // test relies on.
        GameSettingsStore(RuntimeEnvironment.getApplication()).save(GameSettings(60, 60, 7, 3, 2, true))
        host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The URL label fills in once the server is up, and that is used as the started signal.
        waitUntil("server started") { host.findViewById<TextView>(R.id.tvUrl).text.isNotEmpty() }
        bob = Peer()
        bob.sendType("JOIN", "nickname" to "Bob")
        tv = Peer("/tv")
        tv.sendType("SUBSCRIBE")
        // Start is clicked only once it is enabled, after Bob's join and the TV subscription have
        // been sent.
        waitUntil("Start enabled") { host.findViewById<View>(R.id.btnStartGame).isEnabled }
        host.findViewById<View>(R.id.btnStartGame).performClick()
        // The host launches its own player screen with the host-launch extra, and the test builds
        // that screen from the same intent so it carries the same extras.
        val own = shadowOf(host).nextStartedActivity
        assertTrue(own.getBooleanExtra(PlayerActivity.EXTRA_HOST_LAUNCH, false))
        me = Robolectric.buildActivity(PlayerActivity::class.java, own).setup().get()
        waitUntil("own player screen in the round") { me.findViewById<View>(R.id.activePane).visibility == View.VISIBLE }
        // Awaited last so that Bob's word is known before any test body runs.
        bobWord = bob.await("ROUND_START").getString("yourWord")
    }

    @After
    fun stop() {
        bob.closeBlocking()
        tv.closeBlocking()
        // Stop is clicked only while the host screen is still open, so a finished host is left
        // alone.
        if (!host.isFinishing) host.findViewById<View>(R.id.btnStop).performClick()
        // Waits for the server's ports to be free so the next test's host starts cleanly.
        waitForFreePorts()
    }

    private fun text(id: Int) = me.findViewById<TextView>(id).text.toString()
    private val rows get() = me.findViewById<ViewGroup>(R.id.guessesContainer)

    private fun guess(text: String) {
        Thread.sleep(250) // past the 200 ms guess cooldown, which runs on the wall clock
        me.findViewById<TextView>(R.id.etGuessAny).text = text
        me.findViewById<View>(R.id.btnSendGuess).performClick()
    }

    /**
     * One horizontal stroke at height y from x 20 to x 200, sent as down, move and up events that
     * all share one timestamp.
     */
    private fun stroke(view: DrawingView, y: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_UP to 200f)) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
    }

    /**
     * Counts pixels exactly equal to color in the PNG export; the clear check expects 800 * 600
     * white pixels, so the export is 800 by 600.
     */
    private fun coloured(view: DrawingView, color: Int): Int {
        val png = view.exportPng()!!
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return pixels.count { it == color }
    }

    @Test
    fun eachPlayerDrawsTheirOwnWordAndTheDrawingReachesTheTv() {
        // Read from the server's game state so the word shown on screen is checked against its
        // source.
        val myWord = service.gameState.getPlayer(hostId)!!.currentWord!!
        assertEquals(myWord, text(R.id.tvMyWord))
        assertNotEquals(myWord, bobWord)
        // One guess row for each other player; with two players that is only Bob.
        assertEquals(1, rows.childCount)
        assertEquals("Bob", rows.getChildAt(0).findViewById<TextView>(R.id.tvGuessTarget).text.toString())
        waitUntil("timer") { text(R.id.tvTimer).isNotEmpty() }

        val canvas = me.findViewById<DrawingView>(R.id.drawingView)
        val red = me.getColor(R.color.pf_red)
        // Picking a swatch selects it and deselects black.
        me.findViewById<View>(R.id.swatchRed).performClick()
        assertTrue(me.findViewById<View>(R.id.swatchRed).isSelected)
        assertFalse(me.findViewById<View>(R.id.swatchBlack).isSelected)
        stroke(canvas, 40f)
        // drawn is the red pixel count of one full stroke, and it is the baseline for the eraser
        // check below.
        val drawn = coloured(canvas, red)
        assertTrue(drawn > 0)
        // Undo removes the last stroke, leaving no red at all.
        me.findViewById<View>(R.id.btnUndo).performClick()
        assertEquals(0, coloured(canvas, red))
        stroke(canvas, 40f)
        me.findViewById<View>(R.id.btnEraser).performClick()
        assertEquals(DrawingView.Tool.ERASER, canvas.tool)
        stroke(canvas, 40f)
        // Erasing along the same line removes part of the red, so fewer pixels remain than one
        // full stroke left.
        assertTrue(coloured(canvas, red) < drawn)
        me.findViewById<View>(R.id.btnClear).performClick()
        // Clear paints the whole 800 by 600 canvas white.
        assertEquals(800 * 600, coloured(canvas, Color.WHITE))
        // A second tap on the eraser switches back to the red pen. The dot tapped next, with no
        // move, counts as its own stroke, so undo removes only the line drawn after it.
        me.findViewById<View>(R.id.btnEraser).performClick()
        val t = SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100f, 100f, 0))
        stroke(canvas, 40f)
        me.findViewById<View>(R.id.btnUndo).performClick()
        assertTrue("the tapped dot survives undo", coloured(canvas, red) > 0)
        stroke(canvas, 60f)

        // Filtered by playerId because drawings from other players may reach the TV as well.
        val drawing = tv.await("DRAWING") { it.getString("playerId") == hostId }
        assertTrue(drawing.getString("dataUrl").startsWith("data:image/webp;base64,"))
    }

    @Test
    fun guessesScoreHintAndRefuse() {
        val myWord = text(R.id.tvMyWord)
        // Changes the last letter so the guess is always one edit from the host's word: a final x
        // becomes z and any other letter becomes x. The second guess follows at once and hits the
        // cooldown.
        bob.sendType("GUESS", "text" to myWord.dropLast(1) + if (myWord.last() == 'x') "z" else "x")
        bob.sendType("GUESS", "text" to "zzzz")
        // The near list names the word's owner and the edit distance, 1 here.
        val near = bob.await("GUESS_RESULT").getJSONArray("near").getJSONObject(0)
        assertEquals(hostId, near.getString("targetId"))
        assertEquals(1, near.getInt("distance"))
        bob.await("ERROR") { it.getString("code") == "COOLDOWN" }

        val row = rows.getChildAt(0)
        // A guess one edit off tints Bob's row with the near colour, and a guess far off flashes
        // the error colour.
        guess(bobWord.dropLast(1) + if (bobWord.last() == 'x') "z" else "x")
        waitUntil("near tint") { (row.background as? ColorDrawable)?.color == me.getColor(R.color.pf_near_one) }
        guess("zzzzzzzzzz")
        waitUntil("wrong flash") { (row.background as? ColorDrawable)?.color == me.getColor(R.color.pf_error) }

        // Upper case still matches, and the guess field is cleared after a solve.
        guess(bobWord.uppercase())
        waitUntil("row solved") { row.findViewById<TextView>(R.id.tvGuessStatus).text == "✓" }
        assertEquals("", text(R.id.etGuessAny))
        val result = bob.await("GUESS_RESULT") { it.optBoolean("correct") }
        assertEquals(hostId, result.getString("byPlayerId"))
        // With 60 points per minute the guesser gets one point per remaining second plus 7 and 3:
        // for example, 55 s left gives 65. Bob, whose word was solved, gets 2.
        assertEquals(result.getInt("remainingSec") + 7 + 3, result.getInt("pointsAwarded"))
        assertEquals(2, result.getInt("pointsTarget"))
        // The TV receives solve counts, and the first entry shows one solve.
        val counts = tv.await("SOLVE_COUNTS").getJSONArray("counts").getJSONObject(0)
        assertEquals(1, counts.getInt("count"))
        val roster = bob.await("ROSTER").getJSONArray("players")
        val scores = (0 until roster.length()).associate { roster.getJSONObject(it).getString("nickname") to roster.getJSONObject(it).getInt("score") }
        assertEquals(2, scores["Bob"])

        // Guessing an already solved word again does not score; it opens a dialog naming the
        // word's owner.
        guess(bobWord)
        waitUntil("already solved dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)
        assertEquals("Ya habías acertado la palabra de Bob.", dialog.message.toString())
    }

    @Test
    fun roundEndScoreboardNextRoundAndEndGame() {
        // Ending the round shows scoreboards on both screens with one row per player, and each row
        // shows that player's word.
        host.findViewById<View>(R.id.btnEndRound).performClick()
        waitUntil("player scoreboard") { me.findViewById<View>(R.id.scoreboardPane).visibility == View.VISIBLE }
        val board = me.findViewById<ViewGroup>(R.id.scoreboardList)
        assertEquals(2, board.childCount)
        assertEquals(View.VISIBLE, me.findViewById<View>(R.id.btnBackToHost).visibility)
        val words = (0 until 2).map { board.getChildAt(it).findViewById<TextView>(R.id.tvWord).text.toString() }.toSet()
        assertTrue(bobWord in words)
        val end = bob.await("ROUND_END").getJSONArray("scores")
        assertEquals(2, end.length())
        waitUntil("host scoreboard") { host.findViewById<ViewGroup>(R.id.scoreboardList).childCount == 2 }
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.scoreboardActions).visibility)

        // Next round is numbered 2 and puts the player screen back in the active pane.
        host.findViewById<View>(R.id.btnNextRound).performClick()
        assertEquals(2, bob.await("ROUND_START") { it.getInt("round") == 2 }.getInt("round"))
        waitUntil("own player screen back in the round") { me.findViewById<View>(R.id.activePane).visibility == View.VISIBLE }

        host.findViewById<View>(R.id.btnEndRound).performClick()
        bob.await("ROUND_END")
        // End Game sends GAME_END, hides the scoreboard actions and offers a way back to the
        // lobby; going back sends LOBBY and resets every score to 0.
        host.findViewById<View>(R.id.btnEndGame).performClick()
        assertEquals(2, bob.await("GAME_END").getJSONArray("scores").length())
        waitUntil("back to lobby offered") { host.findViewById<View>(R.id.btnBackToLobby).visibility == View.VISIBLE }
        assertEquals(View.GONE, host.findViewById<View>(R.id.scoreboardActions).visibility)
        host.findViewById<View>(R.id.btnBackToLobby).performClick()
        bob.await("LOBBY")
        assertTrue(service.gameState.getAllPlayers().all { it.score == 0 })

        // The player screen's back-to-host button finishes it.
        me.findViewById<View>(R.id.btnBackToHost).performClick()
        assertTrue(me.isFinishing)
    }
}
