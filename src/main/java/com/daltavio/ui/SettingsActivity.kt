package com.daltavio.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.daltavio.R
import com.daltavio.databinding.ActivitySettingsBinding
import com.daltavio.util.GameSettings
import com.daltavio.util.GameSettingsStore
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** Ajustes de la partida: duración de la ronda, puntos y bonus, fin automático. */
class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        show(GameSettingsStore(this).load())
        for (field in listOf(binding.etRoundSec, binding.etPointsPerMinute, binding.etFirstPoints,
                binding.etOtherPoints, binding.etDrawPoints)) {
            field.doAfterTextChanged { read(showErrors = false)?.let(::preview) }
        }
        binding.btnSave.setOnClickListener {
            val settings = read(showErrors = true) ?: return@setOnClickListener
            GameSettingsStore(this).save(settings)
            Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show()
        }
        binding.btnRestore.setOnClickListener { show(GameSettings.DEFAULT) }
    }

    private fun show(s: GameSettings) {
        binding.etRoundSec.setText(s.roundDurationSec.toString())
        binding.etPointsPerMinute.setText(s.pointsPerMinute.toString())
        binding.etFirstPoints.setText(s.firstDrawBonus.toString())
        binding.etOtherPoints.setText(s.firstSolverBonus.toString())
        binding.etDrawPoints.setText(s.drawPointsPerSolve.toString())
        binding.swAutoEnd.isChecked = s.autoEndOnTimeout
        preview(s)
    }

    /** Los ajustes de los campos, o null si alguno no vale (con [showErrors], marcado en su campo). */
    private fun read(showErrors: Boolean): GameSettings? {
        val round = number(binding.tilRoundSec, binding.etRoundSec, 1, showErrors)
        val perMinute = number(binding.tilPointsPerMinute, binding.etPointsPerMinute, 0, showErrors)
        val first = number(binding.tilFirstPoints, binding.etFirstPoints, 0, showErrors)
        val other = number(binding.tilOtherPoints, binding.etOtherPoints, 0, showErrors)
        val draw = number(binding.tilDrawPoints, binding.etDrawPoints, 0, showErrors)
        if (round == null || perMinute == null || first == null || other == null || draw == null) return null
        return GameSettings(round, perMinute, first, other, draw, binding.swAutoEnd.isChecked)
    }

    private fun number(til: TextInputLayout, et: TextInputEditText, min: Int, showErrors: Boolean): Int? {
        val value = et.text.toString().trim().toIntOrNull()?.takeIf { it >= min }
        if (showErrors) til.error = if (value == null) getString(R.string.settings_invalid_value) else null
        return value
    }

    private fun preview(s: GameSettings) {
        binding.tvPreview.text = getString(
            R.string.settings_preview, s.roundDurationSec, s.speedPoints(s.roundDurationSec),
            s.firstDrawBonus, s.firstSolverBonus, s.drawPointsPerSolve
        )
    }
}
