package com.daltavio.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltavio.Peer
import com.daltavio.R
import com.daltavio.setDeviceIp
import com.daltavio.util.LastHostStore
import com.daltavio.waitForFreePorts
import com.daltavio.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    private lateinit var controller: ActivityController<HostActivity>
    private val host get() = controller.get()
    private val peers = mutableListOf<Peer>()

    @Before
    fun startHost() {
        setDeviceIp()
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        waitUntil("server started") { host.findViewById<TextView>(R.id.tvUrl).text.isNotEmpty() }
    }

    @After
    fun stopHost() {
        peers.forEach { it.closeBlocking() }
        if (!host.isFinishing) host.findViewById<View>(R.id.btnStop).performClick()
        waitForFreePorts()
    }

    @Test
    fun hostServesItsLobbyAndStops() {
        assertEquals("http://127.0.0.1:8080/play", host.findViewById<TextView>(R.id.tvUrl).text.toString())
        assertEquals("HTTP 8080 · WebSocket 8081", host.findViewById<TextView>(R.id.tvInfo).text.toString())
        waitUntil("QR shown") { host.findViewById<View>(R.id.qrPlaceholder).visibility == View.GONE }
        assertNotNull(host.findViewById<android.widget.ImageView>(R.id.qrImage).drawable)
        val hostNick = LastHostStore(host).hostOwnNickname!!
        assertTrue(hostNick.matches(Regex("Host-[0-9A-F]{4}")))

        host.findViewById<View>(R.id.btnCopy).performClick()
        val clip = host.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("http://127.0.0.1:8080/play", clip.getItemAt(0).text.toString())

        val players = host.findViewById<RecyclerView>(R.id.rvPlayers)
        val start = host.findViewById<View>(R.id.btnStartGame)
        assertFalse(start.isEnabled)
        val ana = Peer().also { peers += it }
        ana.sendType("JOIN", "nickname" to "Ana", "avatarId" to 5)
        waitUntil("Ana in the list") { players.adapter!!.itemCount == 2 }
        assertTrue(start.isEnabled)
        players.measure(0, 0); players.layout(0, 0, 1000, 1000)
        val names = (0 until players.childCount).map { players.getChildAt(it).findViewById<TextView>(R.id.tvNickname).text.toString() }
        assertEquals(listOf("$hostNick (host)", "Ana"), names)

        host.findViewById<TextView>(R.id.etHostNickname).text = "Capitana"
        assertEquals("Apuntado como \"Capitana\"", host.findViewById<TextView>(R.id.tvHostNickStatus).text.toString())
        val lobby = ana.await("LOBBY") { it.getJSONArray("players").getJSONObject(0).optString("nickname") == "Capitana" }
        assertTrue(lobby.getJSONArray("players").getJSONObject(0).getBoolean("isHost"))
        host.findViewById<TextView>(R.id.etHostNickname).text = ""
        assertEquals("Capitana", LastHostStore(host).hostOwnNickname)

        host.findViewById<View>(R.id.btnLobbySettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        host.findViewById<View>(R.id.btnStop).performClick()
        assertTrue(host.isFinishing)
        waitForFreePorts()
    }

    @Test
    fun pickerReturnsTheTappedAvatar() {
        host.findViewById<View>(R.id.btnPickHostAvatar).performClick()
        val request = shadowOf(host).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(AvatarPickerActivity::class.java, request).setup().get()
        val grid = picker.findViewById<RecyclerView>(R.id.rvAvatars)
        assertEquals(80, grid.adapter!!.itemCount)
        grid.measure(0, 0); grid.layout(0, 0, 1000, 4000)
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById<View>(R.id.selectionRing).visibility)
        assertEquals(View.GONE, grid.getChildAt(7).findViewById<View>(R.id.selectionRing).visibility)

        grid.getChildAt(7).performClick()
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).resultIntent)

        assertEquals(7, LastHostStore(host).avatarId)
        val peer = Peer().also { peers += it }
        peer.sendType("SUBSCRIBE")
        assertEquals(7, peer.await("LOBBY").getJSONArray("players").getJSONObject(0).getInt("avatarId"))

        host.findViewById<View>(R.id.btnPickHostAvatar).performClick()
        val again = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(7, again.getIntExtra(AvatarPickerActivity.EXTRA_INITIAL, -1))
        val closed = Robolectric.buildActivity(AvatarPickerActivity::class.java, again).setup().get()
        closed.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)
    }
}
