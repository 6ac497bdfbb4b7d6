/*
 * Shows one vocabulary card hosted by VocabularyReviewActivity: at first just the word and an
 * audio button, then on a tap its definition, strength, views, category and a bolded example
 * sentence. onCreateView reads the Word and position from the arguments and finds the views,
 * onViewCreated binds the front, and the touch listener decides between revealing details and
 * asking the activity to swipe. The Know and Don't know buttons, wired only once details are
 * shown, update Word.isKnown and the activity's shared wordsKnown and wordsNotKnown counters, then
 * report the answer with elapsed times to the server. A single MediaPlayer is created lazily and
 * released in onDestroy.
 */
package com.fennotra.news.view.wordbank

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.ToResearchVRFException
import com.fennotra.news.mixin.Utility
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.mixin.gone
import com.fennotra.news.mixin.visible
import com.fennotra.news.model.Exposure
import com.fennotra.news.model.TimeOnTaskObject
import com.fennotra.news.model.Word
import com.fennotra.news.model.WordKnownObject
import com.fennotra.news.view.base.VoxyFragment
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.jetbrains.anko.sdk27.coroutines.onClick

class VocabularyReviewFragment : VoxyFragment() {

    /**
     * Card position passed to newInstance; sent unchanged as offset in the known/not-known report.
     */
    var offset = 0
    lateinit var content: View
    lateinit var mainPart: View
    lateinit var secondPart : View
    lateinit var audio: View
    lateinit var tapToMoreText: View
    lateinit var word : TextView
    lateinit var definition : TextView
    lateinit var straight : TextView
    lateinit var views : TextView
    lateinit var category : TextView
    lateinit var exampleImage : ImageView
    lateinit var example : TextView
    lateinit var exampleContainer : View
    lateinit var buttonKnow : TextView
    lateinit var buttonNotKnow : TextView
    /**
     * Set in onCreateView, so total answer time counts from view creation.
     */
    private var timeStart = 0L
    /**
     * Set on every reveal of the details, so secondaryTime measures from the latest reveal; the
     * answer buttons exist only after a reveal, so it is set before any report.
     */
    private var timeShowMore = 0L
    private var originalX = 0f
    private var originalY = 0f
    private var startMoveX = 0f
    private var startMoveY = 0f

    /**
     * The player is reused for every tap and released with the card, and the prepared listener
     * starts playback once prepareAsync finishes.
     */
    private val mediaPlayerLazy = lazy {
        MediaPlayer().apply {
            setOnPreparedListener { start() }
        }
    }
    /**
     * Delegating through mediaPlayerLazy lets onDestroy ask isInitialized without constructing a
     * player.
     */
    private val mediaPlayer: MediaPlayer by mediaPlayerLazy

    lateinit var w: Word

