package com.daltavio.server

import android.graphics.BitmapFactory
import com.daltavio.startService
import com.daltavio.stopAndWait
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HttpServerTest {
    private val service = startService()

    @After
    fun stop() = service.stopAndWait()

    private fun get(path: String): Pair<HttpURLConnection, ByteArray> {
        val c = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes()
        return c to body
    }

    @Test
    fun chooserPageAndApi() {
        val (index, page) = get("/")
        assertEquals("text/html; charset=utf-8", index.contentType)
        assert(String(page).contains("href=/tv") && String(page).contains("href=/play"))

        val info = JSONObject(String(get("/api/info").second))
        assertEquals("http://127.0.0.1:8080/tv", info.getString("tvUrl"))
        assertEquals(8081, info.getInt("wsPort"))
        assertEquals(true, JSONObject(String(get("/api/health").second)).getBoolean("ok"))

        val (qr, png) = get("/api/qr?text=http%3A%2F%2F127.0.0.1%3A8080%2Fplay")
        assertEquals("image/png", qr.contentType)
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val source = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        assertEquals("http://127.0.0.1:8080/play", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)

        for ((path, message) in listOf("/tv" to "SUBSCRIBE", "/play/" to "JOIN")) {
            val (page, html) = get(path)
            assertEquals("text/html; charset=utf-8", page.contentType)
            assert(String(html).contains("'$message'"))
        }

        assertEquals(404, get("/api/qr").first.responseCode)
        assertEquals(404, get("/nada").first.responseCode)
    }
}
