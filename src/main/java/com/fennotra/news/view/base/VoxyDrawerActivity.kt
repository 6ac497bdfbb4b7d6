/*
 * Base for screens whose layout root is a DrawerLayout. Once the content is set, it links the
 * toolbar's drawer toggle and makes the catalog and word-bank entries close the drawer and open
 * those screens.
 */
package com.fennotra.news.view.base

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import com.fennotra.news.R
import com.fennotra.news.view.catalog.UnitCatalogActivity
import com.fennotra.news.view.wordbank.WordBankActivity

open class VoxyDrawerActivity : VoxyActivity() {

    override fun onContentSet() {
        super.onContentSet()
        // The layout root is the content frame's first child. A root of any other type skips
        // drawer setup and keeps only the toolbar.
        val drawer = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? DrawerLayout ?: return
        val toggle = ActionBarDrawerToggle(this, drawer, findViewById(R.id.toolbar), R.string.drawer_open, R.string.drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()
        openFromDrawer(drawer, R.id.drawer_catalog, UnitCatalogActivity.newInstance(this))
        openFromDrawer(drawer, R.id.drawer_word_bank, WordBankActivity.newInstance(this))
    }

    private fun openFromDrawer(drawer: DrawerLayout, id: Int, intent: Intent) {
        drawer.findViewById<View>(id)?.setOnClickListener {
            drawer.closeDrawers()
            startActivity(intent)
        }
    }

    /**
     * Runs block only when a link opened the screen; the uri itself is not passed on.
     */
    fun processDeepLink(uri: Uri?, block: () -> Unit) {
        if (uri != null) block()
    }
}
