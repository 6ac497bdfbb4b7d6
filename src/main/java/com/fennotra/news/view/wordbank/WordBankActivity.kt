/*
 * Shows the user's saved words as a paged list, with the shared WordsLoader doing all loading and
 * holding all state. setupView registers a success and a failure callback with the loader, and
 * load then starts the first fetch. After that, scrolling, pull-to-refresh and the filter panel
 * each call back into the loader, and onDestroy removes the callbacks again. The filter chips are
 * copied from the loader's filterStarred, filterStrength and filterCategory when the panel opens,
 * and written back when Apply is pressed. While the screen is started, a timer reports 15 seconds
 * of time on task every 15 seconds.
 */
package com.fennotra.news.view.wordbank

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.disableSkeleton
import com.fennotra.news.mixin.enableSkeleton
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.mixin.gone
import com.fennotra.news.mixin.visible
import com.fennotra.news.model.Category
import com.fennotra.news.model.Strength
import com.fennotra.news.model.TimeOnTaskObject
import com.fennotra.news.view.base.VoxyDrawerActivity
import com.fennotra.news.view.custom.FiltersView
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.sdk27.coroutines.onClick

class WordBankActivity : VoxyDrawerActivity() {

    companion object {
        @JvmStatic
        fun newInstance(context: Context): Intent {
            return Intent(context, WordBankActivity::class.java)
        }
    }

    lateinit var vTotalWords: TextView
    lateinit var vFilter: ImageButton
    lateinit var vVocabularyReview: View
    lateinit var vPractice: View
    lateinit var vRefresher: SwipeRefreshLayout
    lateinit var vList: RecyclerView
    lateinit var vEmptyView: View

    private lateinit var adapter: WordBankAdapter
    /**
     * The default value is the WordsLoader object itself, so its words, filters and callback lists
     * outlive this activity and are shared with any other screen that uses it.
     */
    var wordsLoader: WordsLoader = WordsLoader
    /**
     * A cancelled Timer cannot schedule tasks again, so onStart builds a new one on every start
     * and onStop cancels it.
     */
    private lateinit var timer: Timer

    lateinit var vFilters: FiltersView

    lateinit var vStarred: FilterTextView
    lateinit var vWeak: FilterTextView
    lateinit var vGood: FilterTextView
    lateinit var vStrong: FilterTextView
    lateinit var vExcellent: FilterTextView

    lateinit var vAdjectives: FilterTextView
    lateinit var vAdverbs: FilterTextView
    lateinit var vNouns: FilterTextView
    lateinit var vPhrases: FilterTextView
    lateinit var vVerbs: FilterTextView

    /**
     * Runs after each successful load. The total count is only rewritten when isRefreshed is
     * false. If the loader returns no words and isRefreshed is false, the empty placeholder
     * replaces the list and the practice view. If isRefreshed is true, the list simply stays
     * visible, even though it is empty. The header skeleton is removed in every case.
     */
    private val onWordLoadingSuccessCallback: () -> Unit = {
        if (!wordsLoader.isRefreshed) {
            vTotalWords.text = buildTotalWordsString(wordsLoader.totalWords)
        }

        if (wordsLoader.words.isEmpty()) {
            vVocabularyReview.gone()
            if (!wordsLoader.isRefreshed) {
                vList.gone()
                vPractice.gone()
                vEmptyView.visible()
            } else {
                vList.visible()
            }
        } else {
            vList.visible()
            vVocabularyReview.visible()
            vPractice.visible()
            vEmptyView.gone()
        }

        val layout = findViewById<RelativeLayout>(R.id.vHeaderContainer)
        layout.disableSkeleton()
    }

