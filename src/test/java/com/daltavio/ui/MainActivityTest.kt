/*
 * Drives the main menu under Robolectric by tapping each button and reading the intent it started
 * from the activity's shadow. The TV preview button depends on HostServiceHolder.current: with no
 * service it starts nothing and shows a toast, and with a running service it opens a view intent
 * on the local TV address.
 */
package com.daltavio.ui

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import com.daltavio.R
import com.daltavio.startService
import com.daltavio.stopAndWait

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun eachButtonOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // nextStartedActivity takes the intent off the shadow's queue, so each tap sees only its
        // own launch, and null means the tap started nothing.
        fun tap(id: Int): Intent? {
            activity.findViewById<android.view.View>(id).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(HostActivity::class.java.name, tap(R.id.btnHost)!!.component!!.className)
        val join = tap(R.id.btnJoin)!!
        assertEquals(PlayerActivity::class.java.name, join.component!!.className)
        assertTrue(join.getBooleanExtra("joinMode", false))
        assertEquals(SettingsActivity::class.java.name, tap(R.id.btnSettings)!!.component!!.className)

        // Cleared first so that a service left in the holder cannot make the preview succeed.
        HostServiceHolder.current = null
        assertEquals(null, tap(R.id.btnTvPreview))
        assertEquals("Inicia primero una partida como host.", ShadowToast.getTextOfLatestToast())

        val service = startService()
        try {
            HostServiceHolder.current = service
            val view = tap(R.id.btnTvPreview)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("http://127.0.0.1:8080/tv", view.dataString)
        } finally {
            HostServiceHolder.current = null
            service.stopAndWait()
        }
    }
}
