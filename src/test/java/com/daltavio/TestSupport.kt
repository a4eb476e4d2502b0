package com.daltavio

import android.net.wifi.WifiManager
import android.os.Looper
import com.daltavio.server.GameServerListener
import com.daltavio.server.GameService
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Gives the device the Wi-Fi address 127.0.0.1, as the start does. */
fun setDeviceIp() {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java)).setConnectionInfo(info)
}

/** A host service on 8080/8081, started as HostActivity starts it, with the device at 127.0.0.1. */
fun startService(): GameService {
    setDeviceIp()
    return GameService(RuntimeEnvironment.getApplication(), 8080, 8081, object : GameServerListener {
        override fun onServerStarted(host: String, port: Int) {}
        override fun onLog(line: String) {}
        override fun onServerStopped(reason: String?) {}
    }).also { it.start() }
}

fun GameService.stopAndWait() {
    stop()
    waitForFreePorts()
}

/** Turns the main looper until [condition] holds, failing after [seconds]. */
fun waitUntil(what: String, seconds: Long = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Waits until the host's ports can be bound again. */
fun waitForFreePorts() = waitUntil("ports 8080 and 8081 free") {
    listOf(8080, 8081).all { port ->
        runCatching { ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(port)) } }.isSuccess
    }
}

/** A plain WebSocket client that keeps every message it receives. */
class Peer(path: String = "/play", port: Int = 8081) : WebSocketClient(URI("ws://127.0.0.1:$port$path")) {
    val messages = CopyOnWriteArrayList<JSONObject>()

    init { check(connectBlocking()) { "no connection" } }

    override fun onOpen(handshake: ServerHandshake) {}
    override fun onMessage(message: String) { messages += JSONObject(message) }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {}
    override fun onError(ex: Exception) {}

    fun sendType(type: String, vararg fields: Pair<String, Any>) =
        send(JSONObject(mapOf("type" to type, *fields)).toString())

    /** The last message of [type] that satisfies [test], waiting for it. */
    fun await(type: String, test: (JSONObject) -> Boolean = { true }): JSONObject {
        var found: JSONObject? = null
        waitUntil("$type message") { found = messages.lastOrNull { it.optString("type") == type && test(it) }; found != null }
        return found!!
    }
}
