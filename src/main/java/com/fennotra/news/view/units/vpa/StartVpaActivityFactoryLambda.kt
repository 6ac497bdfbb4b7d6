package com.fennotra.news.view.units.vpa

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the default ViewModel factory of the activity hosting [fragment].
 */
class StartVpaActivityFactoryLambda(private val fragment: Fragment) : Function0<ViewModelProvider.Factory> {
    /**
     * Calls requireActivity, so it throws while the fragment is detached from its activity.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
