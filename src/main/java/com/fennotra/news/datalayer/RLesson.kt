/*
 * Realm rows that mirror a lesson. RLesson keeps the id, the title and the whole lesson as JSON,
 * plus an optional cached resource, one RActivity per activity, and a progress link that the
 * constructor leaves null. RActivity copies an activity's id, type and word performance list.
 */
package com.fennotra.news.datalayer

import com.fennotra.news.mixin.json
import com.fennotra.news.model.Activity
import com.fennotra.news.model.Lesson
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import kotlinx.serialization.encodeToString

open class RLesson() : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var title: String = ""
    var lesson: String = ""
    var isExplore: Boolean = false
    var resource: CachedVoxyResource? = null
    var activities: RealmList<RActivity> = RealmList()
    var lessonProgress: RLessonProgress? = null

    constructor(lesson: Lesson, isPractice: Boolean, isExplore: Boolean) : this() {
        id = lesson.id
        title = lesson.title
        this.lesson = json.encodeToString(lesson)
        this.isExplore = isExplore
        // The resource is wrapped in a new CachedVoxyResource that carries the practice flag; a
        // lesson without a resource leaves this field null.
        resource = lesson.resource?.let { CachedVoxyResource(it, isPractice, isExplore) }
        lesson.activities.mapTo(activities, ::RActivity)
    }
}

open class RActivity() : RealmObject() {
    /**
     * RActivity has no primary key, so identical activities are stored as separate rows.
     */
    var id: String = ""
    var type: String = ""
    var wordPerformance: RealmList<String> = RealmList()

    constructor(activity: Activity) : this() {
        id = activity.id
        type = activity.type
        wordPerformance.addAll(activity.wordPerformance)
    }
}

open class RLessonProgress : RealmObject() {
    var activityProgresses: RealmList<String> = RealmList()
}
