/*
 * Holds the message and error tags of the protocol as compile-time string constants, grouped by
 * the prefixes C_, S_ and E_. Each value equals its name without the prefix, and the object holds
 * no state or logic.
 */
package com.daltavio.server

/** Protocol message types. */
object Protocol {
    const val C_JOIN = "JOIN"
    const val C_SUBSCRIBE = "SUBSCRIBE"
    const val C_START_GAME = "START_GAME"
    const val C_DRAWING = "DRAWING"
    const val C_GUESS = "GUESS"
    const val C_NEXT_ROUND = "NEXT_ROUND"
    const val C_END_GAME = "END_GAME"
    const val C_OPEN_TV = "OPEN_TV"
    const val C_PING = "PING"

    const val S_WELCOME = "WELCOME"
    const val S_ROSTER = "ROSTER"
    const val S_GAME_STATE = "GAME_STATE"
    const val S_LOBBY = "LOBBY"
    /**
     * Has the same value as C_DRAWING, so a "DRAWING" tag alone does not tell which of the two
     * constants was meant.
     */
    const val S_DRAWING = "DRAWING"
    const val S_GUESS_RESULT = "GUESS_RESULT"
    const val S_SOLVE_COUNTS = "SOLVE_COUNTS"
    const val S_TICK = "TICK"
    const val S_ROUND_END = "ROUND_END"
    const val S_GAME_END = "GAME_END"
    const val S_ROUND_START = "ROUND_START"
    const val S_PONG = "PONG"
    const val S_ERROR = "ERROR"

    /**
     * These E_ values are separate from the message tags above, and none of them equals any C_ or
     * S_ value.
     */
    const val E_NICKNAME_REQUIRED = "NICKNAME_REQUIRED"
    const val E_NICKNAME_TAKEN = "NICKNAME_TAKEN"
    const val E_GAME_FULL = "GAME_FULL"
    const val E_GAME_IN_PROGRESS = "GAME_IN_PROGRESS"
    const val E_COOLDOWN = "COOLDOWN"
    const val E_ALREADY_SOLVED = "ALREADY_SOLVED"
    const val E_INVALID_TARGET = "INVALID_TARGET"
    const val E_NOT_HOST = "NOT_HOST"
}
