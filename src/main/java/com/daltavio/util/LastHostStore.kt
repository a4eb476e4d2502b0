package com.daltavio.util

import android.content.Context

/** Lo último que se usó para unirse o para ser host, en SharedPreferences. */
class LastHostStore(context: Context) {
    private val prefs = context.getSharedPreferences("last_host", Context.MODE_PRIVATE)

    var nickname: String?
        get() = prefs.getString("nickname", null)
        set(value) = prefs.edit().putString("nickname", value).apply()

    var ip: String?
        get() = prefs.getString("ip", null)
        set(value) = prefs.edit().putString("ip", value).apply()

    var port: Int
        get() = prefs.getInt("port", 8080)
        set(value) = prefs.edit().putInt("port", value).apply()

    /** Negativo si no hay ninguno guardado. */
    var avatarId: Int
        get() = prefs.getInt("avatarId", -1)
        set(value) = prefs.edit().putInt("avatarId", value).apply()

    /** Apodo del anfitrión de la última sala a la que se unió este jugador. */
    var hostNickname: String?
        get() = prefs.getString("hostNickname", null)
        set(value) = prefs.edit().putString("hostNickname", value).apply()

    /** Apodo con el que este dispositivo juega cuando es el host. */
    var hostOwnNickname: String?
        get() = prefs.getString("hostOwnNickname", null)
        set(value) = prefs.edit().putString("hostOwnNickname", value).apply()
}
