/*
 * Runs a picker over a 5-column grid of avatars and returns the chosen index to its caller.
 * onCreate reads and clamps the starting index, hands it to the adapter for the ring, and turns
 * each tap into a RESULT_OK result followed by finish. The companion launcher registers the
 * matching result callback on the calling activity, and both sides share the extra names.
 */
package com.daltavio.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.daltavio.databinding.ActivityAvatarPickerBinding

/**
 * Picks one of 80 avatars from a grid.
 *
 *  - Tapping an avatar finishes the activity immediately with `RESULT_OK`
 *    and the picked index `0..79` in the [EXTRA_RESULT] extra.
 *  - `btnClose` just finishes, leaving no result extra.
 *  - The initial selection comes in the [EXTRA_INITIAL] extra, clamped to
 *    `0..79` and defaulting to `0` if absent.
 */
class AvatarPickerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAvatarPickerBinding
    private var selectedIndex: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAvatarPickerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Clamping keeps the ring index inside the adapter's 80 positions; for example, an extra
        // of 120 becomes 79 and -3 becomes 0.
        selectedIndex = intent.getIntExtra(EXTRA_INITIAL, 0).coerceIn(0, 79)

        binding.btnClose.setOnClickListener {
            // Finishing without setResult leaves the default canceled result code, so the launcher
            // callback ignores it.
            finish()
        }

        // 5 columns.
        binding.rvAvatars.layoutManager = GridLayoutManager(this, 5)
        binding.rvAvatars.adapter = AvatarAdapter(selectedIndex) { index ->
            // A single tap commits the selection and returns the result.
            selectedIndex = index
            binding.rvAvatars.adapter?.notifyDataSetChanged()
            confirmAndFinish(index)
        }
    }

    private fun confirmAndFinish(index: Int) {
        val data = Intent().putExtra(EXTRA_RESULT, index)
        setResult(RESULT_OK, data)
        finish()
    }

    companion object {
        /** Extra carrying the currently-saved avatar index in (0..79). */
        const val EXTRA_INITIAL = "initial"

        /** Extra carrying the picked avatar index out (0..79). */
        const val EXTRA_RESULT = "result"

        /**
         * Registers a launcher for this activity on [activity]. On a
         * `RESULT_OK` result with data, [onPicked] receives the picked
         * avatar, or [initial] if the result extra is missing.
         *
         * @param activity any AppCompatActivity registering the launcher
         * @param initial fallback avatar index 0..79
         * @param onPicked callback receiving the chosen avatar 0..79
         */
        fun launcher(
            activity: AppCompatActivity,
            initial: Int,
            onPicked: (Int) -> Unit,
        ): ActivityResultLauncher<Intent> {
            // registerForActivityResult must be called before the registering activity reaches the
            // started state, so callers obtain this launcher early and later launch it with an
            // intent for this activity.
            return activity.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { res ->
                // Only RESULT_OK carries a pick.
                if (res.resultCode == Activity.RESULT_OK) {
                    // A RESULT_OK without data is ignored; with data but no result extra, the
                    // fallback initial is reported.
                    res.data?.let { data ->
                        onPicked(data.getIntExtra(EXTRA_RESULT, initial))
                    }
                }
            }
        }
    }
}