    companion object {
        /**
         * The keys "word" and "position" must match the ones read in onCreateView; the Word goes
         * into the Bundle as a Serializable.
         */
        fun newInstance(word: Word, position: Int): VocabularyReviewFragment {
            val fragment = VocabularyReviewFragment()
            val bundle = Bundle()
            bundle.putSerializable("word", word)
            bundle.putInt("position", position)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requireArguments throws if the fragment was built without newInstance.
        w = requireArguments().getSerializable("word") as Word
        offset = requireArguments().getInt("position")

        val rootView = layoutInflater.inflate(R.layout.wordbank_vocabulary_review_fragment, container, false)
        content = rootView.findViewById(R.id.content)
        mainPart =  rootView.findViewById(R.id.main_part)
        secondPart = rootView.findViewById(R.id.second_part)
        audio = rootView.findViewById(R.id.button_audio)
        tapToMoreText = rootView.findViewById(R.id.tap_to_more)
        word = rootView.findViewById(R.id.word)
        definition = rootView.findViewById(R.id.definition)
        straight = rootView.findViewById(R.id.straight)
        views = rootView.findViewById(R.id.views)
        category = rootView.findViewById(R.id.category)
        exampleImage = rootView.findViewById(R.id.image_example)
        example = rootView.findViewById(R.id.example)
        exampleContainer = rootView.findViewById(R.id.example_container)
        buttonKnow = rootView.findViewById(R.id.button_know)
        buttonNotKnow = rootView.findViewById(R.id.button_not_know)
        timeStart = System.currentTimeMillis()
        return rootView
    }

    override fun onDestroy() {
        // Touching mediaPlayer when it was never used would create a player only to release it.
        if (mediaPlayerLazy.isInitialized()) mediaPlayer.release()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // bind runs here because setupSwipe attaches to the fragment's view, which is only
        // non-null once onCreateView has returned.
        bind(w)
        super.onViewCreated(view, savedInstanceState)
    }

    fun bind(word: Word) {
        setupMainPart(word)
        // Details stay hidden until a tap or a second finger calls setupSecondPart.
        secondPart.gone()
    }

    private fun setupMainPart(word: Word) {
        this.word.text = word.word
        audio.onClick {
            onAudioClicked(word)
        }
        tapToMoreText.visible()
        setupSwipe()
    }


    private fun setupSecondPart(word: Word) {
        timeShowMore = System.currentTimeMillis()
        mainPart.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        secondPart.visible()

        definition.text = word.definition
        straight.text = word.strength.capitalize(Locale.getDefault())
        views.text = word.views.toString()
        category.text = word.category.capitalize(Locale.getDefault())
        example.text = word.example

        // Only the first exposure with a non-blank highlighted word supplies the image and
        // example, replacing the text set just above; with none, the whole example block is
        // hidden.
        val firstExposure = word.exposures.firstOrNull { it.wordToHighlight.isNotBlank() }
        if (firstExposure != null) {
            exampleContainer.visible()
            ImageInteractor.setImage(firstExposure.imageUrl, exampleImage, disableTransition = true)
            example.setText(firstExposure.buildExampleString())
        } else {
            exampleContainer.gone()
        }

        // Transitions: unanswered (null) to known adds one to wordsKnown; not known to known moves
        // one count from wordsNotKnown to wordsKnown; known again only swipes and sends nothing.
        // The swipe happens first in every case.
        buttonKnow.onClick {
            val activity = lifecycleActivity as VocabularyReviewActivity
            activity.swipeCardRight()
            when {
                word.isKnown == true -> return@onClick
                word.isKnown == false -> activity.wordsNotKnown--
            }
            word.isKnown = true
            activity.wordsKnown++
            sendKnowWordInformation(1)
        }
        // Mirror of the Know button: a word already marked not known is only swiped, a known word
        // moves one count from wordsKnown to wordsNotKnown.
        buttonNotKnow.onClick {
            val activity = lifecycleActivity as VocabularyReviewActivity
            activity.swipeCardRight()
            when {
                word.isKnown == false -> return@onClick
                word.isKnown == true -> activity.wordsKnown--
            }
            word.isKnown = false
            activity.wordsNotKnown++
            sendKnowWordInformation(0)
        }
    }

    private fun showMore() {
        tapToMoreText.gone()
        setupSecondPart(w)
    }

    /**
     * Compared with raw screen coordinates, so the threshold is in pixels.
     */
    private val CARDS_SWIPE_LENGTH = 90

    // A short tap reveals the details, a longer horizontal swipe changes the card.
    @SuppressLint("ClickableViewAccessibility")
    private fun setupSwipe() {
        // E.g. DOWN at x 100: UP at 150 gives dX 50, under 90, so details open; UP at 220 gives dX
        // 120 and swipeCardLeft; UP at 0 gives dX -100 and swipeCardRight.
        view?.setOnTouchListener { v, event ->
            val x = event.rawX
            val y = event.rawY

            // Computed for every event but read only on UP or CANCEL, when startMoveX holds the
            // DOWN position.
            val dX = x - startMoveX

            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    startMoveX = x
                    startMoveY = y
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    when {
                        abs(dX) < CARDS_SWIPE_LENGTH -> {
                            v.x = originalX
                            v.y = originalY
                            showMore()
                        }
                        dX > 0 -> (lifecycleActivity as VocabularyReviewActivity).swipeCardLeft()
                        else -> (lifecycleActivity as VocabularyReviewActivity).swipeCardRight()
                    }
                }
                // A second finger touching or lifting reveals the details straight away, without
                // the tap test.
                MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                    tapToMoreText.gone()
                    setupSecondPart(w)
                }
            }

            v.invalidate()
            // Returning true consumes ACTION_DOWN, which is what keeps the later MOVE and UP
            // events coming to this listener.
            return@setOnTouchListener true
        }
    }

    /**
     * isKnow is 1 for Know and 0 for Don't know; the map sends it under the word's stringKey.
     */
    private fun sendKnowWordInformation(isKnow: Int) {
        val time = System.currentTimeMillis()
        executeRequest(
            Interactors.client.markAsKnown(
                WordKnownObject(
                    offset = offset,
                    time = (time - timeStart) / 1000f,
                    secondaryTime = (time - timeShowMore) / 1000f,
                    timeZone = Utility.myTimezone.getOffset(Date().time) / 1000/ 60 / 60,
                    knowledge = mapOf(w.stringKey to isKnow)
                )
            ),
            onSuccess = {executeRequest(Interactors.client.timeSpentOnTask(TimeOnTaskObject(
                ((time - timeStart) / 1000).toInt())))}
        )
    }

    /**
     * reset returns the shared player to its idle state so it can take a new data source after an
     * earlier playback or error; playback starts later in the prepared listener.
     */
    private fun onAudioClicked(word: Word) {
        try {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(word.audioUrl)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            // Failures such as a bad audio URL are recorded to Crashlytics instead of ending the
            // tap with a crash.
            FirebaseCrashlytics.getInstance().recordException(ToResearchVRFException(e))
        }
    }

    private fun Exposure.buildExampleString(): SpannableString {
        val spanString =
            SpannableString("${this.firstHalf}${this.wordToHighlight}${this.secondHalf}")
        val start: Int = this.firstHalf.length
        val end: Int = start + this.wordToHighlight.length
        spanString.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spanString
    }

}
