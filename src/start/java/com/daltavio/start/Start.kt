/*
 * The start (not a test): launches the app's launcher activity under Robolectric as the phone's
 * launcher does, with the device's Wi-Fi address set to 127.0.0.1; taps, in order, the buttons whose
 * id names -Dstart.tap lists (comma-separated), starting each activity that a tap asks for as Android
 * would; keeps the main looper turning for -Dstart.seconds (a host started this way serves
 * 127.0.0.1:8080 and :8081 that long); and prints the texts on the top screen at the end.
 */
package com.daltavio.start

import android.app.Activity
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Start {
    private val stack = ArrayList<ActivityController<out Activity>>()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)

        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        for (name in System.getProperty("start.tap", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val id = app.resources.getIdentifier(name, "id", app.packageName)
            val button = top().findViewById<View>(id) ?: error("no $name on ${top().javaClass.simpleName}")
            button.performClick()
            turn(200)
        }
        turn(System.getProperty("start.seconds", "5").toLong() * 1000)
        println("== ${top().javaClass.simpleName}")
        printTexts(top().window.decorView)
    }

    private fun top(): Activity = stack.last { !it.get().isFinishing }.get()

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Robolectric.buildActivity(cls, intent).setup()
    }

    /** Keeps the main looper turning for [ms] real milliseconds, starting what the screens ask for. */
    private fun turn(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            for (controller in stack.toList()) {
                generateSequence { shadowOf(controller.get()).nextStartedActivity }.forEach(::launch)
            }
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
