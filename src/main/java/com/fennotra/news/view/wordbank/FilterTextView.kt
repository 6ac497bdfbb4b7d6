/*
 * Filter chip text that toggles its selected state on each click. It shows a trailing cross only
 * while it is selected and crosses are enabled.
 */
package com.fennotra.news.view.wordbank

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.fennotra.news.R

class FilterTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    private var withCross = true

    init {
        setOnClickListener { isSelected = !isSelected }
    }

    fun isSelectedItem(): Boolean = isSelected

    fun unselect() {
        isSelected = false
    }

    fun setWithCross(value: Boolean) {
        withCross = value
        showCross()
    }

    /**
     * Overridden so every selection change, from a click or from unselect, redraws the cross.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        showCross()
    }

    private fun showCross() {
        val cross = if (withCross && isSelected) R.drawable.wb_cross else 0
        // Uses the relative end slot, so the cross sits after the text; 0 clears it.
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, cross, 0)
    }
}
