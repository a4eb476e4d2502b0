package com.daltavio.util

/**
 * Ajustes de la partida que el host configura en la pantalla de Ajustes.
 */
data class GameSettings(
    /** Duración de cada ronda, en segundos. */
    val roundDurationSec: Int,
    /** Puntos por minuto restante que gana quien acierta. */
    val pointsPerMinute: Int,
    /** Bonus para el primer acierto de la ronda. */
    val firstDrawBonus: Int,
    /** Bonus para el primero que acierta cada dibujo. */
    val firstSolverBonus: Int,
    /** Puntos del dibujante por cada acierto recibido. */
    val drawPointsPerSolve: Int,
    /** Si la ronda termina sola cuando se acaba el tiempo. */
    val autoEndOnTimeout: Boolean,
) {
    /** Puntos por velocidad con [remainingSec] segundos restantes, redondeados hacia arriba. */
    fun speedPoints(remainingSec: Int): Int = (pointsPerMinute * remainingSec + 59) / 60

    companion object {
        val DEFAULT = GameSettings(
            roundDurationSec = 120,
            pointsPerMinute = 50,
            firstDrawBonus = 20,
            firstSolverBonus = 10,
            drawPointsPerSolve = 10,
            autoEndOnTimeout = true,
        )
    }
}
