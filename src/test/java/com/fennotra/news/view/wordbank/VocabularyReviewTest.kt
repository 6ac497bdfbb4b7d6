/*
 * Drives VocabularyReviewActivity over words the shared WordsLoader fetches from a local
 * BackendServer, checking card contents, know and don't-know answers, and movement between cards
 * by arrows, swipes and touches. setUp resets the loader's words and filters because it is a
 * singleton; open loads words first unless told not to, then builds the activity and runs pending
 * looper tasks. Answers post records and time-on-task entries to the server, and the tests copy
 * these out under its state lock.
 */
package com.fennotra.news.view.wordbank

import android.media.MediaPlayer
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import com.fennotra.backend.BackendServer
import com.fennotra.news.R
import com.fennotra.news.model.Strength
import com.fennotra.news.resetWordsLoader
import com.fennotra.news.startBackend
import com.fennotra.news.waitUntil
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.float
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
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VocabularyReviewTest {
    private lateinit var server: BackendServer
    private val controllers = mutableListOf<ActivityController<VocabularyReviewActivity>>()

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

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * With load false the activity starts on whatever the loader already holds, which lets the
     * last test open it with no words at all.
     */
    private fun open(load: Boolean = true): VocabularyReviewActivity {
        if (load) {
            WordsLoader.firstLoading()
            assertTrue(waitUntil { WordsLoader.words.isNotEmpty() })
        }
        return Robolectric.buildActivity(VocabularyReviewActivity::class.java).also { controllers += it }.setup().get().also { idle() }
    }

    /**
     * The card is whichever VocabularyReviewFragment currently sits in container, so it changes as
     * the user moves between words.
     */
    private val VocabularyReviewActivity.card get() = supportFragmentManager.findFragmentById(R.id.container) as VocabularyReviewFragment
    private val VocabularyReviewActivity.shown get() = card.word.text.toString()

    /**
     * Sends a down at fromX and an up at toX 10 ms later at the same height: an equal x acts as a
     * tap that opens the card, 300 to 100 moves to the next card and 100 to 300 moves back.
     */
    private fun VocabularyReviewFragment.touch(fromX: Float, toX: Float) {
        requireView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 5f, 0))
        requireView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 5f, 0))
        idle()
    }

    private fun click(v: View) {
        v.performClick()
        idle()
    }

    private fun records(): List<JsonObject> = synchronized(server.state) { server.state.knownRecords.toList() }
    private fun timeOnTask() = synchronized(server.state) { server.state.timeOnTask.size }
    /**
     * Pair of the know and don't-know tallies, in that order.
     */
    private fun VocabularyReviewActivity.tally() = vTextKnow.text.toString() to vTextNotKnow.text.toString()

    @Test
    fun reviewJob() {
        val a = open()
        val f = a.card
        // The first card shows harbor, with its second part hidden until it is tapped.
        assertEquals("harbor", a.shown)
        assertEquals(View.GONE, f.secondPart.visibility)
        f.touch(5f, 5f)
        assertEquals(View.VISIBLE, f.secondPart.visibility)
        assertEquals(View.GONE, f.tapToMoreText.visibility)
        assertEquals(WordsLoader.words[0].definition, f.definition.text.toString())
        assertEquals(listOf("Weak", "3", "Noun"), listOf(f.straight, f.views, f.category).map { it.text.toString() })
        // The example sentence carries exactly one bold span, placed around the word itself.
        val ex = f.example.text as Spanned
        val bold = ex.getSpans(0, ex.length, StyleSpan::class.java).single()
        assertEquals("harbor", ex.substring(ex.getSpanStart(bold), ex.getSpanEnd(bold)))

        // Know raises the known tally to 1 and moves on to gather; one time-on-task entry and one
        // record follow, with harbor's knowledge 1, offset 1 and secondaryTime under 60.
        click(f.buttonKnow)
        assertEquals("1" to "0", a.tally())
        assertEquals("gather", a.shown)
        assertTrue(waitUntil { timeOnTask() == 1 })
        val r = records().single()
        assertEquals(1, r["knowledge"]!!.jsonObject["harbor"]!!.jsonPrimitive.int)
        assertEquals(1, r["offset"]!!.jsonPrimitive.int)
        assertTrue(r["secondaryTime"]!!.jsonPrimitive.float < 60f)
    }

    @Test
    fun answerMovesBetweenTalliesAndRepeatChangesNothing() {
        val a = open()
        a.card.touch(5f, 5f)
        click(a.card.buttonKnow)
        assertTrue(waitUntil { timeOnTask() == 1 })
        // Going back to harbor and answering don't know moves the tally from 1 and 0 to 0 and 1,
        // and sends a second record with knowledge 0.
        click(a.vArrowLeft)
        a.card.touch(5f, 5f)
        click(a.card.buttonNotKnow)
        assertEquals("0" to "1", a.tally())
        assertTrue(waitUntil { timeOnTask() == 2 })
        assertEquals(0, records()[1]["knowledge"]!!.jsonObject["harbor"]!!.jsonPrimitive.int)
        // Answering don't know again on harbor moves on to gather but changes no tally and sends
        // nothing; waitUntil with an always-false condition simply pumps for 500 ms so any stray
        // request has time to arrive.
        click(a.vArrowLeft)
        a.card.touch(5f, 5f)
        click(a.card.buttonNotKnow)
        assertEquals("gather", a.shown)
        waitUntil(500) { false }
        assertEquals("0" to "1", a.tally())
        assertEquals(2, records().size)
        assertEquals(2, timeOnTask())
    }

    @Test
    fun arrowsAndSwipesMoveBothWays() {
        val players = mutableListOf<MediaPlayer>()
        // Collects every MediaPlayer created, to check that leaving a card ends the one its audio
        // button started.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        val a = open()
        click(a.card.audio)
        // On the first card the left arrow is hidden, and swipeCardLeft keeps harbor.
        assertEquals(View.INVISIBLE, a.vArrowLeft.visibility)
        assertEquals(View.VISIBLE, a.vArrowRight.visibility)
        a.swipeCardLeft()
        idle()
        assertEquals("harbor", a.shown)
        a.card.touch(300f, 100f)
        assertEquals("gather", a.shown)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertEquals(View.VISIBLE, a.vArrowLeft.visibility)
        click(a.vArrowRight)
        assertEquals("brisk", a.shown)
        a.card.touch(100f, 300f)
        click(a.vArrowLeft)
        assertEquals("harbor", a.shown)
        assertEquals(View.INVISIBLE, a.vArrowLeft.visibility)
    }

    @Test
    fun singleWordHidesRightArrowAndNoWordsFinishes() {
        // Starred together with EXCELLENT strength leaves only humble, so the right arrow is
        // hidden and a right swipe stays on it.
        WordsLoader.filterStarred = true
        WordsLoader.filterStrength += Strength.EXCELLENT
        val a = open()
        assertEquals("humble", a.shown)
        assertEquals(View.INVISIBLE, a.vArrowRight.visibility)
        a.swipeCardRight()
        idle()
        assertEquals("humble", a.shown)

        // With no words left, the activity finishes as soon as it opens.
        WordsLoader.clear()
        assertTrue(open(load = false).isFinishing)
    }
}
