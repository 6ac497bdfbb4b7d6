/*
 * Realm row for a track, holding its lessons and a link to the current one. Each lesson is built
 * as an RLesson that is neither practice nor explore.
 */
package com.fennotra.news.datalayer

import com.fennotra.news.model.Track
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class RTrack() : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var title: String = ""
    var isBonusLesson: Boolean = false
    var lessons: RealmList<RLesson> = RealmList()
    var currentLesson: RLesson? = null

    constructor(track: Track, isBonusLesson: Boolean) : this() {
        id = track.id
        title = track.title
        this.isBonusLesson = isBonusLesson
        track.lessons.mapTo(lessons) { RLesson(it, false, false) }
        // Null when currentLessonId matches no lesson, which includes the case of an empty lesson
        // list.
        currentLesson = lessons.firstOrNull { it.id == track.currentLessonId }
    }
}
