/*
 * Drives the word bank screen and the WordsLoader object in Robolectric against a BackendServer on
 * the loopback address, started fresh for each test. setUp starts that server and calls
 * resetWordsLoader, because the loader is a single object that outlives each test. Every activity
 * built by launch is kept, so tearDown can run each one down to destroy before it stops the
 * server. Tests act through clicks and loader calls, then poll with waitUntil on the views, the
 * loader's fields or the server's state. The server's state is read under its own lock because the
 * server's handler threads change it under that same lock.
 */
package com.fennotra.news.view.wordbank

import android.graphics.Color
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.fennotra.backend.BackendServer
import com.fennotra.news.R
import com.fennotra.news.model.Category
import com.fennotra.news.model.Strength
import com.fennotra.news.resetWordsLoader
import com.fennotra.news.startBackend
import com.fennotra.news.waitUntil
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WordBankTest {
    private lateinit var server: BackendServer
    private val controllers = mutableListOf<ActivityController<WordBankActivity>>()
    private val loader = WordsLoader

    @Before
    fun setUp() {
        server = startBackend()
        resetWordsLoader()
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /**
     * The controller is added to the list before setup runs, so it is there for tearDown even if
     * setup throws.
     */
    private fun launch() = Robolectric.buildActivity(WordBankActivity::class.java).also { controllers += it }.setup().get()

    /**
     * This is the filter button's tint: the primary color while a filter is applied and black once
     * filters are cleared, as the asserts below expect.
     */
    private fun WordBankActivity.tint() = vFilter.imageTintList!!.defaultColor

    @Test
    fun wordBankJob() {
        val a = launch()
        // The first row is bound only after the first page comes back. harbor is first because the
        // server keeps seed order when it filters.
        assertTrue(waitUntil { a.vList.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.word)?.text == "harbor" })
        // The list holds one page of 20 of the 30 words. The total line shows the server's
        // totalInFilter, not the number of rows held.
        assertEquals(20, a.vList.adapter!!.itemCount)
        assertEquals("Total words: 30", a.vTotalWords.text.toString())
        val card = a.vList.findViewHolderForAdapterPosition(0)!!.itemView
        fun text(id: Int) = card.findViewById<TextView>(id).text
        card.findViewById<View>(R.id.main_part).performClick()
        // The condition never holds, so the call returns only after its 500 ms timeout, which
        // gives the card time to expand.
        waitUntil(500) { false }
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.second_part).visibility)
        assertEquals(listOf("Weak", "3", "Noun"), listOf(text(R.id.straight), text(R.id.views), text(R.id.category)).map { it.toString() })
        val ex = text(R.id.example) as Spanned
        // single() fails unless the example carries exactly one StyleSpan, and that span must
        // cover exactly the word.
        val bold = ex.getSpans(0, ex.length, StyleSpan::class.java).single()
        assertEquals("harbor", ex.substring(ex.getSpanStart(bold), ex.getSpanEnd(bold)))

        card.findViewById<CheckBox>(R.id.star).performClick()
        // The star posts a favourite value, and the server stores favorite as whether that value
        // was true. The test waits for harbor's flag to read false.
        assertTrue(waitUntil { synchronized(server.state) { !server.state.word("harbor")!!["favorite"]!!.jsonPrimitive.boolean } })

        a.vFilter.performClick()
        waitUntil(200) { false }
        assertEquals(View.VISIBLE, a.vFilters.visibility)
        a.vWeak.performClick()
        a.findViewById<View>(R.id.apply_filters).performClick()
        // Only Weak is chosen, so the server's case-insensitive strength match leaves 9 words.
        // That is under a page, so they arrive in one load.
        assertTrue(waitUntil { loader.words.size == 9 })
        assertTrue(loader.words.all { it.strength == "weak" })
        assertEquals("Total words: 9", a.vTotalWords.text.toString())
        assertEquals(View.GONE, a.vFilters.visibility)
        assertEquals(a.getColor(R.color.primary), a.tint())

        a.vFilter.performClick()
        waitUntil(200) { false }
        // Clearing and applying again brings back the unfiltered first page of 20 and the total of
        // 30.
        a.findViewById<View>(R.id.clear_all_filters).performClick()
        a.findViewById<View>(R.id.apply_filters).performClick()
        assertTrue(waitUntil { loader.words.size == 20 })
        assertEquals("Total words: 30", a.vTotalWords.text.toString())
        assertEquals(Color.BLACK, a.tint())

        a.vVocabularyReview.performClick()
        waitUntil(200) { false }
        // Robolectric's shadow records the started intent instead of opening the screen, and the
        // intent's component names the target class.
        assertEquals(VocabularyReviewActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun loaderPagesAndSendsFilters() {
        loader.firstLoading()
        assertTrue(waitUntil { loader.words.size == 20 })
        assertEquals(20, loader.offset)
        // These arguments start no new page, so after the 300 ms wait the list still holds 20.
        loader.loadWordsIfNeeded(5, 10)
        waitUntil(300) { false }
        assertEquals(20, loader.words.size)
        // With every Default worker held, the page request cannot start before the second scroll.
        val gate = CountDownLatch(1)
        // There is one blocker for each thread Dispatchers.Default can run at once, which is
        // max(2, available processors).
        repeat(maxOf(2, Runtime.getRuntime().availableProcessors())) { CoroutineScope(Dispatchers.Default).launch { gate.await() } }
        loader.loadWordsIfNeeded(5, 15)
        loader.loadWordsIfNeeded(5, 15)
        gate.countDown()
        assertTrue(waitUntil { loader.words.size == 30 })
        // orchard opens the second page at index 20. The set of 30 distinct keys below shows no
        // word arrived twice.
        assertEquals("orchard", loader.words[20].stringKey)
        assertEquals(30, loader.words.map { it.stringKey }.toSet().size)
        // The offset grew by a full 20 even though only 10 words came back.
        assertEquals(40, loader.offset)
        // With all 30 loaded, this scroll sends no request and the offset stays at 40.
        loader.loadWordsIfNeeded(5, 25)
        waitUntil(300) { false }
        assertEquals(40, loader.offset)

        // The server combines these filters with AND: strength good or strong, category noun or
        // verb, and favorite set.
        loader.filterStrength += listOf(Strength.GOOD, Strength.STRONG)
        loader.filterCategory += listOf(Category.NOUN, Category.VERB)
        loader.filterStarred = true
        loader.refresh()
        // Refreshed again while the first page is on its way: only the last one counts.
        loader.refresh()
        // The wait ends early only if more than three words arrive, which the assert below would
        // then catch. Otherwise it waits the full second.
        waitUntil(1000) { loader.words.size > 3 }
        assertEquals(listOf("lantern", "borrow", "journey"), loader.words.map { it.stringKey })
        assertEquals(3, loader.totalWords)
    }

    @Test
    fun emptyResultShowsEmptyView() {
        server.stop()
        // start() uses port 0, so the new server gets a new free port, and the property carries
        // its URL to the app.
        server = BackendServer("""{"words":[]}""").start()
        System.setProperty("fennotra.api.url", server.url)
        val a = launch()
        assertTrue(waitUntil { a.vEmptyView.visibility == View.VISIBLE })
        assertEquals(View.GONE, a.vList.visibility)
        assertEquals(View.GONE, a.vVocabularyReview.visibility)
        assertEquals("Total words: 0", a.vTotalWords.text.toString())
    }

    @Test
    fun failedLoadToastsOnlyWhenNothingShown() {
        server.stop()
        // With the server down, the first load fails while nothing is shown, and that gives the
        // one toast.
        val a = launch()
        assertTrue(waitUntil { ShadowToast.shownToastCount() == 1 })
        assertEquals(a.getString(R.string.failedTryAgain), ShadowToast.getTextOfLatestToast())

        server = startBackend()
        loader.refresh()
        assertTrue(waitUntil { loader.words.size == 20 })
        server.stop()
        var failures = 0
        // The callback counts failures, which proves the page load after the second stop was
        // tried.
        loader.addWordLoadingFailureCallback { failures++ }
        loader.loadWordsIfNeeded(5, 15)
        assertTrue(waitUntil { failures == 1 })
        // There is still only one toast, because the failure came while 20 words were already
        // shown, and those words stay.
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(20, loader.words.size)
    }

    @Test
    fun timeOnTaskReportedAfter15s() {
        val start = System.currentTimeMillis()
        launch()
        assertTrue(waitUntil(20000) { synchronized(server.state) { server.state.timeOnTask.isNotEmpty() } })
        // The 14 s check leaves a margin under the 15 s the test name states.
        assertTrue(System.currentTimeMillis() - start >= 14000)
        // The server keeps only the int from the posted body's time field, and exactly one report
        // is expected.
        assertEquals(listOf(15), synchronized(server.state) { server.state.timeOnTask.toList() })
    }
}
