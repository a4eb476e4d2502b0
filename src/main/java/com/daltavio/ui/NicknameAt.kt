package com.daltavio.ui

import org.json.JSONArray

/** Maps an index of a players array to that player's nickname. */
internal class NicknameAt(private val array: JSONArray) : (Int) -> CharSequence {
    /**
     * getJSONObject throws if the index is out of range or not an object; a missing nickname gives
     * "".
     */
    override fun invoke(index: Int): CharSequence = array.getJSONObject(index).optString("nickname")
}
