/*
 * Supplies a RecyclerView with 80 avatar cells whose adapter position doubles as the avatar index.
 * Each bind draws that avatar, shows the ring only on the index fixed at construction, and wires a
 * click that passes the position back to the caller.
 */
package com.daltavio.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltavio.R
import com.daltavio.ui.widget.AvatarView

/**
 * Grid of the 80 avatars. The adapter position is the avatar index; the
 * item at [selectedIndex] shows the selection ring, and a tap reports the
 * tapped index through [onTap].
 */
internal class AvatarAdapter(
    private val selectedIndex: Int,
    private val onTap: (Int) -> Unit,
) : RecyclerView.Adapter<AvatarAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_avatar, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.avatar.setAvatar(position)
        // Set on every bind: recycled holders may still show the ring from
        // the item they displayed before.
        holder.ring.visibility = if (position == selectedIndex) View.VISIBLE else View.GONE
        // The listener captures the bound position, so a tap reports the index this holder showed
        // at its latest bind; each rebind replaces the listener.
        holder.itemView.setOnClickListener { onTap(position) }
    }

    override fun getItemCount() = 80

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val avatar: AvatarView = v.findViewById(R.id.avatarView)
        val ring: View = v.findViewById(R.id.selectionRing)
    }
}
