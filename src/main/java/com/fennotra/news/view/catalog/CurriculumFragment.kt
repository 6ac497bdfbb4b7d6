/*
 * Shows one curriculum on a screen with a collapsing app bar and a list of its units, driven by a
 * view model shared with the host activity. Three observers set up in onCreateView handle a loaded
 * curriculum, which fills the binding, background, title and list adapter; network errors, which
 * become toasts; and single-unit updates, which go to the adapter. The title field is shared
 * between the load observer and the app bar offset listener. The toolbar setup runs once at
 * creation and again after the background image is set.
 */
package com.fennotra.news.view.catalog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.fennotra.news.R
import com.fennotra.news.databinding.CurriculumFragmentBinding
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.VMResult
import com.fennotra.news.mixin.gone
import com.fennotra.news.mixin.postDelayed
import com.fennotra.news.mixin.visible
import com.fennotra.news.view.base.VoxyFragment
import org.jetbrains.anko.sdk27.coroutines.onClick

class CurriculumFragment : VoxyFragment() {
    /**
     * Scoped to the activity, so the same view model instance is shared with the activity and its
     * other fragments.
     */
    private val viewModel: CurriculumViewModel by activityViewModels()
    private lateinit var binding: CurriculumFragmentBinding
    /**
     * Stays null until the first successful load, so unit updates that arrive earlier are dropped
     * by the safe call.
     */
    private var adapter: CurriculumUnitsAdapter? = null
    /**
     * Empty until a curriculum loads; the offset listener reads it each time the bar fully
     * collapses.
     */
    private var title = ""
    private var offsetListener: AppBarLayout.OnOffsetChangedListener? = null

    companion object {
        fun newInstance() = CurriculumFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = CurriculumFragmentBinding.inflate(layoutInflater)
        // Runs before any data arrives, so the collapsing title starts out empty.
        initCollapsingToolbar()
        viewModel.loadedCurriculum.observe(viewLifecycleOwner, {
            if (it is VMResult.Success) {
                val curriculum = it.data.curriculum
                val units = it.data.units
                title = curriculum.name
                binding.curriculum = curriculum
                // The trailing lambda re-runs the toolbar setup, which now applies the loaded
                // title and expands the bar again.
                ImageInteractor.setImage(curriculum.backgroundImage, binding.vBackground, true) {
                    initCollapsingToolbar()
                }
                binding.vRecycler.layoutManager = LinearLayoutManager(requireContext())
                // Each successful emission builds a fresh adapter and replaces the previous one.
                adapter = CurriculumUnitsAdapter(
                    units,
                    CurriculumUnitObject.Ability(it.data),
                    viewModel
                )
                binding.vRecycler.adapter = adapter
            }
        })
        viewModel.error.observe(viewLifecycleOwner, {
            if (it is CurriculumViewModel.Error.Network) {
                val text = it.error
                // A null or blank message falls back to the generic error string.
                val safeText = if (text.isNullOrBlank()) {
                    getString(R.string.error_something_wrong)
                } else {
                    text
                }
                Toast.makeText(requireActivity(), safeText, Toast.LENGTH_SHORT).show()
            }
        })
        viewModel.updatedUnit.observe(viewLifecycleOwner, {
            adapter?.notifyUnitUpdated(it)
        })
        return binding.root
    }

    private fun initCollapsingToolbar() {
        binding.vCollapsing.title = title
        binding.vBackButton.onClick { requireActivity().onBackPressed() }
        binding.vToolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }
        binding.vCollapsing.setCollapsedTitleTextColor(Color.WHITE)
        binding.vAppBar.setExpanded(true)
        // Hides the toolbar after a short delay; the offset listener shows it again only when the
        // bar is fully collapsed.
        postDelayed(50) {
            binding.vToolbar.gone()
        }
        // Shows the title and toolbar only while the app bar is fully collapsed; a second call
        // replaces the listener of the first.
        offsetListener?.let { binding.vAppBar.removeOnOffsetChangedListener(it) }
        offsetListener = object : AppBarLayout.OnOffsetChangedListener {
            var isShow = false
            // -1 means the range has not been read yet; it is captured once, on the first offset
            // callback.
            var scrollRange = -1
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.totalScrollRange
                }

                // The offset is 0 when the bar is expanded and -totalScrollRange when it is fully
                // collapsed. For example, a range of 300 with an offset of -300 sums to 0.
                if (scrollRange + verticalOffset == 0) {
                    binding.vCollapsing.title = title
                    binding.vToolbar.setNavigationIcon(R.drawable.abc_vector_test)
                    binding.vToolbar.visible()
                    isShow = true
                } else if (isShow) {
                    binding.vCollapsing.title = ""
                    binding.vToolbar.setNavigationIcon(null)
                    isShow = false
                }

            }
        }
        binding.vAppBar.addOnOffsetChangedListener(offsetListener)
    }
}
