/*
 * Reads the extras that ActivitySequenceActivityContract puts: the unit as JSON under UNIT, plus
 * goal and lesson strings, along with an optional explore flag.
 */
package com.fennotra.news.view.units

import android.os.Bundle
import android.widget.TextView
import com.fennotra.news.R
import com.fennotra.news.mixin.json
import com.fennotra.news.model.UnitProgress
import com.fennotra.news.view.base.VoxyActivity
import kotlinx.serialization.decodeFromString

/**
 * Shows which unit and lesson (or explore item) the sequence was opened for. Done reports the
 * sequence as finished.
 */
class ActivitySequenceActivity : VoxyActivity() {

    companion object {
        const val UNIT = "unit"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lesson_screen_activity)
        val unit = intent.getStringExtra(UNIT)?.let { json.decodeFromString<UnitProgress>(it) }
        // Uses the decoded unit's title, and falls back to goal when there is no UNIT extra.
        findViewById<TextView>(R.id.vTitle).text = unit?.unitTitle ?: intent.getStringExtra("goal")
        val lesson = intent.getStringExtra("lesson")
        findViewById<TextView>(R.id.vDetail).text = getString(
            if (intent.getBooleanExtra("explore", false)) R.string.explore_lesson else R.string.lesson, lesson
        )
        findViewById<TextView>(R.id.vDone).setOnClickListener {
            // The contract turns RESULT_OK into true; leaving with back yields false.
            setResult(RESULT_OK)
            finish()
        }
    }
}
