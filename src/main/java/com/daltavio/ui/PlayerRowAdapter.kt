/*
 * Adapter that shows players in a RecyclerView, one item_player_row per entry. Callers replace the
 * whole list through submit, which redraws every row. Binding turns each Item into a nickname with
 * the host suffix, an avatar, a score label shown only when a score is set, and a connection dot.
 * Disconnected rows are drawn at half opacity.
 */
package com.daltavio.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltavio.R
import com.daltavio.ui.widget.AvatarView
import com.daltavio.util.HostDisplay

/** Player list adapter: avatar, nickname with host suffix, optional score
 *  and a connection dot (disconnected rows are dimmed). */
class PlayerRowAdapter(
    private val items: MutableList<Item> = mutableListOf()
) : RecyclerView.Adapter<PlayerRowAdapter.VH>() {

    /**
     * One row's data. The defaults describe a connected, non-host player with no score and
     * avatarId -1.
     */
    data class Item(
        val id: String,
        val nickname: String,
        val isHost: Boolean = false,
        val avatarId: Int = -1,
        val score: Int? = null,
        val connected: Boolean = true
    )

    /**
     * Copies newItems into the adapter's own list instead of keeping the caller's list, then
     * rebinds all rows with no diffing or animation.
     */
    fun submit(newItems: List<Item>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_player_row, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.nick.text = HostDisplay.withSuffix(item.nickname, item.isHost)
        holder.avatar.setAvatar(item.avatarId)
        // Only null hides the label; a score of 0 still shows as "0 pts". GONE also removes the
        // label's space from the row.
        if (item.score != null) {
            holder.score.visibility = View.VISIBLE
            holder.score.text = "${item.score} pts"
        } else {
            holder.score.visibility = View.GONE
        }
        holder.connDot.setBackgroundResource(if (item.connected) R.drawable.dot_connected else R.drawable.dot_disconnected)
        // Alpha is set on both branches because recycled holders keep their last value, so a
        // reconnected player could otherwise stay dimmed.
        holder.itemView.alpha = if (item.connected) 1f else 0.5f
    }

    override fun getItemCount(): Int = items.size

    /**
     * Looks up the row's views once per holder, so each bind avoids repeated findViewById calls.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val connDot: View = v.findViewById(R.id.connDot)
        val nick: TextView = v.findViewById(R.id.tvNickname)
        val score: TextView = v.findViewById(R.id.tvScore)
        val avatar: AvatarView = v.findViewById(R.id.avatarView)
    }
}
