/*
 * WordsLoader fetches word-bank entries in pages of 20, appends each page to one shared list and
 * notifies registered listeners. Each request reads the current filters and offset when it is
 * built. A successful page advances the offset and marks the end when it comes back short; a
 * failed one only clears the loading flag. Callers register callbacks, call firstLoading, then
 * call loadWordsIfNeeded while scrolling; refresh drops the list and restarts from offset zero.
 */
package com.fennotra.news.view.wordbank

import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.Category
import com.fennotra.news.model.Strength
import com.fennotra.news.model.Word
import com.fennotra.news.model.Words
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlin.coroutines.CoroutineContext

object WordsLoader : CoroutineScope {
    private const val wordsLoadingLimit = 20
    override val coroutineContext: CoroutineContext
        get() = Interactors.iCoroutine.default + job
    /**
     * refresh uses cancelChildren, which leaves this job active, so requests launched after a
     * refresh still run in this scope.
     */
    private var job: CompletableJob = Job()

    var words: List<Word> = emptyList()
        private set

    private var isAllWordsLoaded = false

    val filterStrength = mutableSetOf<Strength>()

    val filterCategory = mutableSetOf<Category>()

    var filterStarred = false

    private val onWordLoadingSuccessCallback = mutableListOf<() -> Unit>()

    private val onWordLoadingFailureCallback = mutableListOf<() -> Unit>()

    var offset = 0

    /**
     * Only loadWordsIfNeeded checks this flag before starting a request; firstLoading and refresh
     * do not.
     */
    var isLoading = false

    var isRefreshed = false

    var totalWords = 0
        private set

    /**
     * Unlike refresh, this leaves running requests, filters and totalWords as they are, and it
     * also removes every registered listener.
     */
    fun clear() {
        words = emptyList()
        onWordLoadingSuccessCallback.clear()
        onWordLoadingFailureCallback.clear()
        offset = 0
        isLoading = false
        isAllWordsLoaded = false
    }

    /**
     * The offset grows by the limit, not by the page size: from offset 40, a page of 12 words sets
     * isAllWordsLoaded, moves the offset to 60 and adds 12 words.
     */
    private val onWordLoadingSuccess = { result: Words? ->
        isLoading = false
        // A page shorter than the limit means there is nothing more to load
        isAllWordsLoaded = wordsLoadingLimit > result!!.words.size
        offset += wordsLoadingLimit

        words = words + result.words
        totalWords = result.totalInFilter

        for (callback in onWordLoadingSuccessCallback) {
            callback()
        }
    }

    private val onWordLoadingFailure = {
        isLoading = false
        for (callback in onWordLoadingFailureCallback) {
            callback()
        }
    }

    fun addWordLoadingSuccessCallback(callback: () -> Unit) {
        onWordLoadingSuccessCallback.add(callback)
    }

    fun removeWordLoadingSuccessCallback(callback: () -> Unit) {
        onWordLoadingSuccessCallback.remove(callback)
    }

    fun addWordLoadingFailureCallback(callback: () -> Unit) {
        onWordLoadingFailureCallback.add(callback)
    }

    fun removeWordLoadingFailureCallback(callback: () -> Unit) {
        onWordLoadingFailureCallback.remove(callback)
    }

    private fun loadWords() {
        isLoading = true
        // Each filter set is joined with commas and lowercased, so a set holding two strengths is
        // sent as one lowercased, comma-separated string.
        tryLaunch(this, {
            Interactors.client.words(
                strength = filterStrength.joinToString(",").lowercase(),
                category = filterCategory.joinToString(",").lowercase(),
                isStarred = filterStarred,
                limit = wordsLoadingLimit,
                offset = offset
            ).execute().body()!!
        }, onWordLoadingSuccess, onWordLoadingFailure)
    }

    fun loadWordsIfNeeded(visibleItemCount: Int, firstItemVisiblePosition: Int) {
        // With 20 words loaded, a first visible position of 15 and 6 visible items give 21, which
        // is at least 20, so the next page is requested.
        val bottomVisibleItem = firstItemVisiblePosition + visibleItemCount
        // An empty list never triggers paging here, so the first page has to come from
        // firstLoading or refresh.
        if (!isLoading && !isAllWordsLoaded && words.isNotEmpty() && bottomVisibleItem >= words.size)
            loadWords()
    }

    fun firstLoading() {
        // If words are already held, a request is skipped and the success listeners are replayed
        // so a new screen can show the cached list.
        if (words.isEmpty())
            loadWords()
        else
            for (callback in onWordLoadingSuccessCallback) {
                callback()
            }
    }

    fun refresh() {
        // A page still on its way belongs to the old list and filters.
        job.cancelChildren()
        offset = 0
        isLoading = false
        isAllWordsLoaded = false
        words = emptyList()
        // Listeners see the emptied list while isRefreshed is set
        isRefreshed = true
        for (callback in onWordLoadingSuccessCallback) {
            callback()
        }
        isRefreshed = false
        // Listeners have already run synchronously on the empty list before this new first page is
        // requested.
        loadWords()
    }

    /**
     * Only words in pages already loaded are reset; pages fetched later keep the isKnown value
     * they arrive with.
     */
    fun clearKnownInformation() {
        for (word in words) {
            word.isKnown = null
        }
    }
}
