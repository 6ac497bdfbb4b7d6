package com.fennotra.news.view.custom

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A dimmed overlay with a spinner that takes the touches meant for the views below while shown.
 */
class LoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    init {
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setBackgroundColor(Color.argb(100, 0, 0, 0))
        isClickable = true
        visibility = GONE
    }

    fun showLoadingScreen() {
        visibility = VISIBLE
    }

    fun hideLoadingScreen(block: () -> Unit) {
        visibility = GONE
        block()
    }
}
