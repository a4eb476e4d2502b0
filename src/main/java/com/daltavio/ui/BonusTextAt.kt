package com.daltavio.ui

import org.json.JSONArray

/** Maps an index of a score breakdown array to its "+points" label. */
internal class BonusTextAt(private val breakdown: JSONArray?) : (Int) -> CharSequence {
    /**
     * The breakdown must be non-null when called; missing "points" renders as "+0".
     */
    override fun invoke(index: Int): CharSequence = "+${breakdown!!.getJSONObject(index).optInt("points")}"
}
