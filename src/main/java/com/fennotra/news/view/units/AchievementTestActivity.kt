/*
 * Achievement-test screen. The title comes from the extra that newInstance sets, the detail fills
 * the achievement_test text with the intent's lesson extra, and Done finishes without setting a
 * result.
 */
package com.fennotra.news.view.units

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.fennotra.news.R
import com.fennotra.news.view.base.VoxyActivity

class AchievementTestActivity : VoxyActivity() {

    companion object {
        private const val TITLE = "title"

        fun newInstance(context: Context, title: String): Intent =
            Intent(context, AchievementTestActivity::class.java).putExtra(TITLE, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lesson_screen_activity)
        findViewById<TextView>(R.id.vTitle).text = intent.getStringExtra(TITLE)
        findViewById<TextView>(R.id.vDetail).text = getString(R.string.achievement_test, intent.getStringExtra("lesson"))
        findViewById<TextView>(R.id.vDone).setOnClickListener { finish() }
    }
}
