/*
 * Shows a word bank list, drawing each card from the words held by a WordsLoader. The adapter
 * registers a callback with the loader at construction so each successful load redraws the whole
 * list, and removeCallback undoes that registration. Until the loader has any words, four
 * placeholder cards are bound with null, which puts the main part into skeleton mode and hides the
 * details. Each Holder keeps the expanded and favourite state on the Word object itself, sends
 * favourite changes through Interactors.client, and plays the word's audio with its own
 * MediaPlayer.
 */
package com.fennotra.news.view.wordbank

import android.graphics.Typeface
import android.media.MediaPlayer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.ToResearchWBAException
import com.fennotra.news.mixin.capitalize
import com.fennotra.news.mixin.disableSkeleton
import com.fennotra.news.mixin.enableSkeleton
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.mixin.gone
import com.fennotra.news.mixin.visible
import com.fennotra.news.model.Exposure
import com.fennotra.news.model.Word
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.sdk27.coroutines.onClick

class WordBankAdapter(
    override val coroutineContext: CoroutineContext,
    private val wordsLoader: WordsLoader
) : RecyclerView.Adapter<WordBankAdapter.Holder>(), CoroutineScope {

    /**
     * Kept in a field because removal has to pass the same lambda object that was added; writing a
     * new lambda there would make a different object.
     */
    private val onWordLoadingSuccessCallback: () -> Unit = { notifyDataSetChanged() }

    init {
        wordsLoader.addWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
    }

    // While no words are loaded, a few skeleton cards are shown
    override fun getItemCount(): Int =
        if (wordsLoader.words.size == 0) 4 else wordsLoader.words.size

    fun removeCallback() {
        wordsLoader.removeWordLoadingSuccessCallback(onWordLoadingSuccessCallback)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.wordbank_card, viewGroup, false)
        return Holder(view, coroutineContext)
    }

    /**
     * With no words, each of positions 0 to 3 binds null and the list is never indexed; otherwise
     * the position maps straight into the loader's list.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (wordsLoader.words.size == 0)
            holder.bind(null)
        else
            holder.bind(wordsLoader.words[position])
    }

    class Holder(
        itemView: View,
        override val coroutineContext: CoroutineContext
    ) : RecyclerView.ViewHolder(itemView), CoroutineScope {

        private val mainPart = itemView.findViewById<ViewGroup>(R.id.main_part)
        private val secondPart = itemView.findViewById<View>(R.id.second_part)
        private val star = itemView.findViewById<CheckBox>(R.id.star)
        private val angle = itemView.findViewById<ImageView>(R.id.angle)
        private val audio = itemView.findViewById<View>(R.id.button_audio)
        private val word = itemView.findViewById<TextView>(R.id.word)
        private val definition = itemView.findViewById<TextView>(R.id.definition)
        private val straight = itemView.findViewById<TextView>(R.id.straight)
        private val views = itemView.findViewById<TextView>(R.id.views)
        private val category = itemView.findViewById<TextView>(R.id.category)

        private val exampleContainer = itemView.findViewById<View>(R.id.example_container)
        private val exampleImage = itemView.findViewById<ImageView>(R.id.image_example)
        private val example = itemView.findViewById<TextView>(R.id.example)

        /**
         * Created lazily, so only holders whose audio button is tapped get a player; playback
         * begins in the prepared listener once prepareAsync finishes.
         */
        private val mediaPlayer by lazy {
            MediaPlayer().apply { setOnPreparedListener { start() } }
        }

        fun bind(word: Word?) {
            setupMainPart(word)
            setupSecondPart(word)
        }

        private fun setupMainPart(word: Word?) {
            if (word == null) {
                mainPart.enableSkeleton()
                return
            }
            mainPart.disableSkeleton()
            this.word.text = word.word
            definition.text = word.definition
            star.isChecked = word.favorite
            // Listeners are set again on every bind, so a recycled holder acts on the word it now
            // shows rather than the one it showed before.
            mainPart.onClick { onMainPartClicked(word) }
            star.onClick { onStarClicked(word) }
            audio.onClick { onAudioClicked(word) }
        }

        private fun setupSecondPart(word: Word?) {
            if (word == null) {
                secondPart.gone()
                angle.gone()
                return
            }
            angle.visible()
            secondPart.visibility = if (word.isExpanded) View.VISIBLE else View.GONE
            angle.setImageResource(if (word.isExpanded) R.drawable.angle_up else R.drawable.angle_down)
            // Collapsed cards skip filling the detail views; they are filled when a click expands
            // the card and this method runs again.
            if (!word.isExpanded) return
            straight.text = word.strength.capitalize()
            views.text = word.views.toString()
            category.text = word.category.capitalize()
            example.text = word.example
            // Only the first exposure with a non-blank highlight word is used; if there is none,
            // the example container is hidden.
            val exposure = word.exposures.firstOrNull { it.wordToHighlight.isNotBlank() }
            if (exposure == null) {
                exampleContainer.gone()
            } else {
                exampleContainer.visible()
                ImageInteractor.setImage(exposure.imageUrl, exampleImage, centerCrop = true)
                example.text = buildExampleString(exposure)
            }
        }

        private fun onMainPartClicked(word: Word) {
            // Changing the flag on the Word means a recycled row rebinds in the same state, and
            // only the second part needs redrawing here.
            word.isExpanded = !word.isExpanded
            setupSecondPart(word)
        }

        private fun onStarClicked(word: Word) {
            word.favorite = !word.favorite
            // The checkbox is updated locally before the request is launched in this holder's
            // coroutine scope.
            star.isChecked = word.favorite
            executeRequest(Interactors.client.favourite(word.stringKey, word.favorite))
        }

        private fun onAudioClicked(word: Word) {
            try {
                // reset returns the player to its idle state, which setDataSource needs even when
                // an earlier clip is still playing or preparing. Errors such as a bad URL are
                // reported to Crashlytics and otherwise dropped.
                mediaPlayer.reset()
                mediaPlayer.setDataSource(word.audioUrl)
                mediaPlayer.prepareAsync()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(ToResearchWBAException(e))
            }
        }

        private fun buildExampleString(exposure: Exposure): SpannableString {
            val spannableString =
                SpannableString(exposure.firstHalf + exposure.wordToHighlight + exposure.secondHalf)
            spannableString.setSpan(
                StyleSpan(Typeface.BOLD),
                exposure.firstHalf.length,
                exposure.firstHalf.length + exposure.wordToHighlight.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannableString
        }
    }
}
