package com.daltavio.util

import android.content.Context

/** Guarda los [GameSettings] en SharedPreferences. */
class GameSettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("game_settings", Context.MODE_PRIVATE)

    /** Los ajustes guardados, o [GameSettings.DEFAULT] donde no hay nada guardado. */
    fun load(): GameSettings {
        val d = GameSettings.DEFAULT
        return GameSettings(
            roundDurationSec = prefs.getInt("roundDurationSec", d.roundDurationSec),
            pointsPerMinute = prefs.getInt("pointsPerMinute", d.pointsPerMinute),
            firstDrawBonus = prefs.getInt("firstDrawBonus", d.firstDrawBonus),
            firstSolverBonus = prefs.getInt("firstSolverBonus", d.firstSolverBonus),
            drawPointsPerSolve = prefs.getInt("drawPointsPerSolve", d.drawPointsPerSolve),
            autoEndOnTimeout = prefs.getBoolean("autoEndOnTimeout", d.autoEndOnTimeout),
        )
    }

    fun save(settings: GameSettings) {
        prefs.edit()
            .putInt("roundDurationSec", settings.roundDurationSec)
            .putInt("pointsPerMinute", settings.pointsPerMinute)
            .putInt("firstDrawBonus", settings.firstDrawBonus)
            .putInt("firstSolverBonus", settings.firstSolverBonus)
            .putInt("drawPointsPerSolve", settings.drawPointsPerSolve)
            .putBoolean("autoEndOnTimeout", settings.autoEndOnTimeout)
            .apply()
    }
}
