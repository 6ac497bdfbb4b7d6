/*
 * Drives UnitCatalogActivity through Robolectric against a local BackendServer, covering its tabs,
 * deep links, connectivity changes and what each list opens. Every activity built by open is
 * recorded so tearDown can pause, stop and destroy it, then restore the network info captured in
 * setUp and stop the server. While a test holds the server's state lock the units stay unloaded,
 * which lets it inspect a screen before its data arrives; waitUntil and idle pump the main looper
 * because replies come back on other threads.
 */
package com.fennotra.news.view.catalog

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.fennotra.backend.BackendServer
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.startBackend
import com.fennotra.news.view.realMedia.RealMediaFragment
import com.fennotra.news.view.units.AchievementTestActivity
import com.fennotra.news.view.units.ActivitySequenceActivity
import com.fennotra.news.waitUntil
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import io.realm.Realm
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UnitCatalogActivityTest {
    private lateinit var server: BackendServer
    /**
     * Network info captured at setUp and restored in tearDown, after tests have switched the
     * connection off.
     */
    private var net: NetworkInfo? = null
    private val app get() = AppController.get()
    private val cmr get() = app.getSystemService(ConnectivityManager::class.java)
    private val cm get() = shadowOf(cmr)
    private val opened = mutableListOf<ActivityController<UnitCatalogActivity>>()

    @Before
    fun setUp() {
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        Interactors.cacheManager.activeUnits = emptyList()
        server = startBackend()
        net = cmr.activeNetworkInfo
    }

    /**
     * Takes each recorded activity through pause, stop and destroy, so receivers and requests from
     * one part of a test do not reach the next.
     */
    private fun closeAll() {
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
    }

    @After
    fun tearDown() {
        closeAll()
        cm.setActiveNetworkInfo(net)
        server.stop()
    }

    private fun open(i: Intent) =
        Robolectric.buildActivity(UnitCatalogActivity::class.java, i).also { opened += it }.setup().get()
    /**
     * Intent for the named tab; the tests use units, courses and the empty string.
     */
    private fun tab(t: String) = UnitCatalogActivity.newInstance(app, t)
    /**
     * VIEW intent for the given path on the catalog's web host, used to test deep links.
     */
    private fun link(p: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://news.fennotra.com$p"))
    private fun tabs(a: Activity) = a.findViewById<TabLayout>(R.id.vSlidingTabs).tabCount
    private fun page(a: Activity) = a.findViewById<ViewPager>(R.id.vViewPager).currentItem
    /**
     * Finds the ListView with id list inside the first attached fragment of type F; fails if none
     * is attached.
     */
    private inline fun <reified F : Fragment> list(a: UnitCatalogActivity): ListView =
        a.supportFragmentManager.fragments.first { it is F }.requireView().findViewById(R.id.list)
    /**
     * Runs main-looper tasks due within ms; the default of 0 runs only those already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun unitsTabActivatesAUnitAndOpensItsLessonOrTest() {
        lateinit var a: UnitCatalogActivity
        lateinit var adapter: UnitCatalogAdapter
        // Under the lock the catalog shows three tabs and five rows whose units are all still
        // null.
        synchronized(server.state) {
            a = open(tab("units"))
            assertEquals(3, tabs(a))
            adapter = list<UnitCatalogFragment>(a).adapter as UnitCatalogAdapter
            assertEquals(5, adapter.count)
            assertTrue(adapter.units.all { it == null })
        }
        assertTrue(waitUntil { adapter.units.none { it == null } })
        val lv = list<UnitCatalogFragment>(a)
        fun button(i: Int) = adapter.getView(i, null, lv).findViewById<Button>(R.id.btn_skill_units_catalog_activate)
        assertEquals(listOf("Activated", "Activate", "Activated", "Activate", "Activated"), (0..4).map { button(it).text.toString() })
        val sa = shadowOf(a)
        synchronized(server.state) {
            // Clicking Activate on row 1 shows ActivateUnitDialogFragment while the lock holds
            // back the reply; once released, lesson r-21 opens in ActivitySequenceActivity and the
            // dialog is gone.
            button(1).performClick()
            idle()
            assertTrue(a.supportFragmentManager.findFragmentByTag("TAG_DIALOG") is ActivateUnitDialogFragment)
        }
        assertTrue(waitUntil { sa.peekNextStartedActivity() != null })
        val lesson = sa.nextStartedActivity
        assertEquals(ActivitySequenceActivity::class.java.name, lesson.component!!.className)
        assertEquals("r-21", lesson.getStringExtra("lesson"))
        assertNull(a.supportFragmentManager.findFragmentByTag("TAG_DIALOG"))
        // Returning RESULT_OK from the lesson makes the cache manager's active units 2, 3 and 5.
        sa.receiveResult(lesson, Activity.RESULT_OK, null)
        assertTrue(waitUntil { Interactors.cacheManager.activeUnits.map { it.unitId }.toSet() == setOf(2, 3, 5) })
        // Row 4 reads Activated, and clicking it opens AchievementTestActivity for tr-5 instead of
        // a lesson.
        button(4).performClick()
        assertTrue(waitUntil { sa.peekNextStartedActivity() != null })
        val test = sa.nextStartedActivity
        assertEquals(AchievementTestActivity::class.java.name, test.component!!.className)
        assertEquals("tr-5", test.getStringExtra("id"))
    }

    @Test
    fun tabExtraConnectivityUnitLinkAndFailedLoad() {
        // The tab extra picks the page: units gives 1, courses gives 2 and an empty name gives 0.
        assertEquals(1, page(open(tab("units"))))
        assertEquals(2, page(open(tab("courses"))))
        assertEquals(0, page(open(tab(""))))
        closeAll()
        // Offline the catalog has one tab and stays on page 0 even when courses was asked for;
        // after the network returns, a connectivity broadcast brings back all three tabs.
        cm.setActiveNetworkInfo(null)
        val off = open(tab("courses"))
        assertEquals(1, tabs(off))
        assertEquals(0, page(off))
        cm.setActiveNetworkInfo(net)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(waitUntil { tabs(off) == 3 })

        // A units link ending in 3 leaves the list scrolled so its first visible row is 2.
        val first = open(link("/x/catalog/units/3"))
        assertEquals(1, page(first))
        val fl = list<UnitCatalogFragment>(first)
        // Waits until every unit has loaded, then runs 150 ms of posted work so the scroll can
        // land.
        val end = System.currentTimeMillis() + 8000
        while ((fl.adapter as UnitCatalogAdapter).units.any { it == null } && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }
        idle(150)
        assertEquals(2, fl.firstVisiblePosition)
        lateinit var late: UnitCatalogActivity
        // Opened while the lock holds back the data, this list still reaches row 2 once the units
        // arrive.
        synchronized(server.state) { late = open(link("/x/catalog/units/3")); idle(150) }
        val ll = list<UnitCatalogFragment>(late)
        assertTrue(waitUntil { ll.firstVisiblePosition == 2 })

        // Points the client at a server that has already stopped, so loading fails: the units list
        // must end empty with its empty view showing after three toasts, the last being
        // failedToConnect.
        val dead = BackendServer().start()
        System.setProperty("fennotra.api.url", dead.url)
        dead.stop()
        val b = open(tab("units"))
        val bl = list<UnitCatalogFragment>(b)
        assertTrue(waitUntil { bl.adapter.count == 0 && ShadowToast.shownToastCount() == 3 })
        assertEquals(app.getString(R.string.failedToConnect), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, bl.emptyView.visibility)
    }

    @Test
    fun coursesTabOpensACourseThatToastsErrorsAndGoesBack() {
        val a = open(tab("courses"))
        val lv = list<CurriculumCatalogFragment>(a)
        // Two curricula load, and the item at position 1 is Free Time.
        assertTrue(waitUntil { lv.adapter?.count == 2 })
        assertEquals("Free Time", lv.adapter.getItem(1))
        // Clicking the first item opens a CurriculumFragment in vContainer titled Everyday English
        // and showing four rows.
        lv.performItemClick(null, 0, 0)
        fun course() = a.supportFragmentManager.findFragmentById(R.id.vContainer) as? CurriculumFragment
        assertTrue(waitUntil { course()?.view?.findViewById<CollapsingToolbarLayout>(R.id.vCollapsing)?.title == "Everyday English" })
        assertEquals(4, course()!!.requireView().findViewById<RecyclerView>(R.id.vRecycler).adapter!!.itemCount)
        // Setting a network error on the activity-scoped CurriculumViewModel shows the
        // error_something_wrong toast.
        ViewModelProvider(a)[CurriculumViewModel::class.java].error.value = CurriculumViewModel.Error.Network("")
        assertEquals(app.getString(R.string.error_something_wrong), ShadowToast.getTextOfLatestToast())
        a.onBackPressed()
        assertTrue(waitUntil { course() == null })
    }

    @Test
    fun realMediaFiltersByLinkOpensALinkedItemAndListsOfflinePractice() {
        // media_type=video in the link limits the real-media list to two items.
        val a = open(link("/x/catalog/real-media?media_type=video"))
        val lv = list<RealMediaFragment>(a)
        assertTrue(waitUntil { lv.adapter?.count == 2 })
        assertEquals(listOf("A Walk by the Sea", "Cooking with Kids"), (0..1).map { lv.adapter.getItem(it) })

        // An activities link ending in rm-3 opens that item in ActivitySequenceActivity with the
        // explore extra set.
        val sb = shadowOf(open(link("/activities/a/b/rm-3")))
        assertTrue(waitUntil { sb.peekNextStartedActivity() != null })
        val item = sb.nextStartedActivity
        assertEquals(ActivitySequenceActivity::class.java.name, item.component!!.className)
        assertTrue(item.getBooleanExtra("explore", false))
        assertEquals("rm-3", item.getStringExtra("lesson"))

        // Caches the first audio item for practice; with the network then off, the catalog has a
        // single tab whose real-media list shows only that item.
        val res = runBlocking { Interactors.client.realMedia("audio") }.first()
        app.dataHelper.cacheResourceForPractice(res)
        assertTrue(waitUntil { app.dataHelper.getLesson(res.id) != null })
        cm.setActiveNetworkInfo(null)
        val c = open(tab(""))
        assertEquals(1, tabs(c))
        val ol = list<RealMediaFragment>(c)
        assertTrue(waitUntil { ol.adapter?.count == 1 })
        assertEquals(res.title, ol.adapter.getItem(0))
    }
}
