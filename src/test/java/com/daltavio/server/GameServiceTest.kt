package com.daltavio.server

import com.daltavio.Peer
import com.daltavio.startService
import com.daltavio.stopAndWait
import com.daltavio.util.GameSettings
import com.daltavio.util.GameSettingsStore
import com.daltavio.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class GameServiceTest {
    private val service = startService()
    private val peers = mutableListOf<Peer>()

    @After
    fun stop() {
        peers.forEach { it.closeBlocking() }
        service.stopAndWait()
    }

    private fun join(nickname: String) = Peer().also {
        peers += it
        it.sendType("JOIN", "nickname" to nickname)
        it.await("WELCOME")
    }

    @Test
    fun rejoinGetsIdWordDrawingAndSolvedRowsBack() {
        val ana = join("Ana")
        val bob = join("Bob")
        service.hostStartGame(WordList.Lang.SPANISH)
        val anaId = ana.await("WELCOME").getString("playerId")
        val bobId = bob.await("WELCOME").getString("playerId")
        val anaWord = ana.await("ROUND_START").getString("yourWord")
        val bobWord = bob.await("ROUND_START").getString("yourWord")
        ana.sendType("DRAWING", "dataUrl" to "data:image/png;base64,AAAA")
        ana.sendType("GUESS", "text" to bobWord)
        ana.await("GUESS_RESULT") { it.optBoolean("correct") }

        ana.closeBlocking()
        waitUntil("Ana disconnected") { service.gameState.getPlayer(anaId)?.connected == false }
        val again = join("ana")
        assertEquals(anaId, again.await("WELCOME").getString("playerId"))
        val resume = again.await("ROUND_START")
        assertEquals(anaWord, resume.getString("yourWord"))
        assertEquals("data:image/png;base64,AAAA", resume.getString("resumeSnapshot"))
        assertEquals(bobId, resume.getJSONArray("solvedTargetIds").getString(0))
    }

    @Test
    fun timerEndsTheRoundOnlyWithAutoEnd() {
        val settings = GameSettingsStore(RuntimeEnvironment.getApplication())
        settings.save(GameSettings(1, 60, 0, 0, 0, false))
        val ana = join("Ana")
        join("Bob")
        service.hostStartGame(WordList.Lang.SPANISH)
        ana.await("TICK") { it.getInt("remainingSec") == 0 }
        assertEquals(GameState.Phase.ACTIVE, service.gameState.phase)
        assertTrue(ana.messages.none { it.getString("type") == "ROUND_END" })
        service.hostEndCurrentRound()
        ana.await("ROUND_END")

        settings.save(GameSettings(1, 60, 0, 0, 0, true))
        service.hostNextRound(WordList.Lang.SPANISH)
        ana.await("ROUND_START") { it.getInt("round") == 2 }
        waitUntil("round ended by the timer") { ana.messages.count { it.getString("type") == "ROUND_END" } == 2 }
        assertEquals(GameState.Phase.SCORES, service.gameState.phase)
    }

    @Test
    fun closeServerSocketStopsListening() {
        val ws = WsServer(InetSocketAddress("127.0.0.1", 0), service.gameState, service)
        ws.start()
        waitUntil("WS bound") { ws.port > 0 }
        val port = ws.port
        ws.closeServerSocket()
        // The channel's socket goes once its selector wakes, which a connection attempt does.
        waitUntil("port $port refused") { runCatching { Socket("127.0.0.1", port).close() }.isFailure }
        ws.stop(500)
    }
}
