/*
 * Binds a list of tabs to RecyclerView rows: each row shows a title, a subtitle and an optional
 * Glide-loaded icon, and a thick stroke marks the selected tab. Taps on the row or on its close
 * button go to the listener as onTabClick or onTabClose with that row's tab.
 */
package com.belrazo.binder.ui.meet

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.mepsdk.R
import com.belrazo.mxcb.Tab as QuaraRaTab

class QuaraRaTabAdapter(private val mListener: QuaraRaTabListener) :
    RecyclerView.Adapter<QuaraRaTabViewHolder>() {

    /**
     * Assigning a new list does not notify the adapter, so the caller must trigger a refresh for
     * the rows to rebind.
     */
    var tabs: List<QuaraRaTab> = ArrayList()

    override fun onBindViewHolder(holder: QuaraRaTabViewHolder, position: Int) {
        val tab = tabs[position]
        holder.title.setText(tab.title)
        holder.subtitle.setText(tab.subtitle)
        // A null URL clears any pending Glide load and the image, so a recycled row does not keep
        // the previous tab's icon.
        tab.iconUrl?.let {
            Glide.with(holder.icon).load(it).into(holder.icon)
        } ?: run {
            Glide.with(holder.icon).clear(holder.icon)
            holder.icon.setImageDrawable(null)
        }
        if (tab.isSelected) {
            holder.card.strokeWidth = DimenUtil.dpToPx(holder.card.context, 4f)
        } else {
            holder.card.strokeWidth = 0
        }
        // The close button is hidden only when this is the sole tab and the local user is not the
        // presenter.
        if (itemCount == 1 && !LiveMeetManager.getInstance().isPresenter) {
            holder.closeButton.visibility = View.GONE
        } else {
            holder.closeButton.visibility = View.VISIBLE
            holder.closeButton.setOnClickListener {
                mListener.onTabClose(tab)
            }
        }
        holder.itemView.setOnClickListener {
            mListener.onTabClick(tab)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuaraRaTabViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_quarara_tab, parent, false)
        return QuaraRaTabViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tabs.size
    }
}