    /**
     * The toast appears only when no words are held at all, so a failed load while words are
     * already listed shows nothing.
     */
    private val onWordLoadingFailureCallback: () -> Unit = {
        if (wordsLoader.words.isEmpty()) {
            Toast.makeText(this, R.string.failedTryAgain, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.wordbank_activity)

        supportActionBar?.title = getString(R.string.wordBank)

        setupView()

        // Called after setupView, so both callbacks are already registered before firstLoading can
        // finish.
        load()
    }

    override fun onStart() {
        super.onStart()

        // The first delay and the period are both 15 seconds, so each report covers exactly the 15
        // seconds passed to TimeOnTaskObject. The first report is sent 15 seconds after start.
        val period = TimeUnit.SECONDS.toMillis(15)
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own background thread, not on the main thread.
                Interactors.client.timeSpentOnTask(TimeOnTaskObject(15)).executeRequest()
            }
        }, period, period)
    }

    override fun onStop() {
        // Cancelled before super.onStop, so no time is reported while the screen is stopped.
        timer.cancel()
        super.onStop()
    }

    private fun createView() {
        vTotalWords = findViewById(R.id.total_words)
        vFilter = findViewById(R.id.wordbank_filter)
        vVocabularyReview = findViewById(R.id.vocabulary_review)
        vPractice = findViewById(R.id.pronunciation_practice)
        vRefresher = findViewById(R.id.refresher)
        vList = findViewById(R.id.words_recycler)

        vFilters = findViewById(com.linguatec.android.R.id.vFilters)
        vStarred = findViewById(R.id.starred)
        vWeak = findViewById(R.id.weak)
        vGood = findViewById(R.id.good)
        vStrong = findViewById(R.id.strong)
        vExcellent = findViewById(R.id.excellent)

        vAdjectives = findViewById(R.id.adjectives)
        vAdverbs = findViewById(R.id.adverbs)
        vNouns = findViewById(R.id.nouns)
        vPhrases = findViewById(R.id.phrases)
        vVerbs = findViewById(R.id.verbs)

        vEmptyView = findViewById(com.linguatec.android.R.id.vEmptyContent)
    }

    private fun setupView() {
        createView()

        // The skeleton is shown only when the loader has no words yet. If it already holds words
        // from an earlier visit, the header appears at once.
        if (wordsLoader.words.isEmpty()) {
            val layout = findViewById<RelativeLayout>(R.id.vHeaderContainer)
            layout.enableSkeleton()
        }

        vFilter.onClick { showFilters() }
        vVocabularyReview.onClick { onVocabularyReviewClick() }
        vRefresher.setOnRefreshListener { onRefresh() }
        setupRecycler()
        createFilters()

        // These same lambda instances must be passed to the remove calls in onDestroy, which is
        // why they are kept in fields.
        wordsLoader.addWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
        wordsLoader.addWordLoadingFailureCallback(onWordLoadingFailureCallback)



        // The icon is black when no filter is active and uses the primary colour otherwise. For
        // example, starred off with both sets empty gives black, and selecting a single Nouns chip
        // gives primary. The same check is repeated after Apply.
        vFilter.imageTintList = if (!wordsLoader.filterStarred
                    && wordsLoader.filterStrength.size <= 0
                    && wordsLoader.filterCategory.size <= 0)
            ColorStateList.valueOf(Color.BLACK)
        else
            ColorStateList.valueOf(getColor(R.color.primary))
    }

    private fun createFilters() {
        vFilters.callingView = vFilter
        vFilters.setOnApplyClicked { onApplyClick() }
        vFilters.setOnClearAllClicked { onClearAllClick() }
        // Only the starred chip is set up without the cross.
        vStarred.setWithCross(false)
    }

    override fun onDestroy() {
        // Removed before super.onDestroy, so the shared loader keeps no callbacks that touch this
        // destroyed activity's views.
        wordsLoader.removeWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
        wordsLoader.removeWordLoadingFailureCallback(onWordLoadingFailureCallback)
        adapter.removeCallback()
        super.onDestroy()
    }

    private fun onApplyClick() {
        // Strength Filter
        wordsLoader.filterStarred = vStarred.isSelectedItem()
        // Each chip adds or removes its own value, so after these calls the loader's filters match
        // the chips. For example, with Weak and Nouns selected, filterStrength contains WEAK and
        // filterCategory contains NOUN.
        checkFilterItem(vWeak, Strength.WEAK)
        checkFilterItem(vGood, Strength.GOOD)
        checkFilterItem(vStrong, Strength.STRONG)
        checkFilterItem(vExcellent, Strength.EXCELLENT)

        // Part of Speech Filter
        checkCategoryItem(vAdjectives, Category.ADJECTIVE)
        checkCategoryItem(vAdverbs, Category.ADVERB)
        checkCategoryItem(vNouns, Category.NOUN)
        // The Phrases chip maps to Category.OTHER.
        checkCategoryItem(vPhrases, Category.OTHER)
        checkCategoryItem(vVerbs, Category.VERB)

        // Refreshed only after every filter has been written, so the reload uses the complete new
        // selection.
        wordsLoader.refresh()

        vFilter.imageTintList = if (!wordsLoader.filterStarred
                    && wordsLoader.filterStrength.size <= 0
                    && wordsLoader.filterCategory.size <= 0)
            ColorStateList.valueOf(Color.BLACK)
        else
            ColorStateList.valueOf(getColor(R.color.primary))
    }

    private fun checkFilterItem(view: FilterTextView, strength: Strength) {
        if (view.isSelectedItem()) {
            wordsLoader.filterStrength.add(strength)
        } else {
            wordsLoader.filterStrength.remove(strength)
        }
    }

    private fun checkCategoryItem(view: FilterTextView, category: Category) {
        if (view.isSelectedItem()) {
            wordsLoader.filterCategory.add(category)
        } else {
            wordsLoader.filterCategory.remove(category)
        }
    }

    private fun onClearAllClick() {
        // Only the chips are cleared. The loader's filters keep their values until Apply copies
        // the chip states across.
        vStarred.unselect()
        vWeak.unselect()
        vGood.unselect()
        vStrong.unselect()
        vExcellent.unselect()
        vAdjectives.unselect()
        vAdverbs.unselect()
        vNouns.unselect()
        vPhrases.unselect()
        vVerbs.unselect()
    }

    private fun setupRecycler() {
        val manager = LinearLayoutManager(this)
        vList.layoutManager = manager
        // The adapter gets the same loader, so it works from the same word list that the callbacks
        // check.
        adapter = WordBankAdapter(coroutineContext, wordsLoader)
        vList.adapter = adapter
        setupScrollListener(manager)
    }

    private fun setupScrollListener(layoutManager: LinearLayoutManager) {
        vList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // childCount counts the item views currently attached, not all loaded items.
                // Together with the first visible position, it lets the loader decide whether the
                // end is near enough to fetch more.
                val itemsCount = layoutManager.childCount
                val positionOfFirstVisibleItem: Int = layoutManager.findFirstVisibleItemPosition()
                wordsLoader.loadWordsIfNeeded(itemsCount, positionOfFirstVisibleItem)
            }
        })
    }

    private fun load() {
        wordsLoader.firstLoading()
    }

    private fun onVocabularyReviewClick() {
        startActivity(VocabularyReviewActivity.newInstance(this))
    }

    private fun onRefresh() {
        // The pull-to-refresh spinner is cleared at once, and the reload continues without it.
        vRefresher.isRefreshing = false
        wordsLoader.refresh()
    }

    private fun buildTotalWordsString(total: Int): String {
        // The total is passed as the format argument of the total_words string resource.
        return getString(R.string.total_words, total)
    }

    private fun showFilters() {
        // The chips are reset from the loader each time the panel opens, so changes made without
        // pressing Apply are dropped.
        vStarred.isSelected = wordsLoader.filterStarred
        vWeak.isSelected = wordsLoader.filterStrength.contains(Strength.WEAK)
        vGood.isSelected = wordsLoader.filterStrength.contains(Strength.GOOD)
        vStrong.isSelected = wordsLoader.filterStrength.contains(Strength.STRONG)
        vExcellent.isSelected = wordsLoader.filterStrength.contains(Strength.EXCELLENT)

        vAdjectives.isSelected = wordsLoader.filterCategory.contains(Category.ADJECTIVE)
        vAdverbs.isSelected = wordsLoader.filterCategory.contains(Category.ADVERB)
        vNouns.isSelected = wordsLoader.filterCategory.contains(Category.NOUN)
        vPhrases.isSelected = wordsLoader.filterCategory.contains(Category.OTHER)
        vVerbs.isSelected = wordsLoader.filterCategory.contains(Category.VERB)
    }

}
