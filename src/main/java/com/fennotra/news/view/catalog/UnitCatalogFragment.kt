/*
 * Builds the catalog list, asks the client for units and hands the result to UnitCatalogAdapter,
 * then scrolls to a unit requested through a SwipeUnit bus event. The requested id is held in
 * deepLinkUnitId until it can be matched. Any finished load, successful or not, replaces the
 * adapter's null placeholders, and an event arriving after that scrolls at once.
 */
package com.fennotra.news.view.catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.Toast

import androidx.fragment.app.activityViewModels

import com.fennotra.news.R
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.executeRequest
import com.fennotra.news.model.CatalogEvent
import com.fennotra.news.model.Unit
import com.fennotra.news.view.base.VoxyFragment

/**
 * Loads the unit catalog and scrolls to the unit a SwipeUnit event names, once the units are
 * loaded.
 */
class UnitCatalogFragment : VoxyFragment() {

    companion object {
        fun newInstance(): UnitCatalogFragment {
            return UnitCatalogFragment()
        }
    }

    private val viewModel: CurriculumViewModel by activityViewModels()
    private lateinit var adapter: UnitCatalogAdapter
    private lateinit var mListView: ListView
    private var deepLinkUnitId: String? = null




    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_catalog_goals, container, false)

        mListView = rootView.findViewById(R.id.list)
        val emptyView = rootView.findViewById<View>(R.id.empty)
        mListView.setEmptyView(emptyView)

        adapter = UnitCatalogAdapter(this.viewModel)
        mListView.adapter = adapter

        // Both branches call updateContent, so the placeholders are removed even on failure and
        // the empty view takes over when nothing loaded.
        executeRequest(
                request = Interactors.client.getUnits("True"),
                success = {
                    updateContent(it?.results)
                    scrollToDeepLinkUnit()
                },
                error = {
                    getLifecycleActivity()?.let {
                        Toast.makeText(it, R.string.failedToConnect, Toast.LENGTH_SHORT).show()
                    }
                    updateContent(null)
                }
        )

        // Scrolls now when the units are loaded, otherwise after the load.
        getBus().subscribe<CatalogEvent.SwipeUnit> {
            deepLinkUnitId = it.id
            // Placeholders are null, so a list with no nulls means the load has finished;
            // otherwise the id waits for the success callback to scroll.
            if (adapter.units.none { unit -> unit == null }) scrollToDeepLinkUnit()
        }

        return rootView
    }

    private fun scrollToDeepLinkUnit() {
        // The string id is parsed to an Int to match Unit.id, and the stored id is cleared
        // afterwards so one event scrolls only once.
        deepLinkUnitId?.let { id ->
            val index = adapter.units.indexOfFirst { it?.id == id.toInt() }
            mListView.setSelection(index)
            deepLinkUnitId = null
        }
    }

    private fun updateContent(data: List<Unit>?) {
        adapter.updateGoals(data ?: emptyList())
    }
}
