/*
 * Shows one filter row as a title, an optional divider and either a checkbox or a selection icon,
 * depending on whether the bound FilterEntity is checkable. Both constructors inflate the row
 * layout into this FrameLayout and look up its child views. bindFilterEntity must run before any
 * other public method, because they all read the lateinit filterEntity. The selection methods
 * write isSelected on that same entity object and then redraw the checkbox or icon, so the view
 * and the entity stay in step.
 */
package com.belrazo.mepsdk.actions

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.actions.FilterEntity
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.R

class ActionsFilterItemLayout : FrameLayout {

    private lateinit var rootView: View
    private lateinit var titleView: AppCompatTextView
    private lateinit var iconView: AppCompatImageView
    private lateinit var dividerView: View
    private lateinit var checkBox: MaterialCheckBox

    private lateinit var filterEntity: FilterEntity

    /**
     * Delegates to the three-argument constructor, which already inflates the layout and looks up
     * the views, and then looks the views up again.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        rootView = LayoutInflater.from(context)
            .inflate(R.layout.overview_actions_filter_item, this, true)
        initViews()
    }

    /**
     * Needs rootView to be inflated first, because every lookup goes through it.
     */
    private fun initViews() {
        titleView = rootView.findViewById(R.id.title)
        iconView = rootView.findViewById(R.id.icon)
        dividerView = rootView.findViewById(R.id.divider)
        checkBox = rootView.findViewById(R.id.checkbox)
    }

    fun bindFilterEntity(filterEntity: FilterEntity, showDivider: Boolean = true) {
        this.filterEntity = filterEntity

        titleView.text = filterEntity.title

        if (showDivider) {
            dividerView.visibility = VISIBLE
        } else {
            dividerView.visibility = GONE
        }

        // A checkable entity only updates the checkbox and leaves the icon's visibility alone; a
        // non-checkable one only shows or hides the icon and never touches the checkbox.
        if (this.filterEntity.isCheckable) {
            checkBox.visibility = VISIBLE
            checkBox.isChecked = this.filterEntity.isSelected
        } else {
            if (this.filterEntity.isSelected) {
                iconView.visibility = VISIBLE
            } else {
                iconView.visibility = GONE
            }
        }
    }

    /**
     * Flips the bound entity's flag, for example false to true, and redraws the same way
     * bindFilterEntity does.
     */
    fun toggleSelection() {
        filterEntity.isSelected = !filterEntity.isSelected
        if (filterEntity.isCheckable) {
            checkBox.visibility = VISIBLE
            checkBox.isChecked = filterEntity.isSelected
        } else {
            if (filterEntity.isSelected) {
                iconView.visibility = VISIBLE
            } else {
                iconView.visibility = GONE
            }
        }
    }

    fun getType(): Int {
        return filterEntity.type
    }

    /**
     * Does the same as toggleSelection, but sets the flag to the given value instead of inverting
     * it.
     */
    fun setFilterSelected(isSelected: Boolean) {
        filterEntity.isSelected = isSelected
        if (filterEntity.isCheckable) {
            checkBox.visibility = VISIBLE
            checkBox.isChecked = filterEntity.isSelected
        } else {
            if (filterEntity.isSelected) {
                iconView.visibility = VISIBLE
            } else {
                iconView.visibility = GONE
            }
        }
    }

    fun isFilterSelected(): Boolean {
        return filterEntity.isSelected
    }
}
