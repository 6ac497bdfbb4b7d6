/*
 * Keeps a local Realm cache of track summaries, tracks, lessons, downloaded resources, achievement
 * tests and activity results in step with the server client in Interactors. Network results are
 * copied into Realm, and stale rows, with their video and audio files, are pruned on construction
 * and after swaps and shuffles. Rx methods use one lazily opened shared Realm instance. Suspend
 * methods run on a one-off single-thread dispatcher or open their own instance with use, because
 * Realm instances are bound to the thread that opened them. Private helpers that take an optional
 * Realm fall back to the shared instance when none is passed.
 */
package com.fennotra.news.datalayer

import android.Manifest
import android.content.Context
import androidx.core.content.PermissionChecker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fennotra.news.AppController
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.NoResourceException
import com.fennotra.news.mixin.json
import com.fennotra.news.mixin.scheduleIOUI
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.ActivityCompleteInfoCache
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.model.TrackSummary
import com.fennotra.news.model.UnitProgress
import com.fennotra.news.model.VoxyResource
import io.reactivex.Flowable
import io.reactivex.Single
import io.realm.Case
import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.where
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

class DataHelper {

    /**
     * Opened on first access, on whichever thread touches it first. Objects and live results read
     * through it must stay on that thread.
     */
    private val realm: Realm by lazy {
        Realm.getDefaultInstance()
    }

    /**
     * Tracks are pruned before resources on purpose: deleteNotActualResources keeps only resources
     * still referenced by a stored track, so resources of the tracks removed here are swept too.
     */
    init {
        deleteNotActualTrack()
        deleteNotActualResources()
    }

    /**
     * Online, fetches the active summaries and, when the list is non-empty, syncs them into Realm
     * and the cache manager, then emits them sorted by goalId. Offline, decodes each cached row's
     * JSON summary and emits them in stored order; an empty cache gives an empty list.
     */
    fun getTrackSummary(): Single<List<TrackSummary>> {
        return if (NetworkHelper.isOnline())
            Interactors.client.activeTrackSummary.scheduleIOUI()
                    .map { result ->
                        if (result.isNotEmpty()) {
                            val trackSummaries = result.map(::RTrackSummary).toMutableList()
                            updateInCacheTrackSummary(trackSummaries)
                            Interactors.cacheManager.activeTrackSummaries = result
                        }

                        result.sortedBy { it.goalId }
                    }
        else {
            val result = realm.where<RTrackSummary>().findAll()
                    .toList()
            if (result.isNotEmpty()) {
                Single.just(result.map { json.decodeFromString<TrackSummary>(it.summary) })
            } else Single.just(emptyList())
        }

    }

    /**
     * Diffs cached summaries against the incoming list. A cached summary whose JSON differs or
     * that no longer arrives is deleted with its track and lessons. An identical one is dropped
     * from source so it is not rewritten. Example: cached A (same), B (changed), C (gone);
     * incoming A, B, D → B and C are purged, then B and D are written.
     */
    private fun updateInCacheTrackSummary(source: MutableList<RTrackSummary>) {
        val cachedSummaries = realm.copyFromRealm(realm.where<RTrackSummary>().findAll())
        cachedSummaries.forEach {
            val sourceMember = source.firstOrNull { sourceMember -> sourceMember.id == it.id }
            if (sourceMember?.summary != it.summary) {
                val rTrackSummary = realm.where<RTrackSummary>().equalTo("id", it.id).findFirst()
                realm.executeTransaction {
                    // Remove the lessons one by one until the cached track is empty
                    while (true) {
                        if (rTrackSummary?.track?.lessons.isNullOrEmpty()) break
                        deleteResourceAndLesson(rTrackSummary?.track?.lessons!![0]!!)
                    }
                    rTrackSummary?.track?.deleteFromRealm()
                    rTrackSummary?.deleteFromRealm()

                }
            } else if (sourceMember != null) {
                source.remove(sourceMember)
            }
        }
        realm.executeTransaction {
            it.copyToRealmOrUpdate(source)
        }
    }

