/*
 * Serializable course content. A Track holds Lessons, and each Lesson holds an optional
 * VoxyResource and its Activities. TrackSummary points at the resource in progress, and
 * ActivityCompleteInfo records one activity's score and time. Every property has a default, so
 * kotlinx.serialization still decodes JSON that leaves any field out.
 */
package com.fennotra.news.model

import kotlinx.serialization.Serializable

@Serializable
data class Lesson(
    val id: String = "",
    val title: String = "",
    val isBonusLesson: Boolean = false,
    val resource: VoxyResource? = null,
    val activities: List<Activity> = emptyList()
)

@Serializable
data class Activity(
    val id: String = "",
    val type: String = "",
    val wordPerformance: List<String> = emptyList()
)

@Serializable
data class VoxyResource(
    val id: String = "",
    val title: String = "",
    val mediaType: String = "",
    val video: String? = null,
    val audios: List<String> = emptyList(),
    val thumbnail: String = ""
)

@Serializable
data class Track(
    val id: String = "",
    val title: String = "",
    val currentLessonId: String = "",
    val lessons: List<Lesson> = emptyList()
)

@Serializable
data class TrackSummary(
    val id: String = "",
    val goalId: Int = 0,
    val title: String = "",
    val currentResource: VoxyResource? = null
)

/**
 * ActivityCompleteInfoCache stores this record as JSON, with resId kept in its own column.
 */
@Serializable
data class ActivityCompleteInfo(
    val resId: String = "",
    val lessonId: String = "",
    val activityId: String = "",
    val score: Int = 0,
    val time: Int = 0
)
