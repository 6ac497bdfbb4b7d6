/*
 * Hosts the catalog screen as a tabbed pager of real media, units and public courses, cut down to
 * the real-media tab alone while offline. The starting tab comes from the TAB_TO_OPEN extra when
 * it is present, otherwise from the launching deep link. CurriculumViewModel's viewToShow decides
 * whether to push the curriculum fragment, show an activation dialog, open an explore lesson, or
 * hand a unit to UnitViewModel. UnitViewModel's loadedUnit result then opens either an achievement
 * test or a lesson sequence through lessonLauncher, and the lesson result flows back into
 * CurriculumViewModel. Bus events rebuild the tabs on connectivity changes and lock swiping while
 * a filter is visible.
 */
package com.fennotra.news.view.catalog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.fennotra.news.R
import com.fennotra.news.databinding.CatalogActivityBinding
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.VMResult
import com.fennotra.news.mixin.postDelayed
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.FilterStateChanged
import com.fennotra.news.model.InternetStateChanged
import com.fennotra.news.model.UnitProgress
import com.fennotra.news.view.base.VoxyDrawerActivity
import com.fennotra.news.view.base.VoxyFragment
import com.fennotra.news.view.custom.LoadingView
import com.fennotra.news.view.custom.NonSwipeableViewPager
import com.fennotra.news.view.realMedia.RealMediaFragment
import com.fennotra.news.view.units.AchievementTestActivity
import com.fennotra.news.view.units.ActivitySequenceActivity
import com.fennotra.news.view.units.lessons.UnitViewModel

class UnitCatalogActivity : VoxyDrawerActivity() {

    companion object {

        const val TAB_TO_OPEN_TITLE = "TAB_TO_OPEN"
        const val TAB_TO_OPEN_REAL_MEDIA = "real-media"
        const val TAB_TO_OPEN_COURSES = "courses"
        const val TAB_TO_OPEN_UNITS = "units"

        /**
         * The extra is always written, even for the default empty tabToOpen, so any Intent built
         * here takes the moveByExtra path and opens tab 0 unless a known tab name is given.
         */
        fun newInstance(context: Context, tabToOpen: String = ""): Intent {
            val intent = Intent(context, UnitCatalogActivity::class.java)
            intent.putExtra(TAB_TO_OPEN_TITLE, tabToOpen)
            return intent
        }
    }

    private lateinit var vViewPager: NonSwipeableViewPager
    private val viewModel: CurriculumViewModel by viewModels()
    private val unitsModel: UnitViewModel by viewModels()
    private var dialog: ActivateUnitDialogFragment? = null
    /**
     * Registered in onCreate, because showUnit launches it later and needs it to be registered
     * already.
     */
    private lateinit var lessonLauncher: ActivityResultLauncher<Pair<UnitProgress, String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = CatalogActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        vViewPager = binding.vViewPager

        supportActionBar?.title = getString(R.string.catalog)
        tryLaunch({ }, { }, { })
        viewModel.viewToShow.observe(this) {
            when (it) {
                is CurriculumViewModel.ViewToShow.Curriculum -> supportFragmentManager.beginTransaction()
                    .setCustomAnimations(
                        R.anim.slide_in_up,
                        R.anim.slide_out_up,
                        R.anim.slide_in_up,
                        R.anim.slide_out_up
                    )
                    .replace(com.linguatec.android.R.id.vContainer, CurriculumFragment.newInstance())
                    .addToBackStack("CurriculumFragment")
                    .commit()

                is CurriculumViewModel.ViewToShow.ReplacementFragment -> {
                    // Not cancelable by the user; it is dismissed by the loading observer or when
                    // a unit load finishes in onUnitLoaded.
                    dialog = ActivateUnitDialogFragment().apply { isCancelable = false }
                    dialog?.show(supportFragmentManager, "TAG_DIALOG")
                }

                is CurriculumViewModel.ViewToShow.Lesson -> {
                    val intent = Intent(this@UnitCatalogActivity, ActivitySequenceActivity::class.java)
                    intent.putExtra("goal", "Explore")
                    intent.putExtra("lesson", it.lesson.id)
                    intent.putExtra("explore", true)
                    startActivity(intent)
                }

                is CurriculumViewModel.ViewToShow.Unit -> unitsModel.unitToLoad.postValue(it.unit)
            }
        }

        viewModel.loading.observe(this) { loading ->
            if (loading == true) binding.vLoading.showLoadingScreen() else binding.vLoading.hideLoadingScreen {}
            // Runs on every loading change, true or false, so any open activation dialog closes as
            // soon as loading state moves.
            dialog?.dismiss()
        }

        unitsModel.loadedUnit.observe(this) { onUnitLoaded(it) }

        // Connectivity changes alter getCount between 1 and 3, so the adapter is notified and the
        // tab strip is bound again to match the new page count.
        bus.subscribe(InternetStateChanged::class) {
            vViewPager.adapter?.notifyDataSetChanged()
            binding.vSlidingTabs.setupWithViewPager(vViewPager)
        }
        bus.subscribe(FilterStateChanged::class) {
            // Swiping is disabled while the filter is visible and enabled again when it hides.
            vViewPager.setSwipeable(!it.visible)
        }

        // The sequence activity's result is passed straight to setLessonsFinished.
        lessonLauncher = registerForActivityResult(ActivitySequenceActivityContract()) {
            viewModel.setLessonsFinished(it)
        }

        vViewPager.adapter = CatalogPagerAdapter(supportFragmentManager)
        // With three pages and a limit of 3, every page stays alive instead of being recreated on
        // each swipe.
        vViewPager.offscreenPageLimit = 3
        binding.vSlidingTabs.setupWithViewPager(vViewPager)

