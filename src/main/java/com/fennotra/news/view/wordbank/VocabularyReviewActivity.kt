/*
 * Pages through the words held by WordsLoader one card at a time, showing each in a
 * VocabularyReviewFragment and displaying known and not-known counts. Arrow clicks, and swipe
 * calls that forward to them, change position. Each change swaps the fragment with a slide in the
 * direction of travel and asks the loader for one more word. A callback registered with the loader
 * shows the right arrow once a word exists past the current one; onDestroy removes that callback
 * and clears the known-answer data.
 */
package com.fennotra.news.view.wordbank

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.fennotra.news.R
import com.fennotra.news.mixin.visible
import com.fennotra.news.view.base.VoxyActivity
import org.jetbrains.anko.sdk27.coroutines.onClick

class VocabularyReviewActivity : VoxyActivity() {
    private var position: Int = 0
    /**
     * The setter writes into vTextKnow, so assigning this before setupView has run throws an
     * uninitialized-property error.
     */
    var wordsKnown: Int = 0
        set(value) {
            field = value
            vTextKnow.text = value.toString()
        }
    var wordsNotKnown: Int = 0
        set(value) {
            field = value
            vTextNotKnow.text = value.toString()
        }

    lateinit var vScroll: ScrollView
    lateinit var vArrowLeft: ImageView
    lateinit var vArrowRight: ImageView
    lateinit var vTextNotKnow: TextView
    lateinit var vTextKnow: TextView

    var wordsLoader: WordsLoader = WordsLoader

    /**
     * Shows the right arrow only when a later word exists; for example, at position 2 the list
     * needs at least 4 words.
     */
    private val onWordLoadingSuccessCallback: () -> Unit = {
        if (wordsLoader.words.size > position + 1) {
            vArrowRight.visible()
        }
    }

    private fun setPosition(value: Int) {
        // Moving to a lower index, such as from 3 to 2, makes reverse true, so the new card slides
        // in from the left.
        val reverse = position > value
        position = value
        vArrowLeft.visibility = if (position == 0) View.INVISIBLE else View.VISIBLE
        updateFragment(reverse)
        vScroll.smoothScrollTo(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wordbank_activity_vocabulary_review)
        title = getString(R.string.vocabulary_review)
        setupView()
        // With only one word there is nowhere to go yet; the loader callback can show the arrow
        // later.
        if (wordsLoader.words.size < 2) {
            vArrowRight.visibility = View.INVISIBLE
        }
    }

    override fun onDestroy() {
        wordsLoader.removeWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
        wordsLoader.clearKnownInformation()
        super.onDestroy()
    }

    private fun setupView() {
        vScroll = findViewById(R.id.scroll)

        vTextNotKnow = findViewById(R.id.words_not_know)
        vTextKnow = findViewById(R.id.words_know)
        vArrowLeft = findViewById(R.id.arrow_left)
        vArrowRight = findViewById(R.id.arrow_right)
        // Returning here skips updateFragment, whose modulo would throw on an empty list.
        if (wordsLoader.words.isEmpty()) {
            finish()
            return
        }
        updateFragment()

        vArrowLeft.onClick {
            // An invisible view still accepts clicks, including the ones from swipeCardLeft, so
            // visibility doubles as the enabled state.
            if (vArrowLeft.visibility == View.INVISIBLE) return@onClick
            setPosition(position - 1)
        }
        vArrowRight.onClick {
            if (vArrowRight.visibility == View.INVISIBLE) return@onClick
            setPosition(position + 1)
            if (position < wordsLoader.words.size) {
                wordsLoader.loadWordsIfNeeded(1, position)
            }
        }
        wordsLoader.addWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
    }

    fun swipeCardRight() {
        vArrowRight.callOnClick()
    }

    fun swipeCardLeft() {
        vArrowLeft.callOnClick()
    }

    private fun updateFragment(reverse: Boolean = false) {
        val transaction = supportFragmentManager.beginTransaction()
        if (reverse) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
        } else
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        // The modulo keeps the index inside the list; for example, position 5 with 4 words shows
        // word 0, labelled 1.
        val index = position % wordsLoader.words.size
        transaction.replace(R.id.container, VocabularyReviewFragment.newInstance(wordsLoader.words[index], index + 1)).commit()
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context): Intent {
            return Intent(context, VocabularyReviewActivity::class.java)
        }
    }
}
