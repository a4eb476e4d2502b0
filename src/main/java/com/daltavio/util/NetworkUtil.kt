package com.daltavio.util

import android.content.Context
import android.net.wifi.WifiManager

object NetworkUtil {
    /** La IPv4 del dispositivo en su Wi-Fi/LAN, o null mientras no tiene ninguna. */
    fun localIp(context: Context): String? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        @Suppress("DEPRECATION")
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return null
        return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
    }
}
