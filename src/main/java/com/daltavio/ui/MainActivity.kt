/*
 * Home screen that sends each button tap to the host, join or settings screen, or opens the host's
 * TV view in a browser. The TV preview reads the running GameService from
 * HostServiceHolder.current and checks three things in order: that a service exists, that infoJson
 * returns something, and that it holds a non-empty tvUrl. The first two failures show a short
 * toast.
 */
package com.daltavio.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.daltavio.databinding.ActivityMainBinding
import com.daltavio.server.GameService

/** Home screen: host a game, join one, open settings or preview the TV view. */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnHost.setOnClickListener {
            startActivity(Intent(this, HostActivity::class.java))
        }
        binding.btnJoin.setOnClickListener {
            startActivity(Intent(this, PlayerActivity::class.java).apply { putExtra(PlayerActivity.EXTRA_JOIN_MODE, true) })
        }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        binding.btnTvPreview.setOnClickListener {
            val svc: GameService? = HostServiceHolder.current
            if (svc == null) {
                Toast.makeText(this, "Inicia primero una partida como host.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val info = svc.infoJson()
            // A null info is treated as the local IP not being known yet, which is what the toast
            // tells the user.
            if (info == null) {
                Toast.makeText(this, "Aún no se ha obtenido la IP local.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val url = info.optString("tvUrl")
            // optString gives an empty string for a missing tvUrl, so a missing or blank URL ends
            // the tap silently.
            if (url.isEmpty()) return@setOnClickListener
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (t: Throwable) {
                Toast.makeText(this, "No hay navegador: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
