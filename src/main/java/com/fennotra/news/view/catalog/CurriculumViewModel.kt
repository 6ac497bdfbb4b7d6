package com.fennotra.news.view.catalog

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fennotra.news.mixin.Interactors
import com.fennotra.news.mixin.VMResult
import com.fennotra.news.mixin.tryLaunch
import com.fennotra.news.model.Unit
import com.fennotra.news.model.UnitProgress
import com.fennotra.news.model.VoxyResource

class CurriculumViewModel : ViewModel() {

    sealed class ViewToShow {
        object Curriculum : ViewToShow()
        object ReplacementFragment : ViewToShow()
        class Lesson(val lesson: VoxyResource) : ViewToShow()
        class Unit(val unit: UnitProgress) : ViewToShow()
    }

    sealed class Error {
        class Network(val error: String?) : Error()
    }

    val viewToShow = MutableLiveData<ViewToShow>()
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<Error?>()
    val loadedCurriculum = MutableLiveData<VMResult<CurriculumView>>()
    val updatedUnit = MutableLiveData<Unit>()

    /**
     * A finished sequence changes the user's progress, so the cached active units are refreshed.
     */
    fun setLessonsFinished(result: Boolean) {
        if (result) viewModelScope.tryLaunch({ Interactors.client.activeUnits() }, {
            Interactors.cacheManager.activeUnits = it
        })
    }

    /**
     * Only a link naming a course (/x/catalog/courses/<id>) has something to load.
     */
    fun onDeepLinkExist(uri: Uri?) {
        val segments = uri?.pathSegments ?: return
        if (segments.size > 3 && segments[1] == "catalog" && segments[2] == "courses") {
            segments[3].toIntOrNull()?.let { loadCurriculum(it) }
        }
    }

    fun loadCurriculum(id: Int) {
        // Cleared so a course screen opened later does not show an older error.
        error.value = null
        loading.value = true
        viewModelScope.tryLaunch({ Interactors.client.course(id) }, {
            loadedCurriculum.value = VMResult.Success(it)
            viewToShow.value = ViewToShow.Curriculum
            loading.value = false
        }, {
            error.value = Error.Network(it.message)
            loading.value = false
        })
    }

    fun onStartUnitClicked(unit: Unit) {
        // Loading first: the activity's loading observer closes any open dialog, so the
        // activation dialog has to come after it.
        loading.value = true
        viewToShow.value = ViewToShow.ReplacementFragment
        viewModelScope.tryLaunch({ Interactors.client.startUnit(unit.id) }, { progress ->
            updatedUnit.value = unit.copy(isActive = true)
            Interactors.cacheManager.activeUnits =
                Interactors.cacheManager.activeUnits.filter { it.unitId != progress.unitId } + progress
            viewToShow.value = ViewToShow.Unit(progress)
            loading.value = false
        }, {
            error.value = Error.Network(it.message)
            loading.value = false
        })
    }
}
