/*
 * A DialogFragment base class that derives a short name from its runtime class and logs each
 * dialog start under the "navigation" tag.
 */
package com.fennotra.news.view.base

import android.util.Log

import androidx.fragment.app.DialogFragment

open class VoxyDialogFragment : DialogFragment() {

    /**
     * Keeps the text after whichever of the last '.' or '$' comes later, then removes every
     * "Fragment"; for example, com.x.Outer$SettingsFragment gives "Settings".
     */
    open fun getFragmentName(): String {
        var name = javaClass.name
        var dotIndex = name.lastIndexOf(".")
        val dollarIndex = name.lastIndexOf("$")
        dotIndex = if (dollarIndex > dotIndex) {
            dollarIndex
        } else {
            dotIndex
        }
        name = name.substring(++dotIndex)
        return name.replace("Fragment", "")
    }

    override fun onStart() {
        super.onStart()
        Log.d("navigation", this.javaClass.simpleName + " DialogFragment onStart")
    }
}
