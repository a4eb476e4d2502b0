/*
 * Models the result of a guess as a sealed hierarchy, so a when expression over it must cover a
 * correct guess, an invalid or solved target, a cooldown, a wrong guess, and no match.
 */
package com.daltavio.server

sealed class GuessOutcome {
  data class Correct(
      val targetId: String,
      val targetName: String,
      val targetWord: String,
      val byPlayerId: String,
      val byPlayerName: String,
      val pointsGuesser: Int,
      val pointsTarget: Int,
      val remainingSec: Int
  ) : GuessOutcome()

  data class InvalidTarget(val targetId: String) : GuessOutcome()
  data class AlreadySolved(val targetId: String) : GuessOutcome()
  data class Cooldown(val targetId: String, val retryAfterMs: Long) : GuessOutcome()
  data class Incorrect(
      val targetId: String,
      val guess: String,
      val hint: String? = null
  ) : GuessOutcome()
  /**
   * Unlike the other failures, NoMatch carries no targetId, and near is an empty list unless
   * candidates are passed.
   */
  data class NoMatch(
      val guess: String,
      val near: List<Near> = emptyList()
  ) : GuessOutcome() {
    data class Near(val targetId: String, val distance: Int)
  }
}
