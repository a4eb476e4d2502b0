/*
 * Tests the settings form through its view binding. Bad fields each get an error on their own
 * input layout and nothing is stored. Good values are shown in the preview, saved to
 * GameSettingsStore and can be reset to the defaults.
 */
package com.daltavio.ui

import com.daltavio.R
import com.daltavio.databinding.ActivitySettingsBinding
import com.daltavio.util.GameSettings
import com.daltavio.util.GameSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Bound to the first child of the content frame, which is the layout's root, so the binding's
     * fields are the activity's live views.
     */
    private val b = ActivitySettingsBinding.bind(activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))

    @Test
    fun wrongValuesAreRefusedFieldByFieldAndNothingIsSaved() {
        // Zero, a negative value and text each fail; the other-points field is left as it was and
        // draw points is valid, so both stay without an error.
        b.etRoundSec.setText("0")
        b.etPointsPerMinute.setText("-3")
        b.etFirstPoints.setText("abc")
        b.etDrawPoints.setText("7")
        b.btnSave.performClick()

        val invalid = activity.getString(R.string.settings_invalid_value)
        assertEquals(invalid, b.tilRoundSec.error)
        assertEquals(invalid, b.tilPointsPerMinute.error)
        assertEquals(invalid, b.tilFirstPoints.error)
        assertNull(b.tilOtherPoints.error)
        assertNull(b.tilDrawPoints.error)
        // The store still holds the defaults, so one bad field blocks the whole save.
        assertEquals(GameSettings.DEFAULT, GameSettingsStore(activity).load())
    }

    @Test
    fun savedValuesComeBackAndRestoreBringsTheDefaults() {
        b.etRoundSec.setText("60")
        b.etPointsPerMinute.setText("30")
        b.etFirstPoints.setText("5")
        b.etOtherPoints.setText("4")
        b.etDrawPoints.setText("3")
        b.swAutoEnd.isChecked = false
        // The preview follows the fields as they change, formatted with the five numbers in field
        // order.
        assertEquals(activity.getString(R.string.settings_preview, 60, 30, 5, 4, 3), b.tvPreview.text.toString())
        b.btnSave.performClick()
        assertEquals(GameSettings(60, 30, 5, 4, 3, false), GameSettingsStore(activity).load())

        // Restore refills the fields with the defaults; only the fields are checked here, not the
        // store.
        b.btnRestore.performClick()
        assertEquals(GameSettings.DEFAULT.roundDurationSec.toString(), b.etRoundSec.text.toString())
        assertEquals(GameSettings.DEFAULT.autoEndOnTimeout, b.swAutoEnd.isChecked)
    }
}
