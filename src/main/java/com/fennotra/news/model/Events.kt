/*
 * Event types for the bus: loaded track summaries, catalog swipes and clicks, the filter panel
 * opening or closing, and connectivity changes.
 */
package com.fennotra.news.model

sealed class TrackEvent {
    class ActiveTracksSummaryLoadedEvent(val summaries: List<TrackSummary>) : TrackEvent()
}

sealed class CatalogEvent {
    data class SwipeUnit(val id: String) : CatalogEvent()
    data class SwipeRealMedia(val mediaType: String) : CatalogEvent()
    data class ExploreItemClicked(val id: String) : CatalogEvent()
}

data class FilterStateChanged(val visible: Boolean)

data class InternetStateChanged(val online: Boolean)
