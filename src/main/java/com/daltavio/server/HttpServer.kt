/*
 * Serves a small HTTP/1.1 interface over a plain ServerSocket. bind() opens the listening socket.
 * start() then blocks its calling thread in an accept loop that hands each connection to a thread
 * pool, and stop() clears the running flag and closes the socket to end that loop. Each connection
 * carries one request: handleConnection reads the request line, skips the headers and routes the
 * path to an inline page, an asset file, JSON or a PNG QR code. Every response goes through
 * sendBytes, which writes fixed headers and then closes the socket.
 */
package com.daltavio.server

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import com.daltavio.util.NetworkUtil
import com.daltavio.util.QRCodeGenerator
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.SequenceInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Minimal HTTP server serving static assets from assets/ and a small API.
 *
 * Routes:
 *   GET  /                      -> chooser page
 *   GET  /tv                    -> /tv/index.html
 *   GET  /play                  -> /play/index.html (player)
 *   GET  /api/info              -> { app, host, wsPort, httpPort, tvUrl, playUrl }
 *   GET  /api/health            -> { ok: true }
 *   GET  /api/qr?text=...       -> PNG QR code
 *
 * Static files are read directly from APK assets.
 * Content-Type is inferred from extension.
 */
class HttpServer(
    private val appContext: Context,
    private val port: Int,
    private val wsPort: Int,
    private val listener: GameServerListener
) {
    /**
     * A cached pool creates threads on demand, so each accepted connection gets its own worker and
     * a slow client does not hold up the accept loop.
     */
    private val exec = Executors.newCachedThreadPool()
    private var serverSocket: ServerSocket? = null
    /**
     * Volatile so that a stop() call from another thread is seen by the loop running in start().
     */
    @Volatile private var running = false
    private val assets: AssetManager get() = appContext.assets

    /** Bind the server socket. */
    fun bind() {
        val ss = ServerSocket()
        // Must be set before bind to take effect; it lets the port be bound again while earlier
        // connections linger in TIME_WAIT.
        ss.reuseAddress = true
        // Binds on all interfaces; a port of 0 lets the system pick one, which boundPort then
        // reports.
        ss.bind(InetSocketAddress(port))
        serverSocket = ss
        listener.onLog("HTTP bound to 0.0.0.0:${boundPort}")
    }

    /** The port actually bound, or the requested port before binding. */
    val boundPort: Int get() = serverSocket?.localPort ?: port

    /**
     * Blocks the caller until stop(); a second call while running returns at once, and calling
     * before bind() throws IllegalStateException.
     */
    fun start() {
        if (running) return
        val ss = serverSocket ?: throw IllegalStateException("Call bind() first")
        running = true
        while (running) {
            try {
                // When stop() closes the socket, accept throws; running is already false, so
                // nothing is logged and the loop exits.
                val client = ss.accept()
                exec.submit { handleConnection(client) }
            } catch (e: IOException) {
                if (running) listener.onLog("Accept error: ${e.message}")
            }
        }
    }

    fun stop() {
        running = false
        try { serverSocket?.close() } catch (_: Throwable) {}
    }

    private fun handleConnection(socket: Socket) {
        try {
            // Later reads that stall for 3000 ms throw a timeout, which the catch below turns into
            // a log line and a closed socket.
            socket.soTimeout = 3000
            val rawIn = socket.getInputStream()
            // Read what has already arrived, then replay it ahead of the rest of the stream
            val chunk = peekFirstChunk(rawIn)
            // The peeked bytes are read first and then the live stream continues, so the reader
            // sees the request exactly as sent.
            val combined = SequenceInputStream(
                ByteArrayInputStream(chunk), rawIn
            )
            val reader = BufferedReader(InputStreamReader(combined, Charsets.UTF_8))
            // Null means the stream ended before a full line; the connection is closed with no
            // response.
            val requestLine = reader.readLine() ?: run { socket.close(); return }
            // Example: "GET /api/qr?text=hi HTTP/1.1" gives three parts, then path "/api/qr" and
            // query "text=hi"; fewer than three parts is dropped as malformed.
            val parts = requestLine.split(" ")
            if (parts.size < 3) { socket.close(); return }
            val pathAndQuery = parts[1]
            val path = pathAndQuery.substringBefore('?')
            // With no '?', the default yields an empty query.
            val query = pathAndQuery.substringAfter('?', "")
            // Drain remaining headers
            while (true) {
                // Header lines are consumed up to the blank line and ignored; the body is never
                // read.
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
            }

            when {
                path == "/" || path == "/index.html" -> sendIndex(socket)
                // The exact "/tv" checks must come before the prefix branch, or "/tv/" would map
                // to asset "tv/" instead of the index page.
                path == "/tv" || path == "/tv/" -> sendAsset(socket, "tv/index.html", "text/html; charset=utf-8")
                // "/tv/app.js" becomes asset "tv/app.js" with a JavaScript content type; a missing
                // asset ends in a 404 inside sendAsset.
                path.startsWith("/tv/") -> sendAsset(socket, "tv/${path.removePrefix("/tv/")}", contentTypeFor(path))
                path == "/play" || path == "/play/" -> sendAsset(socket, "play/index.html", "text/html; charset=utf-8")
                path.startsWith("/play/") -> sendAsset(socket, "play/${path.removePrefix("/play/")}", contentTypeFor(path))
                path == "/api/info" -> sendJson(socket, infoJson())
                path == "/api/health" -> sendJson(socket, JSONObject().put("ok", true))
                path == "/api/qr" -> sendQr(socket, query)
                else -> send404(socket)
            }
        } catch (t: Throwable) {
            // Any failure here is logged and the socket closed without sending a response.
            listener.onLog("HTTP error: ${t.message}")
            try { socket.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Collect the bytes that are already available on the connection, for up to
     * 1.5 seconds or 2048 bytes, stopping early once the end of the headers is seen.
     * May return an empty array if nothing arrived in time.
     */
    private fun peekFirstChunk(input: InputStream): ByteArray {
        // Bytes beyond this 2048 cap stay in the socket and are read later through the sequence
        // stream.
        val buf = ByteArray(2048)
        var len = 0
        val deadline = System.currentTimeMillis() + 1500
        while (len < buf.size && System.currentTimeMillis() < deadline) {
            // available() counts bytes readable without blocking, so the read below never waits;
            // at zero the loop polls every 5 ms until the 1500 ms deadline.
            val avail = input.available()
            if (avail <= 0) {
                Thread.sleep(5)
                continue
            }
            // Bounded both by what is available and by the space left in the buffer.
            val n = input.read(buf, len, minOf(avail, buf.size - len))
            if (n > 0) len += n
            // Once we have the end of the headers (\r\n\r\n), we are done peeking
            if (String(buf, 0, len, StandardCharsets.ISO_8859_1).contains("\r\n\r\n")) break
        }
        // Trimmed to the bytes actually received; empty if nothing arrived before the deadline.
        return buf.copyOf(len)
    }

    private fun sendIndex(socket: Socket) {
        // Fixed page built in code rather than read from assets; it only links to /tv and /play.
        val html = """<!doctype html><html><head><meta charset="utf-8"><title>DaltaVio</title>
<meta name=viewport content="width=device-width,initial-scale=1">
<style>body{font-family:system-ui;background:#0F1115;color:#F5F5F7;margin:0;padding:24px;}
a.btn{display:block;padding:24px;margin:14px 0;background:#222633;border:1px solid #34394A;border-radius:16px;color:#F5F5F7;text-decoration:none;font-size:20px;text-align:center;font-weight:600}
a.btn:hover{background:#2C3140}
h1{color:#FFC940;font-size:32px;margin:0 0 8px}
p{color:#A1A6B3}
</style></head><body>
<h1>🎨 DaltaVio</h1>
<p>Elige una pantalla:</p>
<a class=btn href=/tv>📺 Pantalla TV</a>
<a class=btn href=/play>📱 Unirse como jugador</a>
</body></html>"""
        sendString(socket, 200, "text/html; charset=utf-8", html)
    }

    private fun sendAsset(socket: Socket, assetPath: String, contentType: String) {
        try {
            // Reads the whole file into memory so Content-Length can be exact; use closes the
            // asset stream.
            val bytes = assets.open(assetPath).use { it.readBytes() }
            sendBytes(socket, 200, contentType, bytes)
        } catch (_: Throwable) {
            // A missing file or any read failure is answered with a 404.
            send404(socket)
        }
    }

    private fun send404(socket: Socket) {
        sendString(socket, 404, "text/plain; charset=utf-8", "Not Found")
    }

    private fun sendJson(socket: Socket, json: JSONObject) {
        sendBytes(socket, 200, "application/json; charset=utf-8", json.toString().toByteArray(StandardCharsets.UTF_8))
    }

    private fun sendString(socket: Socket, status: Int, contentType: String, body: String) {
        sendBytes(socket, status, contentType, body.toByteArray(StandardCharsets.UTF_8))
    }

    private fun sendBytes(socket: Socket, status: Int, contentType: String, body: ByteArray) {
        // Callers in this class pass only 200 or 404, and each maps to its reason phrase here.
        val statusText = when (status) {
            200 -> "OK"
            else -> "Not Found"
        }
        val headers = StringBuilder()
        headers.append("HTTP/1.1 $status $statusText\r\n")
        headers.append("Content-Type: $contentType\r\n")
        // Counts bytes, not characters; e.g. "Not Found" is 9 bytes.
        headers.append("Content-Length: ${body.size}\r\n")
        headers.append("Connection: close\r\n")
        headers.append("Cache-Control: no-store\r\n")
        headers.append("\r\n")
        val out = socket.getOutputStream()
        // ISO-8859-1 writes each header character as exactly one byte.
        out.write(headers.toString().toByteArray(StandardCharsets.ISO_8859_1))
        out.write(body)
        out.flush()
        // Closing here ends every connection after one response, so no caller writes after
        // sendBytes.
        socket.close()
    }

    /**
     * Suffixes are matched case-sensitively in order, e.g. "/tv/logo.jpeg" gives image/jpeg while
     * ".PNG" or no extension falls to application/octet-stream.
     */
    private fun contentTypeFor(path: String): String = when {
        path.endsWith(".html") -> "text/html; charset=utf-8"
        path.endsWith(".css") -> "text/css; charset=utf-8"
        path.endsWith(".js") -> "application/javascript; charset=utf-8"
        path.endsWith(".json") -> "application/json; charset=utf-8"
        path.endsWith(".svg") -> "image/svg+xml"
        path.endsWith(".png") -> "image/png"
        path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
        path.endsWith(".webp") -> "image/webp"
        path.endsWith(".ico") -> "image/x-icon"
        else -> "application/octet-stream"
    }

    private fun infoJson(): JSONObject {
        val ip = NetworkUtil.localIp(appContext) ?: "0.0.0.0"
        return JSONObject()
            .put("app", "DaltaVio")
            .put("host", ip)
            .put("httpPort", boundPort)
            .put("wsPort", wsPort)
            .put("tvUrl", "http://$ip:$boundPort/tv")
            .put("playUrl", "http://$ip:$boundPort/play")
    }

    private fun sendQr(socket: Socket, query: String) {
        // Example: "size=2&text=a%20b" splits into pairs; the first "text" pair gives "a%20b",
        // decoded to "a b". limit = 2 keeps any '=' inside the value, and a missing text parameter
        // gives a 404.
        val text = query.split("&").map { it.split("=", limit = 2) }
            .firstOrNull { it.size == 2 && it[0] == "text" }
            ?.get(1)
        val decoded = text?.let { URLDecoder.decode(it, StandardCharsets.UTF_8) } ?: return send404(socket)
        try {
            // The bitmap can come out larger than 480 if the code needs more modules.
            val bmp = QRCodeGenerator.generate(decoded, 480)
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos)
            // Frees the pixel memory once the PNG bytes are in the buffer.
            bmp.recycle()
            sendBytes(socket, 200, "image/png", baos.toByteArray())
        } catch (t: Throwable) {
            // Any failure in generating or encoding the code is answered with a 404.
            send404(socket)
        }
    }
}