    /**
     * Asks the server to swap to track id and picks the returned summary whose id matches
     * case-insensitively. On a match, it drops the old cached track, stores the new summary,
     * prunes resources no longer referenced, then emits and posts the full list on the bus.
     */
    fun swapTrackSummary(id: String): Single<TrackSummary> = Single.create<TrackSummary> { observer ->
        Interactors.client.swapTrack(id).scheduleIOUI().subscribe({ summaries ->
            val summary = if (summaries.isNullOrEmpty()) null
            else summaries.firstOrNull { it.id.equals(id, true) }
            if (summary == null)
                // A missing or unmatched summary ends the Single with a bare Throwable and leaves
                // the cache untouched.
                observer.onError(Throwable())
            else {
                deleteTrack(id)
                realm.executeTransaction {
                    it.copyToRealmOrUpdate(RTrackSummary(summary))
                }
                deleteNotActualResources()
                observer.onSuccess(summary)
                BusProvider.post(TrackEvent.ActiveTracksSummaryLoadedEvent(summaries))
            }
        }, {
            observer.onError(it)
        })
    }

    /**
     * The server's UnitProgress is returned as is. Before that, the cached track stored under
     * unitId is dropped and orphaned resources are pruned through a short-lived instance, because
     * this runs off the shared instance's thread.
     */
    suspend fun shuffleUnit(unitId: String): UnitProgress = Interactors.client.shuffleUnit(unitId).also { unitProgress ->
        Realm.getDefaultInstance().use {
            deleteTrack(unitId, it)
            deleteNotActualResources(it)
        }
        // Pre-caching is best effort. Any failure is swallowed, including a current lesson with no
        // resource, which fails at the !! check, and a lesson-less track.
        runCatching {
            preCacheTrack(unitProgress.trackId, unitProgress.currentLesson.resource!!.id, unitProgress.currentLesson.isBonusLesson)
        }
    }

    /**
     * Loads a detached copy of track id, pre-caching it first if resource resourceId is absent or
     * has blank JSON. A resource in loadingState 2 or 3 is handed to CacheJobService for download
     * when storage writes are allowed.
     */
    suspend fun getTrack(id: String, resourceId: String,isBonusLesson: Boolean, attempts: Int = 0): RTrack {
        // A fresh single-thread pool per call keeps both Realm instances on one thread. use on the
        // dispatcher closes it, shutting the pool down when the block ends.
        val pool = Executors.newFixedThreadPool(1)
        val track = pool.asCoroutineDispatcher().use {
            withContext(it) {
                var rTrack: RTrack?
                Realm.getDefaultInstance().use {
                    var resource = it.where<CachedVoxyResource>().equalTo("id", resourceId).findFirst()
                    if (resource == null || resource.resourceJson.isBlank()) {
                        preCacheTrack(id, resourceId,isBonusLesson)
                        resource = it.where<CachedVoxyResource>().equalTo("id", resourceId).findFirst()
                    }
                    if (resource != null && (resource.loadingState == 2 || resource.loadingState == 3) && writePermissionsGranted())
                        CacheJobService.cache(AppController.get(), resource.id)
                }
                Realm.getDefaultInstance().use {
                    val storedTrack = it.where<RTrack>().equalTo("id", id).findFirst()
                    // Depth 2 copies the track plus two levels of linked objects, so the result
                    // stays usable after the instance closes.
                    rTrack = if (storedTrack == null) null
                    else it.copyFromRealm(storedTrack, 2)
                }
                rTrack
            }
        }
        // Retry until the track is cached, giving up after more than 5 attempts
        return when (track) {
            // Every miss records a NoResourceException on Crashlytics. Attempts 0 through 5
            // recurse, and attempt 6 throws, so a track that never appears costs seven tries and
            // seven reports.
            null -> {
                val exception = NoResourceException(attempts)
                FirebaseCrashlytics.getInstance().recordException(exception)
                if (attempts > 5)
                    throw exception
                else {

                    getTrack(id, resourceId,isBonusLesson, attempts + 1)
                }
            }
            else -> track
        }
    }


