/*
 * Realm row keyed by track id that stores a track's achievement test as raw JSON text, one row per
 * track.
 */
package com.fennotra.news.datalayer

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import kotlinx.serialization.json.JsonObject

open class RAchievementTest() : RealmObject() {
    @PrimaryKey
    var trackId: String = ""
    var testJson: String = ""

    constructor(test: JsonObject, trackId: String) : this() {
        this.trackId = trackId
        testJson = test.toString()
    }
}
