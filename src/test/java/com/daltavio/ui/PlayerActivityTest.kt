/*
 * Checks the join screen against a server started in the same process: blank-field validation, the
 * waiting room, refusals from the server, and filling the address from a scanned QR code. Each
 * screen is built with the join-mode extra, and the helpers read, type and tap views by id. Server
 * replies arrive asynchronously, so outcomes after a connect are polled with waitUntil rather than
 * asserted right after the tap.
 */
package com.daltavio.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.daltavio.R
import com.daltavio.server.WordList
import com.daltavio.startService
import com.daltavio.stopAndWait
import com.daltavio.waitUntil
import com.journeyapps.barcodescanner.CaptureActivity
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * Every call builds a fresh activity, so several players can join the same server from one
     * test.
     */
    private fun open(): Activity = Robolectric.buildActivity(
        PlayerActivity::class.java, Intent().putExtra(PlayerActivity.EXTRA_JOIN_MODE, true)
    ).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun joinWaitsInTheRoomAndRefusalsKeepTheForm() {
        val service = startService()
        try {
            // The host player joins first, so the roster lists Lola before Ana.
            service.registerHostPlayer("Lola")
            val ana = open()
            // Blank fields are refused on the screen itself, with the message in the status line
            // and no connection made.
            ana.type(R.id.etNickname, "")
            ana.tap(R.id.btnConnect)
            assertEquals(ana.getString(R.string.nickname_required), ana.text(R.id.tvJoinStatus))
            ana.type(R.id.etNickname, "Ana")
            ana.type(R.id.etHostIp, "")
            ana.tap(R.id.btnConnect)
            assertEquals(ana.getString(R.string.ip_required), ana.text(R.id.tvJoinStatus))
            ana.type(R.id.etHostIp, "127.0.0.1")
            ana.type(R.id.etHostPort, "8080")
            ana.tap(R.id.btnConnect)
            waitUntil("waiting room") { ana.text(R.id.tvWaitingPlayers) == "Conectados: Lola, Ana" }
            assertTrue(ana.shown(R.id.waitingPane))
            assertEquals("¡Hola, Ana!", ana.text(R.id.tvWelcome))
            assertEquals("Anfitrión: Lola", ana.text(R.id.tvWaitingHost))

            val other = open()
            assertEquals("Ana", other.text(R.id.etNickname))
            assertEquals("127.0.0.1", other.text(R.id.etHostIp))
            // Lower-case "ana" is refused as already in use, so the server compares nicknames
            // without case.
            other.type(R.id.etNickname, "ana")
            other.tap(R.id.btnConnect)
            waitUntil("nickname refused") { other.text(R.id.tvJoinStatus) == "Ese apodo ya está en uso" }
            // After a refusal the button must come back enabled and the join form stay visible, so
            // the player can try again.
            waitUntil("connect enabled") { other.findViewById<View>(R.id.btnConnect).isEnabled }
            assertTrue(other.shown(R.id.joinPane))

            // Once a game has started and a round has ended, new joins are refused until the host
            // goes back to the room.
            service.hostStartGame(WordList.Lang.SPANISH)
            service.hostEndCurrentRound()
            other.type(R.id.etNickname, "Nuevo")
            other.tap(R.id.btnConnect)
            waitUntil("late join refused") { other.text(R.id.tvJoinStatus) == "Espera a que el host vuelva a la sala" }
            assertTrue(other.shown(R.id.joinPane))
        } finally {
            service.stopAndWait()
        }
        // With the server gone, a new try is refused and reported.
        val ana = open()
        ana.tap(R.id.btnConnect)
        // Only the start of the status is compared, so the rest of the message may vary.
        waitUntil("refused connection reported") { ana.text(R.id.tvJoinStatus).startsWith("Conexión cerrada") }
        assertTrue(ana.findViewById<View>(R.id.btnConnect).isEnabled)
    }

    @Test
    fun scannedQrFillsTheHostFields() {
        val player = open()
        player.type(R.id.etHostIp, "")
        player.tap(R.id.btnScanQr)
        // The scanner activity never runs; the test answers the launched intent with
        // receiveResult.
        val scan = shadowOf(player).nextStartedActivityForResult.intent
        assertEquals(CaptureActivity::class.java.name, scan.component!!.className)
        shadowOf(player).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "http://127.0.0.1:8090/play"))
        assertEquals("127.0.0.1", player.text(R.id.etHostIp))
        assertEquals("8090", player.text(R.id.etHostPort))

        player.tap(R.id.btnScanQr)
        val again = shadowOf(player).nextStartedActivityForResult.intent
        // Text with no address is refused with a toast and leaves the IP from the earlier scan in
        // place.
        shadowOf(player).receiveResult(again, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "hola"))
        assertEquals("QR no contiene una IP válida", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.1", player.text(R.id.etHostIp))
    }
}