    /**
     * Returns a detached copy when the stored track already points at resourceId with the same
     * bonus flag. Otherwise it refetches the track, stores it and caches its resource. It returns
     * null if the fetch throws or returns nothing; in that case the stale stored track has still
     * been deleted.
     */
    suspend fun preCacheTrack(id: String, resourceId: String,isBonusLesson: Boolean): RTrack? {
        val pool = Executors.newFixedThreadPool(1)
        return pool.asCoroutineDispatcher().use {
            withContext(it) {
                var rTrack: RTrack? = null

                Realm.getDefaultInstance().use {
                    val storedTrack = it.where<RTrack>().equalTo("id", id).findFirst()
                    val found = storedTrack != null

                    when {
                        found && storedTrack?.currentLesson?.resource?.id == resourceId && storedTrack.isBonusLesson == isBonusLesson -> {
                            it.copyFromRealm(storedTrack)
                        }
                        else -> {
                            if (found) {
                                it.executeTransaction {
                                   // The isValid check guards against the row having been deleted
                                   // elsewhere since the query.
                                   if(storedTrack!!.isValid)
                                    storedTrack.deleteFromRealm()
                                }
                            }

                            val track = try {
                                Interactors.client.getTrack(id)
                            } catch (e: Exception) {
                                null
                            }
                            if (track != null) {


                                rTrack = RTrack(track, isBonusLesson)
                                if (track.lessons.isEmpty())
                                    // A track with no lessons is signalled by exception before
                                    // anything is saved, though the stale track is already gone.
                                    throw LessonIsAchievementException()

                                saveTrack(rTrack!!, it)
                                // Prefers the lesson holding resourceId and falls back to the last
                                // lesson that has any resource. If no lesson has a resource, the
                                // !! check throws.
                                val voxyResource = track.lessons.firstOrNull { it.resource?.id == resourceId }?.resource
                                        ?: track.lessons.lastOrNull { it.resource != null }?.resource!!
                                cacheResource(CachedVoxyResource(voxyResource, false, false),it)
                            }
                            rTrack
                        }
                    }

                }

            }
        }
    }

    /**
     * Runs entirely on the shared instance, so it must be subscribed on that instance's thread. A
     * cache hit emits the managed track.
     */
    fun getTrackRx(id: String, resourceId: String): Single<RTrack> = Single.create<RTrack> { observer ->
        val track = realm.where<RTrack>().equalTo("id", id).findFirst()
        val found = track != null

        when {
            found && track?.currentLesson?.resource?.id == resourceId -> {
                observer.onSuccess(track!!)
            }
            else -> {
                if (found)
                    realm.executeTransaction {
                        track!!.deleteFromRealm()
                    }

                // Registers a placeholder resource row for resourceId tied to track id, unless one
                // exists, before the network fetch.
                if (realm.where<CachedVoxyResource>().equalTo("id", resourceId).count() == 0L)
                    realm.executeTransaction {
                        it.copyToRealm(CachedVoxyResource(resourceId, id))
                    }


                Interactors.client.getTrackRx(id).scheduleIOUI().subscribe({ track ->
                    if (track != null) {
                        // The emitted RTrack is the in-memory instance built here, not the managed
                        // copy that saveTrack writes.
                        val rTrack = RTrack(track, false)
                        saveTrack(rTrack)
                        saveResources(track.lessons,track.id)
                        observer.onSuccess(rTrack)
                    } else observer.onError(Throwable())
                }, {
                    observer.onError(it)
                })
            }
        }
    }

    fun hasTrack(summary: TrackSummary): Boolean = realm.where<RTrack>().equalTo("id", summary.id).findFirst() != null

    /**
     * Opens and closes its own instance instead of using the shared one.
     */
    fun hasTrack(unit: UnitProgress): Boolean {
        var result = false
        Realm.getDefaultInstance().use {
            result = it.where<RTrack>().equalTo("id", unit.trackId).findFirst() != null
        }
        return result
    }