        if (intent.hasExtra(TAB_TO_OPEN_TITLE)) {
            moveByExtra()
        } else {
            moveByLink()
        }
    }

    private fun moveByExtra() {
        when (intent.getStringExtra(TAB_TO_OPEN_TITLE)) {
            TAB_TO_OPEN_UNITS -> vViewPager.setCurrentItem(1, true)
            // The courses tab is the last page: index 2 online, but index 0 (real media) offline,
            // where getCount is 1.
            TAB_TO_OPEN_COURSES -> vViewPager.setCurrentItem(vViewPager.adapter!!.count - 1, true)
            else -> vViewPager.setCurrentItem(0)
        }

    }

    /**
     * Loading shows the overlay; any other result dismisses the dialog, shows a toast after hiding
     * the overlay on Error, opens the unit on Success, and then resets unitToLoad to null.
     */
    private fun onUnitLoaded(model: VMResult<Pair<String, UnitProgress?>>) {
        if (model is VMResult.Loading) {
            findViewById<LoadingView>(R.id.vLoading).showLoadingScreen()
        } else {

            dialog?.dismiss()
            if (model is VMResult.Error) findViewById<LoadingView>(R.id.vLoading).hideLoadingScreen {
                Toast.makeText(this, R.string.unit_isnt_available_offline, Toast.LENGTH_SHORT).show()
            }
            if (model is VMResult.Success) showUnit(model.data.first, model.data.second)
            unitsModel.unitToLoad.postValue(null)
        }
    }

    private fun showUnit(lessonId: String, unit: UnitProgress?) {
        // A null unit launches nothing and leaves the loading overlay as it is.
        if (unit == null) return
        // Achievement units open AchievementTestActivity with title, track id and lesson id; every
        // other status goes through lessonLauncher as the pair (unit, lessonId).
        if (unit.status == UnitProgress.UnitStatus.ACHIEVEMENT) {
            val intent = AchievementTestActivity.newInstance(this, unit.unitTitle)
            intent.putExtra("goal", unit.unitTitle)
            intent.putExtra("id", unit.trackId)
            intent.putExtra("lesson", lessonId)
            startActivity(intent)
        } else lessonLauncher.launch(unit to lessonId)
        unitsModel.unitToLoad.postValue(null)
        findViewById<LoadingView>(R.id.vLoading).hideLoadingScreen {}
    }

    private fun moveByLink() {
        val data = intent.data
        // The second path segment must be "catalog". For example, a path like /x/catalog/units/abc
        // has segments [x, catalog, units, abc], so it opens tab 1 and, 100 ms later, posts
        // SwipeUnit("abc").
        processDeepLink(data) {
            viewModel.onDeepLinkExist(data)
            if (data?.pathSegments != null && data.pathSegments.size >= 3 && data.pathSegments[1] == "catalog") {
                when (data.pathSegments[2]) {
                    TAB_TO_OPEN_REAL_MEDIA -> processRealMediaParams(data)
                    TAB_TO_OPEN_UNITS -> {
                        vViewPager.setCurrentItem(1, true)
                        if (data.pathSegments.size > 3) {
                            // The swipe event is posted after a 100 ms delay rather than in the
                            // same pass as the tab change.
                            postDelayed(100) {
                                BusProvider.post(CatalogEvent.SwipeUnit(data.pathSegments[3]))
                            }
                        }
                    }

                    TAB_TO_OPEN_COURSES -> vViewPager.setCurrentItem(
                        vViewPager.adapter!!.count - 1,
                        true
                    )
                }
            }

            // Checked independently of the catalog branch above: a first segment of "activities"
            // with at least three segments opens tab 0, and a fourth segment is posted after 500
            // ms.
            if (data?.pathSegments != null && data.pathSegments.size >= 3 && data.pathSegments[0] == "activities") {
                vViewPager.setCurrentItem(0)
                // The item id is the fourth path segment
                if (data.pathSegments.size > 3) {
                    vViewPager.postDelayed({
                        BusProvider.post(
                            CatalogEvent.ExploreItemClicked(
                                data.pathSegments[3]
                            )
                        )
                    }, 500)
                }
            }
        }
    }

    private fun processRealMediaParams(data: Uri) {
        vViewPager.setCurrentItem(0)

        // Without a media_type query parameter, only the switch to tab 0 happens.
        data.getQueryParameter("media_type")?.let {
            postDelayed(100) {
                BusProvider.post(CatalogEvent.SwipeRealMedia(it))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // UnitViewModel is told about resume and pause so it follows this activity's foreground
        // state.
        unitsModel.onResumed()
    }

    override fun onPause() {
        super.onPause()
        unitsModel.onPaused()
    }

    private inner class CatalogPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Fragments are created once, when the adapter is built. Positions 0, 1 and 2 are the tab
         * indices that moveByExtra and moveByLink use.
         */
        private val items: List<Pair<Int, VoxyFragment>> = listOf(
            R.string.real_media to RealMediaFragment.newInstance(),
            R.string.units to UnitCatalogFragment.newInstance(),
            R.string.publicCoursesDisplayName to CurriculumCatalogFragment.newInstance()
        )

        override fun getItem(position: Int): Fragment = items[position].second

        /**
         * Offline it reports a single page, so only the real-media tab is reachable. The
         * InternetStateChanged handler refreshes this count.
         */
        override fun getCount(): Int = if (!NetworkHelper.isOnline()) 1 else 3

        override fun getPageTitle(position: Int): String = getString(items[position].first)
    }

}
