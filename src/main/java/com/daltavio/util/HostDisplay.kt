package com.daltavio.util

/** Cómo se marca en pantalla el apodo del anfitrión. */
object HostDisplay {
    private const val SUFFIX = " (host)"

    fun withSuffix(nickname: String, isHost: Boolean): String =
        if (isHost) nickname + SUFFIX else nickname

    fun stripSuffix(text: String): String = text.removeSuffix(SUFFIX).trim()
}