    /**
     * Drops the cached resource of the summary's current resource, which must be non-null, then
     * fetches and stores the test. It emits the managed row re-read inside the write transaction,
     * and emits nothing if that read finds no row.
     */
    fun getAchievementTestRx(summary: TrackSummary): Single<RAchievementTest> = Single.create<RAchievementTest> { observer ->
        realm.executeTransaction {  realm ->
            realm.where<CachedVoxyResource>().equalTo("id", summary.currentResource!!.id).findFirst()?.deleteFromRealm()
        }
        Interactors.client.getTrackTestRx(summary.id).scheduleIOUI().subscribe({
            val rAchievementTest = RAchievementTest(it, summary.id)
            realm.executeTransaction {
                it.copyToRealmOrUpdate(rAchievementTest)
                val storedTest = realm.where<RAchievementTest>().equalTo("trackId", summary.id).findFirst()
                if (storedTest != null)
                    observer.onSuccess(storedTest)
            }
        },
                {
                    observer.onError(it)
                })
    }

    /**
     * Deletes each listed cached resource in one transaction, fetches the test and stores it. It
     * returns a depth-0 copy, holding only the test's own fields with no linked objects.
     */
    suspend fun getAchievementTest(id: String, resourceIds:List<String>):RAchievementTest  {


        Realm.getDefaultInstance().use { r ->
            r.executeTransaction {
                resourceIds.forEach {
                    r.where<CachedVoxyResource>().equalTo("id",it).findFirst()?.deleteFromRealm()
                }
            }
        }
        val testJson = Interactors.client.getTrackTest(id)
        val rAchievementTest = RAchievementTest(testJson, id)
        val storedTest = Realm.getDefaultInstance().use { r ->
            r.executeTransaction {
                it.copyToRealmOrUpdate(rAchievementTest)
            }
            r.copyFromRealm(r.where<RAchievementTest>().equalTo("trackId", id).findFirst()!!,0)
        }

        return storedTest
    }

    /**
     * Stores the resource at once as a practice item in loadingState 1, then fetches its content,
     * caches the lesson and schedules the download. Fetch errors are ignored, and unlike
     * saveResources no storage-permission check is made.
     */
    fun cacheResourceForPractice(resource: VoxyResource) {
        val cachedResource = CachedVoxyResource(resource).apply {
            isPractice = true
            loadingState = 1
        }
        cacheResource(cachedResource)
        Interactors.client.getPracticeResourceRx(resource.id).scheduleIOUI().subscribe({
            it?.let {
                cacheLesson(RLesson(it, true, true))
                CacheJobService.cache(AppController.get(), resource.id)
            }
        }, {

        })
    }

    /**
     * Serves the managed lesson from the shared instance when present. Otherwise it fetches,
     * caches and emits the in-memory RLesson; a null response errors with a bare Throwable.
     */
    fun getPracticeResourceRx(resId: String) = Single.create<RLesson> { event ->
        realm.where<RLesson>().equalTo("id", resId)
                .findFirst()?.let { event.onSuccess(it) }
                ?: Interactors.client.getPracticeResourceRx(resId).scheduleIOUI().subscribe({
                    if(it != null ) {
                        val rLesson = RLesson(it, false, true)
                        cacheLesson(rLesson)
                        event.onSuccess(rLesson)
                    }
                    else event.onError(Throwable())

                },
                        {
                            event.onError(it)
                        })
    }

    /**
     * Reads the shared instance, so it must run on that instance's thread. The return inside let
     * exits the whole function with the freshly fetched lesson.
     */
    suspend fun getPracticeResource(resId: String): RLesson = realm.where<RLesson>().equalTo("id", resId)
            .findFirst()
            ?: let {
                val resource = Interactors.client.getPracticeResource(resId)
                val rLesson = RLesson(resource, false, true)
                cacheLesson(rLesson)
                return rLesson
            }

    /**
     * trackR lets callers on another thread write through their own instance.
     */
    private fun saveTrack(track: RTrack, trackR: Realm? = null) {
        (trackR ?: realm).executeTransaction {
            it.copyToRealmOrUpdate(track)
        }
    }


    /**
     * Only the first lesson with a resource is cached. The call throws NoSuchElementException if
     * no lesson has one.
     */
    private fun saveResources(lessons: List<Lesson>,trackId: String,trackR: Realm? = null) {
        lessons.first {
            it.resource != null
        }.let {
            cacheResource(CachedVoxyResource(it.resource!!, trackId),trackR)

            if (writePermissionsGranted())
                CacheJobService.cache(AppController.get(), it.resource!!.id)
        }
    }

