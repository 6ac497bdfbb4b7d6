/*
 * Covers small view-layer pieces: how a dialog fragment derives its display name from its class,
 * which ViewModel store and factory the VPA supplier lambdas return, and how generated view
 * bindings inflate and bind. The nested Outer.InfoFragment gives a class name that has an outer
 * class in it.
 */
package com.fennotra.news.view.base

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.fennotra.news.databinding.WordbankActivityBinding
import com.fennotra.news.databinding.WordbankActivityVocabularyReviewBinding
import com.fennotra.news.databinding.WordbankVocabularyReviewFragmentBinding
import com.fennotra.news.view.catalog.ActivateUnitDialogFragment
import com.fennotra.news.view.units.vpa.StartVpaActivityFactoryLambda
import com.fennotra.news.view.units.vpa.StartVpaActivityStoreLambda
import com.fennotra.news.view.units.vpa.VpaSummaryActivityFactoryLambda
import com.fennotra.news.view.units.vpa.VpaSummaryActivityStoreLambda
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmallPartsTest {
    class Outer {
        class InfoFragment : VoxyDialogFragment()
    }

    @Test
    fun fragmentNameDropsPackageOuterClassAndFragment() {
        // The name drops the package and the Fragment suffix, so ActivateUnitDialogFragment gives
        // ActivateUnitDialog and the nested InfoFragment gives Info, with no Outer prefix.
        assertEquals("ActivateUnitDialog", ActivateUnitDialogFragment().getFragmentName())
        assertEquals("Info", Outer.InfoFragment().getFragmentName())
    }

    @Test
    fun vpaSuppliersGiveTheHostActivitysStoreAndFactory() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment()
        // commitNow attaches the fragment immediately, so the lambdas can reach its host activity.
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        // All four lambdas return the host activity's own store or default factory, not anything
        // belonging to the fragment.
        assertSame(activity.viewModelStore, StartVpaActivityStoreLambda(fragment).invoke())
        assertSame(activity.viewModelStore, VpaSummaryActivityStoreLambda(fragment).invoke())
        assertSame(activity.defaultViewModelProviderFactory, StartVpaActivityFactoryLambda(fragment).invoke())
        assertSame(activity.defaultViewModelProviderFactory, VpaSummaryActivityFactoryLambda(fragment).invoke())
    }

    @Test
    fun bindingsBindTheirLayoutsAndNameAMissingView() {
        val inflater = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().layoutInflater
        val wordBank = WordbankActivityBinding.inflate(inflater)
        // The drawer view is the root of the word bank layout.
        assertSame(wordBank.root, wordBank.vDrawer)
        assertTrue(WordbankActivityVocabularyReviewBinding.inflate(inflater).wordsKnow.isAttachedToWindow.not())
        assertEquals("word", inflater.context.resources.getResourceEntryName(WordbankVocabularyReviewFragmentBinding.inflate(inflater).word.id))
        // Binding a view from another layout fails with a NullPointerException whose message names
        // the missing id/adjectives.
        val error = runCatching { WordbankActivityBinding.bind(wordBank.vocabularyReview) }.exceptionOrNull()
        assertTrue(error is NullPointerException && error.message!!.contains("id/adjectives"))
    }
}
