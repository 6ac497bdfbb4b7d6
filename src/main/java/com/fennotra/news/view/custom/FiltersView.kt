package com.fennotra.news.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.LinearLayout
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.FilterStateChanged

class FiltersView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Every click on the calling view toggles the panel. The click is heard through the view's
     * accessibility delegate, which performClick always notifies, so the view keeps its own click
     * listener.
     */
    var callingView: View? = null
        set(value) {
            field = value
            value?.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun sendAccessibilityEvent(host: View, eventType: Int) {
                    super.sendAccessibilityEvent(host, eventType)
                    if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                        show(visibility != View.VISIBLE)
                    }
                }
            }
        }

    fun setOnApplyClicked(block: () -> Unit) {
        findViewById<View>(R.id.apply_filters).setOnClickListener {
            show(false)
            block()
        }
    }

    fun setOnClearAllClicked(block: () -> Unit) {
        findViewById<View>(R.id.clear_all_filters).setOnClickListener { block() }
    }

    private fun show(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
        BusProvider.post(FilterStateChanged(visible))
    }
}
