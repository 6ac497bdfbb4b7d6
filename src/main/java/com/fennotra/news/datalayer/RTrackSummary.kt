/*
 * Realm row keyed by summary id that keeps the whole TrackSummary as JSON; the constructor leaves
 * the track link unset.
 */
package com.fennotra.news.datalayer

import com.fennotra.news.mixin.json
import com.fennotra.news.model.TrackSummary
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import kotlinx.serialization.encodeToString

open class RTrackSummary() : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var summary: String = ""
    var track: RTrack? = null

    constructor(summary: TrackSummary) : this() {
        id = summary.id
        this.summary = json.encodeToString(summary)
    }
}
