/*
 * Base activity that gives each screen a main-thread coroutine scope and its own Bus, and frees
 * both in onDestroy. Whichever setContentView overload is used, the layout's toolbar then becomes
 * the action bar.
 */
package com.fennotra.news.view.base

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fennotra.news.R
import com.fennotra.news.mixin.Bus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

open class VoxyActivity : AppCompatActivity(), CoroutineScope {
    /**
     * Parent of every coroutine launched in this scope; cancelling it in onDestroy stops work
     * still running for the closed screen.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    val bus = Bus()

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        onContentSet()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        onContentSet()
    }

    /** The layout's toolbar, when it has one, becomes the support action bar. */
    protected open fun onContentSet() {
        findViewById<Toolbar>(R.id.toolbar)?.let { setSupportActionBar(it) }
    }

    override fun onDestroy() {
        job.cancel()
        bus.release()
        super.onDestroy()
    }
}
