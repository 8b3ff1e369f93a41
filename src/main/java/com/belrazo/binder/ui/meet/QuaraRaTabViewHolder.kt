/*
 * Holds the views of one tab row. They are looked up by id once, when the holder is created, so
 * every later bind reuses them.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.R

class QuaraRaTabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val icon: ImageView = itemView.findViewById(R.id.cb_tab_icon)
    val title: TextView = itemView.findViewById(R.id.cb_tab_title)
    val subtitle: TextView = itemView.findViewById(R.id.cb_tab_subtitle)
    val closeButton: ImageView = itemView.findViewById(R.id.cb_tab_close)
    /**
     * The adapter sets this card's stroke width to mark the selected tab.
     */
    val card: MaterialCardView = itemView.findViewById(R.id.cb_tab_card)
}