    internal fun writePermissionsGranted(): Boolean {
        val permissionCheck = PermissionChecker.checkCallingOrSelfPermission(AppController.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return permissionCheck == PermissionChecker.PERMISSION_GRANTED
    }

    /**
     * Insert-or-update by primary key, so caching the same resource twice overwrites it.
     */
    internal fun cacheResource(resource: CachedVoxyResource, cacheR: Realm? =null) {

        (cacheR ?: realm).executeTransaction {

            it.copyToRealmOrUpdate(resource)
        }
    }

    private fun cacheLesson(lesson: RLesson) {
        realm.executeTransaction {
            it.copyToRealmOrUpdate(lesson)
        }
    }

    fun getTrackSummary(trackId: String): Flowable<RealmResults<RTrackSummary>> = realm.where<RTrackSummary>().equalTo("id", trackId)
            .findAll()
            .asFlowable()

    fun getResource(id: String): CachedVoxyResource? = realm.where<CachedVoxyResource>().equalTo("id", id).findFirst()

    fun getTrackTest(trackId: String): Flowable<RealmResults<RAchievementTest>> =
            realm.where<RAchievementTest>().equalTo("trackId", trackId).findAll()
                    .asFlowable()

    /**
     * Live practice lessons whose lesson text contains query, ignoring case, in loading state 0, 1
     * or 4. Each change is emitted as a plain list snapshot.
     */
    fun getPracticeResources(query: String): Flowable<List<RLesson>> =
            realm.where<RLesson>()
                    .contains("lesson", query, Case.INSENSITIVE)
                    .beginGroup()
                    .equalTo("resource.loadingState", 0)
                    .or()
                    .equalTo("resource.loadingState", 1)
                    .or()
                    .equalTo("resource.loadingState", 4)
                    .endGroup()
                    .equalTo("resource.isPractice", true)
                    .findAll()
                    .asFlowable()
                    .map { it.toList() }

    fun getLesson(lessonId: String): RLesson? = realm.where<RLesson>()
            .equalTo("id", lessonId)
            .findFirst()

    fun getLessonFlowable(lessonId: String): Flowable<RealmResults<RLesson>> = realm.where<RLesson>().equalTo("id", lessonId).findAll().asFlowable()

    fun getUserExperience(resId: String): RealmResults<ActivityCompleteInfoCache> = realm.where<ActivityCompleteInfoCache>().equalTo("resId", resId).findAll()

    fun getAllUserExperience(): RealmResults<ActivityCompleteInfoCache> = realm.where<ActivityCompleteInfoCache>().findAll()

    /**
     * Deleting a missing id is a no-op.
     */
    private fun deleteTrack(id: String, r: Realm? = null) {
        (r ?: realm).executeTransaction {
            (r ?: realm).where<RTrack>().equalTo("id", id).findFirst()?.deleteFromRealm()
        }
    }

    /**
     * Looks up by id on the shared instance and does nothing when the resource is unknown.
     */
    fun deleteResourceAndLesson(id: String) {
        realm.where<CachedVoxyResource>().equalTo("id", id).findFirst()?.let(::deleteResourceAndLesson)
    }

    /**
     * Frees the files but keeps the resource row, marking it loadingState 3. Audio rows shared
     * with other resources only lose this id: resIds [a, b] becomes [b] when a is removed, while
     * resIds [a] loses its file and row.
     */
    fun moveResourceToPartCached(id: String) {
        val resource = realm.where<CachedVoxyResource>().equalTo("id", id).findFirst() ?: return

        realm.executeTransaction {
            if (resource.video != null) File(resource.video ?: "").delete()
            val audios = it.where<StringAudio>().findAll()
                    .filter {
                        it.resIds.contains(resource.id)
                    }
            for (audio in audios) {
                if (audio.resIds.size == 1) {
                    if (audio.file != null) File(audio.file ?: "").delete()
                    audio.resIds.deleteAllFromRealm()
                    audio.deleteFromRealm()
                } else {
                    audio.resIds.remove(resource.id)
                }
            }
            resource.loadingState = 3
        }
    }

    /**
     * The lesson shares its id with the resource. Both are deleted in one transaction on r or the
     * shared instance.
     */
    private fun deleteResourceAndLesson(resource: CachedVoxyResource, r: Realm? = null) {
        val lesson = (r ?: realm).where<RLesson>().equalTo("id", resource.id).findFirst()
        (r ?: realm).executeTransaction {
            if (lesson != null) deleteLesson(lesson)
            deleteResource(resource, r)
        }
    }

    /**
     * Opens no transaction, so the caller must already be inside one.
     */
    private fun deleteResourceAndLesson(lesson: RLesson) {
        val resource = lesson.resource
        resource?.let(::deleteResource)
        deleteLesson(lesson)
    }

    /**
     * Child lists are cleared before the lesson itself, because a deleted lesson's lists can no
     * longer be read.
     */
    private fun deleteLesson(lesson: RLesson) {
        for (activity in lesson.activities) {
            activity.wordPerformance.deleteAllFromRealm()
        }
        lesson.activities.deleteAllFromRealm()

        lesson.lessonProgress?.activityProgresses?.deleteAllFromRealm()
        lesson.lessonProgress?.deleteFromRealm()
        lesson.deleteFromRealm()
    }

    /**
     * Needs an open write transaction on the instance that owns the rows. Files are deleted right
     * away, before that transaction commits.
     */
    private fun deleteResource(resource: CachedVoxyResource, r: Realm? = null) {
        with(r ?: realm) {
            resource.video?.let { File(it).delete() }
            val audios = where<StringAudio>()
                    .findAll()
                    .filter { it.resIds.contains(resource.id) }
            for (audio in audios) {
                if (audio.resIds.size == 1) {
                    File(audio.file ?: "").delete()
                    audio.resIds.deleteAllFromRealm()
                    audio.deleteFromRealm()
                } else audio.resIds.remove(resource.id)
            }

            resource.deleteFromRealm()
        }
    }

    /**
     * Keeps a track only when its id belongs to an active unit and it still has lessons.
     * Achievement tests survive only for active units' tracks. Each deletion runs in its own
     * transaction.
     */
    fun deleteNotActualTrack() {
        val cachedTracks = Interactors.cacheManager.activeUnits.map(UnitProgress::trackId)
        realm.where<RTrack>()
                .findAll()
                .filterNot { cachedTracks.contains(it.id) && it.lessons.isNotEmpty() }
                .forEach { track ->
                    realm.executeTransaction {
                        track.deleteFromRealm()
                    }
                }

        realm.where<RAchievementTest>()
                .findAll()
                .filterNot { cachedTracks.contains(it.trackId) }
                .forEach { test ->
                    realm.executeTransaction {
                        test.deleteFromRealm()
                    }
                }

    }

    /**
     * A non-practice resource survives only if some stored track's current lesson uses it.
     * Practice resources are never pruned here.
     */
    private fun deleteNotActualResources(r: Realm? = null) {
        val cachedResources = (r ?: realm).where<RTrack>()
                .findAll().map { it.currentLesson?.resource?.id }

        (r ?: realm).where<CachedVoxyResource>()
                .notEqualTo("isPractice", true)
                .findAll()
                .filterNot { cachedResources.contains(it.id) }
                .forEach {
                    deleteResourceAndLesson(it, r)
                }
    }

    /**
     * Wipes every cached type, including practice lessons and unsent activity results.
     */
    fun clearDB() {
        realm.executeTransaction {
            realm.deleteAll()
        }
    }

    /**
     * The result is stored before any sync so the service can read it from Realm. Offline it goes
     * to UserExperienceService, online to UserExperienceServiceNow.
     */
    fun sendActivityComplete(data: ActivityCompleteInfo, context: Context) {

        realm.executeTransaction { it.copyToRealmOrUpdate(ActivityCompleteInfoCache(data)) }
        if (!NetworkHelper.isOnline()) {
            UserExperienceService.synchronize(context)
        }else {
            UserExperienceServiceNow.synchronize(context)
        }
    }

}
