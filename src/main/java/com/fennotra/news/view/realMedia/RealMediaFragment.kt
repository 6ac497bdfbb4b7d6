/*
 * Holds one media-type filter and reloads whenever a swipe changes it or connectivity changes.
 * Online it asks the client. Offline it reads practice lessons from the data helper, decodes each
 * lesson's JSON and keeps their resources. Both paths end in show, which replaces items and the
 * adapter together. Opening an item posts a Lesson view to the activity-scoped view model.
 */
package com.fennotra.news.view.realMedia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.NetworkHelper
import com.fennotra.news.mixin.json
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.InternetStateChanged
import com.fennotra.news.model.Lesson
import com.fennotra.news.model.VoxyResource
import com.fennotra.news.view.base.VoxyFragment
import com.fennotra.news.view.catalog.CurriculumViewModel
import io.reactivex.disposables.Disposable
import kotlinx.serialization.decodeFromString

/**
 * Real-media items from the server online, or the practice items the offline store holds. An item
 * opens in the lesson sequence's explore mode.
 */
class RealMediaFragment : VoxyFragment() {

    companion object {
        fun newInstance() = RealMediaFragment()
    }

    private val viewModel: CurriculumViewModel by activityViewModels()
    private lateinit var list: ListView
    private var items: List<VoxyResource> = emptyList()
    private var mediaType: String? = null
    /**
     * The running offline read. It is disposed before each new load and when the view goes, so an
     * old result cannot replace a newer one or reach a destroyed list.
     */
    private var offlineLoad: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_catalog_goals, container, false)
        list = rootView.findViewById(R.id.list)
        list.emptyView = rootView.findViewById(R.id.empty)
        list.setOnItemClickListener { _, _, position, _ -> open(items[position]) }

        getBus().subscribe<CatalogEvent.SwipeRealMedia> { load(it.mediaType) }
        // Only the id is known here, so every other field of the resource keeps its default.
        getBus().subscribe<CatalogEvent.ExploreItemClicked> { open(VoxyResource(id = it.id)) }
        // Repeats the current filter, which now takes the online or offline path to match the new
        // connectivity.
        getBus().subscribe<InternetStateChanged> { load(mediaType) }
        load(null)
        return rootView
    }

    private fun open(item: VoxyResource) {
        viewModel.viewToShow.value = CurriculumViewModel.ViewToShow.Lesson(item)
    }

    private fun load(type: String?) {
        // Set first, so the online callback can tell whether its filter is still the current one.
        mediaType = type
        offlineLoad?.dispose()
        if (NetworkHelper.isOnline()) {
            tryLaunch({ Interactors.client.realMedia(type) }, {
                // A result for an older filter is dropped.
                if (type == mediaType) show(it)
            }, {
                context?.let { Toast.makeText(it, R.string.failedToConnect, Toast.LENGTH_SHORT).show() }
            })
        } else {
            offlineLoad = AppController.get().dataHelper.getPracticeResources("").subscribe { lessons ->
                show(lessons.mapNotNull { json.decodeFromString<Lesson>(it.lesson).resource }
                    .filter { type == null || it.mediaType == type })
            }
        }
    }

    private fun show(resources: List<VoxyResource>) {
        items = resources
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, resources.map { it.title })
    }

    override fun onDestroyView() {
        offlineLoad?.dispose()
        super.onDestroyView()
    }
}
