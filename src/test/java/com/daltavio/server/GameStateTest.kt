package com.daltavio.server

import com.daltavio.util.GameSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameStateTest {
    private val state = GameState(RuntimeEnvironment.getApplication()).apply {
        settings = GameSettings(60, 120, 7, 3, 2, true)
    }

    private fun add(vararg names: String) = names.map { state.addPlayer(it).first!!.id }
    private fun word(id: String) = state.getPlayer(id)!!.currentWord!!
    private fun nearMiss(word: String) = word.dropLast(1) + if (word.last() == 'x') "z" else "x"

    @Test
    fun scoringUsesTimeLeftBonusesAndSettings() {
        val (ana, bob, eva) = add("Ana", "Bob", "Eva")
        state.startRound()
        val first = state.resolveGuessAnyTarget(ana, word(bob)) as GuessOutcome.Correct
        assertEquals((120 * first.remainingSec + 59) / 60 + 7 + 3, first.pointsGuesser)
        assertEquals(2, first.pointsTarget)
        val second = state.resolveGuessAnyTarget(eva, word(bob)) as GuessOutcome.Correct
        assertEquals((120 * second.remainingSec + 59) / 60, second.pointsGuesser)
        val firstOnAna = state.resolveGuess(eva, ana, word(ana).uppercase()) as GuessOutcome.Correct
        assertEquals((120 * firstOnAna.remainingSec + 59) / 60 + 3, firstOnAna.pointsGuesser)

        state.endRound()
        val board = state.buildScoreboard().associateBy { it.playerId }
        assertEquals(first.pointsGuesser + 2, board.getValue(ana).total)
        assertEquals(4, board.getValue(bob).total)
        assertEquals(2, board.getValue(bob).breakdown.size)
        assertEquals(second.pointsGuesser + firstOnAna.pointsGuesser, board.getValue(eva).total)
        assertEquals(eva, state.buildScoreboard().first().playerId)
        // After endRound the round's points are in the total once, not added again.
        assertEquals(first.pointsGuesser + 2, state.liveTotalFor(ana))
        assertEquals(4, state.snapshotForBroadcast().single { it["id"] == bob }["score"])
    }

    @Test
    fun nearMissesGiveHintsAndDistances() {
        val (ana, bob) = add("Ana", "Bob")
        state.startRound()
        val near = state.resolveGuessAnyTarget(ana, nearMiss(word(bob))) as GuessOutcome.NoMatch
        assertEquals(listOf(GuessOutcome.NoMatch.Near(bob, 1)), near.near)
        Thread.sleep(210)
        assertEquals(emptyList<GuessOutcome.NoMatch.Near>(), (state.resolveGuessAnyTarget(ana, "zzzzzzzzzz") as GuessOutcome.NoMatch).near)
        assertEquals("casi", (state.resolveGuess(ana, bob, nearMiss(word(bob))) as GuessOutcome.Incorrect).hint)
        Thread.sleep(210)
        assertEquals("cerca", (state.resolveGuess(ana, bob, nearMiss(nearMiss(word(bob)) + "x")) as GuessOutcome.Incorrect).hint)
        Thread.sleep(210)
        assertNull((state.resolveGuess(ana, bob, "zzzzzzzzzz") as GuessOutcome.Incorrect).hint)
    }

    @Test
    fun cooldownOneSolvePerPairAndInvalidTargets() {
        val (ana, bob) = add("Ana", "Bob")
        assertTrue(state.resolveGuessAnyTarget(ana, "gato") is GuessOutcome.InvalidTarget)
        state.startRound()
        assertTrue(state.resolveGuessAnyTarget(ana, "zzzz") is GuessOutcome.NoMatch)
        assertTrue(state.resolveGuessAnyTarget(ana, word(bob)) is GuessOutcome.Cooldown)
        Thread.sleep(210)
        assertTrue(state.resolveGuessAnyTarget(ana, word(bob)) is GuessOutcome.Correct)
        Thread.sleep(210)
        assertTrue(state.resolveGuessAnyTarget(ana, word(bob)) is GuessOutcome.AlreadySolved)
        assertTrue(state.resolveGuess(ana, ana, word(ana)) is GuessOutcome.InvalidTarget)
        Thread.sleep(210)
        assertTrue(state.resolveGuessAnyTarget(ana, word(ana)) is GuessOutcome.NoMatch)
    }

    @Test
    fun wordsDoNotRepeatInARoundNorForAPlayerAcrossRounds() {
        assertEquals(217, WordList.words(RuntimeEnvironment.getApplication(), WordList.Lang.SPANISH).size)
        val ids = add(*Array(15) { "P$it" })
        val seen = ids.associateWith { mutableListOf<String>() }
        repeat(4) {
            state.startRound()
            val words = ids.map(::word)
            assertEquals(15, words.toSet().size)
            ids.forEach { seen.getValue(it) += word(it) }
            state.endRound()
            state.resetToLobby()
        }
        seen.values.forEach { assertEquals(4, it.toSet().size) }
    }

    @Test
    fun rejoinByNicknameOnlyForADisconnectedPlayer() {
        val (ana) = add("Ana", "Bob")
        assertNull(state.reattachByNickname("ana"))
        assertEquals("NICKNAME_TAKEN", state.addPlayer(" ANA ").second)
        state.setConnected(ana, false)
        assertEquals(ana, state.reattachByNickname(" ana ")!!.id)
        assertTrue(state.getPlayer(ana)!!.connected)
        assertEquals("NICKNAME_REQUIRED", state.addPlayer("  ").second)
    }
}
