/*
 * Feeds a ListView with catalog rows, one per unit, drawing each null entry as a skeleton
 * placeholder and each real unit with its name, description, thumbnail and an activate button. The
 * adapter starts with five null entries, so the list shows five placeholder rows until updateGoals
 * swaps in the loaded units and redraws through notifyDataSetChanged. getView is the only place
 * rows are bound, and a tap on a row's button goes to the shared CurriculumViewModel.
 */
package com.fennotra.news.view.catalog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.fennotra.news.R
import com.fennotra.news.mixin.ImageInteractor
import com.fennotra.news.mixin.disableSkeleton
import com.fennotra.news.mixin.enableSkeleton
import com.fennotra.news.model.Unit

import org.jetbrains.anko.sdk27.coroutines.onClick

class UnitCatalogAdapter(
        val viewModel: CurriculumViewModel
): BaseAdapter() {
    // Null entries are shown as skeleton rows until the real units arrive
    var units: List<Unit?> = Array<Unit?>(5) { null }.toList()

    override fun getCount(): Int = units.size

    override fun getItem(position: Int): Unit? = units[position]

    override fun getItemId(position: Int): Long = 0L

    /**
     * Reuses the row view passed in when there is one and inflates a new row otherwise; the holder
     * is filled by findViewById on every call rather than cached on the view.
     */
    override fun getView(position: Int, view: View?, parentView: ViewGroup): View {
        val viewHolder = ParentViewHolder()
        val convertView = view ?: (parentView.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.adapter_unit_catalog_parent_item, parentView, false)

        viewHolder.icon = convertView.findViewById(R.id.img_skill_units_catalog_icon)
        viewHolder.iconContainer = convertView.findViewById(R.id.img_skill_units_catalog_icon_container)
        viewHolder.category = convertView.findViewById(R.id.txt_skill_units_catalog_category)
        viewHolder.description = convertView.findViewById(R.id.txt_skill_units_catalog_description)
        viewHolder.activate = convertView.findViewById(R.id.btn_skill_units_catalog_activate)
        viewHolder.contentContainer = convertView.findViewById(R.id.adaptar_unit_catalog_linear_layout_child)

        val item = getItem(position)

        // A null entry leaves the row as a placeholder: the icon container is skeletonized with
        // only its image included, and the whole content area is skeletonized.
        if (item == null) {
           viewHolder.iconContainer!!.enableSkeleton(includeViewIds = listOf(R.id.img_skill_units_catalog_icon))
            viewHolder.contentContainer!!.enableSkeleton()
        }
        else {
            // Skeletons are cleared explicitly because a recycled row may still be showing the
            // placeholder from an earlier null entry.
            viewHolder.iconContainer!!.disableSkeleton()
            viewHolder.contentContainer!!.disableSkeleton()

            viewHolder.activate!!.isEnabled = true
            val context = viewHolder.activate!!.context
            viewHolder.activate!!.setTextColor(ContextCompat.getColor(context, R.color.primary))
            viewHolder.activate!!.setText(if (item.isActive) R.string.activated else R.string.activateGoal)

            // Setting the listener on each bind replaces the one from the row's previous unit, so
            // a tap always goes to the unit now shown.
            viewHolder.activate!!.onClick {
                viewModel.onStartUnitClicked(item)
            }
            viewHolder.category!!.text = item.displayName
            viewHolder.description!!.text = item.description
            ImageInteractor.setImage(item.thumbnailImage, viewHolder.icon!!, false, true, false, true)
        }

        return convertView
    }

    fun updateGoals(units: List<Unit>) {
        this.units = units
        this.notifyDataSetChanged()
    }

    private class ParentViewHolder {
        var icon: ImageView? = null
        var iconContainer: FrameLayout? = null
        var category: TextView? = null
        var description: TextView? = null
        var activate: Button? = null
        var contentContainer: ViewGroup? = null
    }
}
