/*
 * Setting unitToLoad starts a load through an observer that lives as long as the model, and the
 * screen calls onResumed and onPaused to gate delivery. Each load first posts Loading, then uses
 * the data helper on the view-model scope to fetch the achievement test or the track. It then
 * posts the lesson id paired with the unit, or the error.
 */
package com.fennotra.news.view.units.lessons

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennotra.news.AppController
import com.fennotra.news.mixin.VMResult
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.UnitProgress

/**
 * Makes a requested unit's track (or achievement test) available offline, then hands back the
 * lesson to open. Results are held back while the screen is not resumed.
 */
class UnitViewModel : ViewModel() {

    val unitToLoad = MutableLiveData<UnitProgress?>()

    private val result = MutableLiveData<VMResult<Pair<String, UnitProgress?>>>()
    val loadedUnit: LiveData<VMResult<Pair<String, UnitProgress?>>> = result

    private var resumed = false
    /**
     * Keeps only the latest held-back value, so a Loading and then a Success while paused deliver
     * just the Success on resume.
     */
    private var pending: VMResult<Pair<String, UnitProgress?>>? = null

    /**
     * Setting unitToLoad to null starts nothing.
     */
    private val unitObserver = Observer<UnitProgress?> { unit -> if (unit != null) load(unit) }

    init {
        unitToLoad.observeForever(unitObserver)
    }

    private fun load(unit: UnitProgress) {
        deliver(VMResult.Loading)
        val dataHelper = AppController.get().dataHelper
        val resourceId = unit.currentLesson.resource?.id
        viewModelScope.tryLaunch({
            if (unit.status == UnitProgress.UnitStatus.ACHIEVEMENT) {
                // listOfNotNull gives an empty list when the current lesson has no resource.
                dataHelper.getAchievementTest(unit.trackId, listOfNotNull(resourceId))
                unit.currentLesson.id
            } else {
                val track = dataHelper.getTrack(unit.trackId, resourceId.orEmpty(), unit.currentLesson.isBonusLesson)
                // Falls back to the unit's own current lesson when the loaded track reports none.
                track.currentLesson?.id ?: unit.currentLesson.id
            }
        }, { deliver(VMResult.Success(it to unit)) }, { deliver(VMResult.Error(it)) })
    }

    private fun deliver(value: VMResult<Pair<String, UnitProgress?>>) {
        if (resumed) result.value = value else pending = value
    }

    fun onResumed() {
        resumed = true
        pending?.let {
            pending = null
            result.value = it
        }
    }

    fun onPaused() {
        resumed = false
    }

    override fun onCleared() {
        unitToLoad.removeObserver(unitObserver)
    }
}
