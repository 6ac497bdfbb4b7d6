/*
 * Keeps one ActivityCompleteInfo in Realm as JSON text, with its resId copied out beside it.
 */
package com.fennotra.news.model

import com.fennotra.news.mixin.json as jsonFormat
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID
import kotlinx.serialization.encodeToString

open class ActivityCompleteInfoCache() : RealmObject() {
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()
    var resId: String = ""
    var json: String = ""

    constructor(data: ActivityCompleteInfo) : this() {
        resId = data.resId
        json = jsonFormat.encodeToString(data)
    }
}
