/*
 * Starts ActivitySequenceActivity for a unit and lesson, and returns true only when it finishes
 * with RESULT_OK. The unit travels as JSON under UNIT, its title as goal and the lesson string as
 * lesson. Any other result code, a back press included, gives false.
 */
package com.fennotra.news.view.catalog

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.fennotra.news.mixin.json
import com.fennotra.news.model.UnitProgress
import com.fennotra.news.view.units.ActivitySequenceActivity
import kotlinx.serialization.encodeToString

class ActivitySequenceActivityContract : ActivityResultContract<Pair<UnitProgress, String>, Boolean>() {

    override fun createIntent(context: Context, input: Pair<UnitProgress, String>): Intent =
        Intent(context, ActivitySequenceActivity::class.java)
            .putExtra(ActivitySequenceActivity.UNIT, json.encodeToString(input.first))
            .putExtra("goal", input.first.unitTitle)
            .putExtra("lesson", input.second)

    override fun parseResult(resultCode: Int, intent: Intent?): Boolean = resultCode == Activity.RESULT_OK
}
