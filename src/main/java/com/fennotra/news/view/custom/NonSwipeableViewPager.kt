/*
 * ViewPager whose swiping can be switched off. While disabled it neither intercepts nor handles
 * touches, so child views still receive them and pages change only from code.
 */
package com.fennotra.news.view.custom

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class NonSwipeableViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var swipeable = true

    fun setSwipeable(swipeable: Boolean) {
        this.swipeable = swipeable
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean = swipeable && super.onTouchEvent(ev)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = swipeable && super.onInterceptTouchEvent(ev)
}
