/*
 * Realm rows for cached resources and their audio files. CachedVoxyResource is keyed by resource
 * id and keeps the full resource as JSON, together with its track and download state. StringAudio
 * is keyed by URL and lists the ids of the resources that use that file; CacheJobService fills in
 * these rows.
 */
package com.fennotra.news.datalayer

import com.fennotra.news.mixin.json
import com.fennotra.news.model.VoxyResource
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import kotlinx.serialization.encodeToString

open class CachedVoxyResource() : RealmObject() {
    @PrimaryKey
    var id: String = ""
    var trackId: String = ""
    var resourceJson: String = ""
    var isPractice: Boolean = false
    /** 0 new, 1 loading, 2 failed, 3 part cached, 4 cached */
    var loadingState: Int = 0
    var video: String? = null

    /**
     * Every constructor that takes a VoxyResource runs this one, so the id and the JSON always
     * come from the same resource.
     */
    constructor(resource: VoxyResource) : this() {
        id = resource.id
        resourceJson = json.encodeToString(resource)
    }

    constructor(resource: VoxyResource, isPractice: Boolean, @Suppress("UNUSED_PARAMETER") isExplore: Boolean) : this(resource) {
        this.isPractice = isPractice
    }

    constructor(resource: VoxyResource, trackId: String) : this(resource) {
        this.trackId = trackId
    }

    constructor(id: String, trackId: String) : this() {
        this.id = id
        this.trackId = trackId
    }
}

open class StringAudio() : RealmObject() {
    @PrimaryKey
    var url: String = ""
    var file: String? = null
    var resIds: RealmList<String> = RealmList()
}
