/*
 * Items for the curriculum units list. Unit wraps one unit with its curriculum and observable
 * expanded and activating flags, both starting false. Ability wraps the whole loaded curriculum
 * view.
 */
package com.fennotra.news.view.catalog

import androidx.databinding.ObservableField
import com.fennotra.news.model.Curriculum

sealed class CurriculumUnitObject {
    class Unit(
        val unit: com.fennotra.news.model.Unit,
        val curriculum: Curriculum?,
        val isExpanded: ObservableField<Boolean> = ObservableField(false),
        val isActivating: ObservableField<Boolean> = ObservableField(false)
    ) : CurriculumUnitObject()
    class Ability(val curriculum: CurriculumView) : CurriculumUnitObject()
}
