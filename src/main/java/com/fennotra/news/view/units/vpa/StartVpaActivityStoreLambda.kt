package com.fennotra.news.view.units.vpa

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

/**
 * Supplies the ViewModelStore of the activity hosting [fragment].
 */
class StartVpaActivityStoreLambda(private val fragment: Fragment) : Function0<ViewModelStore> {
    /**
     * Throws if the fragment is detached; fragments using this share the activity's ViewModels.
     */
    override fun invoke(): ViewModelStore {
        return fragment.requireActivity().viewModelStore
    }
}
