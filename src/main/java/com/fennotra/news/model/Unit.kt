/*
 * Serializable catalog models: units and a page of them, a course, and a user's progress in one
 * unit. A decoded UnitProgress with no status or lesson becomes ACTIVE with an empty Lesson, and
 * UnitViewModel reads its status to choose between a track and an achievement test.
 */
package com.fennotra.news.model

import kotlinx.serialization.Serializable

@Serializable
data class Unit(
    val id: Int = 0,
    val displayName: String = "",
    val description: String = "",
    val thumbnailImage: String = "",
    val isActive: Boolean = false,
    val trackId: String = ""
)

@Serializable
data class Units(val results: List<Unit> = emptyList())

@Serializable
data class UnitProgress(
    val unitId: Int = 0,
    val trackId: String = "",
    val unitTitle: String = "",
    val status: UnitStatus = UnitStatus.ACTIVE,
    val currentLesson: Lesson = Lesson()
) {
    enum class UnitStatus { ACTIVE, ACHIEVEMENT, COMPLETED }
}

@Serializable
data class Curriculum(
    val id: Int = 0,
    val name: String = "",
    val backgroundImage: String = "",
    val description: String = ""
)
