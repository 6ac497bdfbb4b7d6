/*
 * Exercises DataHelper against a local BackendServer and the default Realm, checking what each
 * call stores, returns and deletes, both online and offline. Each test starts from an emptied
 * Realm, an empty active-unit list in the cache manager and a freshly started server whose URL the
 * app's client reads. Rx results are collected by subscribing and then pumping the main looper
 * with waitUntil, because replies arrive on other threads and post back; suspend calls run inside
 * runBlocking. Direct reads and edits of the server's state happen under its lock, since the
 * server may be touching the same state from its own threads.
 */
package com.fennotra.news.datalayer

import android.app.job.JobScheduler
import android.net.ConnectivityManager
import com.fennotra.backend.BackendServer
import com.fennotra.news.AppController
import com.fennotra.news.mixin.Bus
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.NoResourceException
import com.fennotra.news.mixin.json
import com.fennotra.news.model.ActivityCompleteInfo
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.Track
import com.fennotra.news.model.TrackEvent
import com.fennotra.news.model.TrackSummary
import com.fennotra.news.model.UnitProgress
import com.fennotra.news.model.VoxyResource
import com.fennotra.news.startBackend
import com.fennotra.news.waitUntil
import io.realm.Realm
import io.realm.kotlin.where
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DataHelperTest {
    private lateinit var server: BackendServer
    private lateinit var dh: DataHelper
    /**
     * Each access calls Realm.getDefaultInstance(), so every query below runs on the test thread's
     * default instance.
     */
    private val realm get() = Realm.getDefaultInstance()
    private val app get() = AppController.get()

    @Before
    fun setUp() {
        // Wiping every object first keeps tracks, resources and summaries from an earlier test out
        // of the counts asserted below, several of which expect exactly zero.
        realm.executeTransaction { it.deleteAll() }
        // Tests both read and set this shared list (deleteNotActualTrack below depends on it), so
        // it is emptied here and again in tearDown.
        Interactors.cacheManager.activeUnits = emptyList()
        server = startBackend()
        dh = app.dataHelper
    }

    @After
    fun tearDown() {
        server.stop()
        Interactors.cacheManager.activeUnits = emptyList()
    }

    /**
     * Clears the active network only while block runs and restores the earlier value in finally,
     * so a failing assertion inside still leaves the connection intact for later tests.
     */
    private fun offline(block: () -> Unit) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val info = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        try { block() } finally { shadowOf(cm).setActiveNetworkInfo(info) }
    }

    /**
     * Builds an unmanaged RTrack whose lessons and resources share ids derived from the track id:
     * track("tr-1", 2) gives lessons tr-1-0 and tr-1-1, and a count of 0 gives an empty lesson
     * list.
     */
    private fun track(id: String, lessons: Int) =
        RTrack(Track(id, lessons = List(lessons) { Lesson("$id-$it", resource = VoxyResource("$id-$it")) }), false)

    /**
     * Maps each stored summary id to its serialized JSON text, which tests either decode or
     * compare as a whole.
     */
    private fun summaries(): Map<String, String> = realm.where<RTrackSummary>().findAll().associate { it.id to it.summary }

    @Test
    fun trackSummaryCachesOnlineReadsOfflineAndDropsChangedTrack() {
        // Seeds a stale summary titled Old with a two-lesson track attached; the online read must
        // replace the title with the server's and leave no track, lesson or cached resource
        // behind.
        realm.executeTransaction {
            it.copyToRealmOrUpdate(RTrackSummary(TrackSummary("tr-1", title = "Old")).apply { track = track("tr-1", 2) })
        }
        var got: List<TrackSummary>? = null
        dh.getTrackSummary().subscribe { l -> got = l }
        assertTrue(waitUntil { got != null })
        assertEquals(listOf("tr-1", "tr-3", "tr-5"), got!!.map { it.id })
        // The sum is 0 only if each of the three tables is empty.
        assertEquals(0L, realm.where<RLesson>().count() + realm.where<RTrack>().count() + realm.where<CachedVoxyResource>().count())
        assertEquals("Morning Routines", json.decodeFromString<TrackSummary>(summaries()["tr-1"]!!).title)
        assertEquals(setOf("tr-1", "tr-3", "tr-5"), summaries().keys)
        // With no network the same call must answer from the stored summaries; sets are compared
        // because the order of the cached list is not asserted.
        offline { assertEquals(got!!.toSet(), dh.getTrackSummary().blockingGet().toSet()) }
    }

    @Test
    fun swapTrackSummaryReplacesAndPostsOrErrors() {
        // This stored tr-2 track must be gone after the swap.
        realm.executeTransaction { it.copyToRealmOrUpdate(track("tr-2", 1)) }
        // The event is awaited on a Bus created here, so the test relies on DataHelper's post
        // reaching this new instance.
        val bus = Bus()
        var event: TrackEvent.ActiveTracksSummaryLoadedEvent? = null
        bus.subscribe<TrackEvent.ActiveTracksSummaryLoadedEvent> { event = it }
        var swapped: TrackSummary? = null
        dh.swapTrackSummary("tr-2").subscribe({ swapped = it }, {})
        assertTrue(waitUntil { swapped != null && event != null })
        bus.release()
        assertEquals("tr-2", swapped!!.id)
        // The server's list was tr-1, tr-3, tr-5; after the swap tr-2 takes tr-1's place at the
        // front.
        assertEquals(listOf("tr-2", "tr-3", "tr-5"), event!!.summaries.map { it.id })
        assertEquals(0L, realm.where<RTrack>().count())
        // A cached resource that belongs to no track is seeded before the failing swap, to check
        // that the error path leaves both it and the stored summaries untouched.
        realm.executeTransaction { it.copyToRealmOrUpdate(CachedVoxyResource("v9", "")) }
        val before = summaries()
        var error: Throwable? = null
        dh.swapTrackSummary("tr-9").subscribe({}, { error = it })
        assertTrue(waitUntil { error != null })
        assertEquals(before, summaries())
        assertNotNull(dh.getResource("v9"))
    }

    @Test
    fun getTrackCachesGivesUpAndPreCacheReusesOnlyMatching() = runBlocking<Unit> {
        // Snapshot of live threads, so the end of the test can check that any thread named pool-
        // started during it has finished.
        val before = Thread.getAllStackTraces().keys
        fun newPoolThreads() = Thread.getAllStackTraces().keys.count { it !in before && it.name.startsWith("pool-") }
        // Fetches and stores the track with r-11 as its current lesson and caches that lesson's
        // resource.
        val t = dh.getTrack("tr-1", "r-11", false)
        assertEquals(listOf("r-11", "r-12", "r-13"), t.lessons.map { it.id })
        assertEquals("r-11", t.currentLesson!!.resource!!.id)
        assertTrue(dh.getResource("r-11")!!.resourceJson.contains("Waking Up"))
        val stored = realm.where<RTrack>().equalTo("id", "tr-1").findFirst()!!
        // Changes the server's title for tr-1 under the state lock; preCacheTrack for the lesson
        // already current must keep the stored title, while asking for r-12 refetches, returns New
        // and invalidates the earlier managed RTrack.
        synchronized(server.state) {
            server.state.tracks["tr-1"] = JsonObject(server.state.tracks["tr-1"]!! + ("title" to JsonPrimitive("New")))
        }
        assertEquals(stored.title, dh.preCacheTrack("tr-1", "r-11", false)!!.title)
        val fresh = dh.preCacheTrack("tr-1", "r-12", false)!!
        assertEquals("New", fresh.title)
        assertFalse(stored.isValid)
        assertNotNull(dh.getResource("r-12"))
        // Counts Crashlytics log lines first: an unknown track must add exactly 7 and fail with
        // NoResourceException after 6 attempts.
        val logs = ShadowLog.getLogsForTag("Crashlytics").size
        val e = assertThrows(NoResourceException::class.java) { runBlocking { dh.getTrack("tr-9", "x", false) } }
        assertEquals(7, ShadowLog.getLogsForTag("Crashlytics").size - logs)
        assertEquals("No cached resource after 6 attempts", e.message)
        assertTrue(waitUntil { newPoolThreads() == 0 })
    }

    @Test
    fun getTrackRxHasTrackAndShuffleUnit() {
        var t: RTrack? = null
        // The first call loads over the network; repeating it for the same track and lesson must
        // return the stored managed object itself, as assertSame checks.
        dh.getTrackRx("tr-2", "r-21").subscribe({ t = it }, {})
        assertTrue(waitUntil { t != null })
        assertEquals("r-21", t!!.currentLesson!!.id)
        assertEquals("tr-2", dh.getResource("r-21")!!.trackId)
        val stored = realm.where<RTrack>().equalTo("id", "tr-2").findFirst()!!
        assertSame(stored, dh.getTrackRx("tr-2", "r-21").blockingGet())
        // hasTrack takes either a TrackSummary or a UnitProgress; tr-1 reads false here and true
        // once preCacheTrack and shuffleUnit have stored it.
        assertTrue(dh.hasTrack(TrackSummary("tr-2")))
        assertFalse(dh.hasTrack(UnitProgress(trackId = "tr-1")))
        val old = runBlocking { dh.preCacheTrack("tr-1", "r-11", false) }!!
        // Shuffling tr-1 moves its current lesson from r-11 to r-12 and replaces the stored track,
        // so the copy held in old stops being valid.
        val progress = runBlocking { dh.shuffleUnit("tr-1") }
        assertEquals("r-12", progress.currentLesson.id)
        assertFalse(old.isValid)
        assertEquals("r-12", realm.where<RTrack>().equalTo("id", "tr-1").findFirst()!!.currentLesson!!.id)
        assertTrue(dh.hasTrack(UnitProgress(trackId = "tr-1")))
    }

    @Test
    fun achievementTestStoredAndFlowable() {
        // Seeds a cached resource for tr-5; fetching the achievement test with r-51 in the list
        // must delete it while storing the test JSON exactly as the server holds it.
        realm.executeTransaction { it.copyToRealmOrUpdate(CachedVoxyResource("r-51", "tr-5")) }
        val test = runBlocking { dh.getAchievementTest("tr-5", listOf("r-51")) }
        assertEquals(synchronized(server.state) { server.state.tests["tr-5"] }, Json.parseToJsonElement(test.testJson))
        assertNull(dh.getResource("r-51"))
        assertEquals(test.testJson, dh.getTrackTest("tr-5").blockingFirst().single().testJson)
        var error: Throwable? = null
        // A summary for tr-9 with a current resource must make the Rx form end in an error.
        dh.getAchievementTestRx(TrackSummary("tr-9", currentResource = VoxyResource("r-91"))).subscribe({}, { error = it })
        assertTrue(waitUntil { error != null })
    }

    @Test
    fun practiceResourcesCachedDownloadedAndSearched() {
        dh.cacheResourceForPractice(VoxyResource("rm-1", "A Walk by the Sea", "video", "media/rm-1.mp4", listOf("media/rm-1.wav")))
        // Downloading runs off the test thread, so the test waits for loadingState 4; the stored
        // video file must then hold the text media:rm-1.mp4.
        assertTrue(waitUntil { dh.getResource("rm-1")?.loadingState == 4 })
        assertEquals("media:rm-1.mp4", File(dh.getResource("rm-1")!!.video!!).readText())
        val audio = realm.where<StringAudio>().equalTo("url", "media/rm-1.wav").findFirst()!!
        assertTrue(File(audio.file!!).length() > 0)
        // Each StringAudio row is found by its url and lists the ids of the resources that use it.
        assertEquals(listOf("rm-1"), audio.resIds)
        // A lesson titled Walk home is stored outside the practice set; the search for walk at the
        // end must still return nothing.
        realm.executeTransaction { it.copyToRealmOrUpdate(RLesson(Lesson("x", "Walk home", resource = VoxyResource("x")), false, false)) }
        // Search ignores case: wALK BY finds A Walk by the Sea.
        assertEquals(listOf("rm-1"), dh.getPracticeResources("wALK BY").blockingFirst().map { it.id })
        assertTrue(dh.getPracticeResources("sunset").blockingFirst().isEmpty())
        assertSame(dh.getLesson("rm-1"), dh.getPracticeResourceRx("rm-1").blockingGet())
        var l: RLesson? = null
        // rm-2 is not stored, so the Rx call fetches it and stores a lesson titled Evening Radio
        // Chat; rm-9 must end in an error instead.
        dh.getPracticeResourceRx("rm-2").subscribe { it -> l = it }
        assertTrue(waitUntil { l != null })
        assertEquals("Evening Radio Chat", dh.getLesson("rm-2")!!.title)
        var error: Throwable? = null
        dh.getPracticeResourceRx("rm-9").subscribe({}, { error = it })
        assertTrue(waitUntil { error != null })
        assertEquals("How Bread Is Made", runBlocking { dh.getPracticeResource("rm-3") }.title)
        assertNotNull(dh.getLesson("rm-3"))
        // Once moved to part-cached, rm-1 no longer appears in practice search.
        dh.moveResourceToPartCached("rm-1")
        assertTrue(dh.getPracticeResources("walk").blockingFirst().isEmpty())
    }

    @Test
    fun sendActivityCompleteSyncsOnlineQueuesOffline() {
        dh.sendActivityComplete(ActivityCompleteInfo("rm-1", "l", "a", 80, 15), app)
        // Online, the record reaches the server and no user-experience row is left stored.
        assertTrue(waitUntil { synchronized(server.state) { server.state.activityComplete.size } == 1 && dh.getAllUserExperience().isEmpty() })
        assertEquals(80, server.state.activityComplete[0]["score"]!!.jsonPrimitive.int)
        // Offline, the record is kept as a user-experience row and one job for
        // UserExperienceService is scheduled; the server count stays at 1.
        offline {
            dh.sendActivityComplete(ActivityCompleteInfo("rm-2"), app)
            assertEquals(1, dh.getUserExperience("rm-2").size)
            val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
            assertEquals(UserExperienceService::class.java.name, job.service.className)
        }
        assertEquals(1, synchronized(server.state) { server.state.activityComplete.size })
    }

    @Test
    fun moveResourceToPartCachedKeepsRecordAndSharedAudio() {
        // Three real files: the video and a1 belong only to r, while a2 is shared with another
        // resource o.
        val (v, a1, a2) = listOf("v.mp4", "a1.wav", "a2.wav").map { File(app.filesDir, it).apply { writeText("x") } }
        realm.executeTransaction {
            it.copyToRealmOrUpdate(CachedVoxyResource("r", "t").apply { video = v.path; loadingState = 4 })
            it.copyToRealmOrUpdate(StringAudio().apply { url = "a1"; file = a1.path; resIds.add("r") })
            it.copyToRealmOrUpdate(StringAudio().apply { url = "a2"; file = a2.path; resIds.addAll(listOf("r", "o")) })
        }
        // The record for r stays with loadingState 3; its video and the audio only it used are
        // deleted, while the shared audio keeps its file and loses r from resIds.
        dh.moveResourceToPartCached("r")
        assertEquals(3, dh.getResource("r")!!.loadingState)
        assertEquals(listOf(false, false, true), listOf(v, a1, a2).map { it.exists() })
        val audios = realm.where<StringAudio>().findAll()
        assertEquals(listOf("a2"), audios.map { it.url })
        assertEquals(listOf("o"), audios[0].resIds)
    }

    @Test
    fun deleteNotActualTrackResourceAndLessonAndClearDB() {
        // tr-3 has no lessons; with tr-1 and tr-3 active, only tr-1 survives, so an active track
        // with no lessons is removed as well, along with the achievement test for tr-5.
        realm.executeTransaction { r ->
            listOf(track("tr-1", 1), track("tr-2", 1), track("tr-3", 0)).forEach { r.copyToRealmOrUpdate(it) }
            listOf("tr-1", "tr-5").forEach { r.copyToRealmOrUpdate(RAchievementTest(JsonObject(emptyMap()), it)) }
        }
        Interactors.cacheManager.activeUnits = listOf(UnitProgress(trackId = "tr-1"), UnitProgress(trackId = "tr-3"))
        dh.deleteNotActualTrack()
        assertEquals(listOf("tr-1"), realm.where<RTrack>().findAll().map { it.id })
        assertEquals(listOf("tr-1"), realm.where<RAchievementTest>().findAll().map { it.trackId })
        val f = File(app.filesDir, "v").apply { writeText("x") }
        // Gives the lesson's resource a real video file so the delete can be checked to remove it
        // from disk.
        realm.executeTransaction { dh.getResource("tr-1-0")!!.video = f.path }
        // Deleting tr-1-0 removes the lesson, its resource and the video file, and leaves the
        // stored track's lesson list empty.
        dh.deleteResourceAndLesson("tr-1-0")
        assertNull(dh.getLesson("tr-1-0"))
        assertNull(dh.getResource("tr-1-0"))
        assertFalse(f.exists())
        assertTrue(realm.where<RTrack>().findFirst()!!.lessons.isEmpty())
        dh.clearDB()
        assertEquals(0L, realm.where<RTrack>().count() + realm.where<RLesson>().count() + realm.where<RAchievementTest>().count())
    }
}
