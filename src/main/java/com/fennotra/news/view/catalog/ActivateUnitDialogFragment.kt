/*
 * A dialog that shows only the activating message and has no buttons, built on the fragment's
 * context.
 */
package com.fennotra.news.view.catalog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.fennotra.news.R
import com.fennotra.news.view.base.VoxyDialogFragment

class ActivateUnitDialogFragment : VoxyDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setMessage(R.string.activating).create()
}
