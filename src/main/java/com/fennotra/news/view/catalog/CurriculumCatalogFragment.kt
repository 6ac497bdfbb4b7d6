/*
 * Fetches the course list each time the view is created and shows the names in a plain ListView.
 * The view model is scoped to the activity, so the activity's observers see the load that a tap
 * starts.
 */
package com.fennotra.news.view.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.Curriculum
import com.fennotra.news.view.base.VoxyFragment

/**
 * The public courses tab: a tap loads that course, which the activity then shows.
 */
class CurriculumCatalogFragment : VoxyFragment() {

    companion object {
        fun newInstance() = CurriculumCatalogFragment()
    }

    private val viewModel: CurriculumViewModel by activityViewModels()
    /**
     * Updated together with the adapter, so a tapped row position picks the same course. Empty
     * until the fetch succeeds.
     */
    private var courses: List<Curriculum> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_catalog_goals, container, false)
        val list = rootView.findViewById<ListView>(R.id.list)
        list.emptyView = rootView.findViewById(R.id.empty)
        list.setOnItemClickListener { _, _, position, _ -> viewModel.loadCurriculum(courses[position].id) }

        tryLaunch({ Interactors.client.courses() }, {
            courses = it
            list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, it.map { course -> course.name })
        }, {
            context?.let { Toast.makeText(it, R.string.failedToConnect, Toast.LENGTH_SHORT).show() }
        })
        return rootView
    }
}
