/*
 * Serializable course with its units, as loaded for one course screen; both fields default to
 * empty.
 */
package com.fennotra.news.view.catalog

import com.fennotra.news.model.Curriculum
import com.fennotra.news.model.Unit
import kotlinx.serialization.Serializable

@Serializable
data class CurriculumView(val curriculum: Curriculum = Curriculum(), val units: List<Unit> = emptyList())
