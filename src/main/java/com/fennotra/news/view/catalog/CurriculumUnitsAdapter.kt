/*
 * Backs the course screen's RecyclerView with one row layout for both kinds of item: an Ability
 * header followed by one Unit wrapper per unit. Each row's state lives in its wrapper's isExpanded
 * and isActivating flags, so a rebind redraws it. Pressing activate marks the row and calls the
 * view model. On success notifyUnitUpdated puts in the activated unit, and once loading turns
 * false the observer frees any row still marked activating.
 */
package com.fennotra.news.view.catalog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.fennotra.news.R
import com.fennotra.news.mixin.gone
import com.fennotra.news.mixin.visible
import com.fennotra.news.model.Unit

/**
 * The course header (from the Ability) comes first, then one row per unit.
 */
class CurriculumUnitsAdapter(
    units: List<Unit>,
    ability: CurriculumUnitObject.Ability,
    private val viewModel: CurriculumViewModel
) : RecyclerView.Adapter<CurriculumUnitsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The course record from the header item, shared by the header and every unit row.
     */
    private val curriculum = ability.curriculum.curriculum
    /**
     * The header is always at index 0, so each unit's row index is its position in units plus one.
     */
    private val items: MutableList<CurriculumUnitObject> =
        (listOf(ability) + units.map { CurriculumUnitObject.Unit(it, curriculum) }).toMutableList()

    // A start that ends without an updated unit (a failure) re-enables its row.
    private val loadingObserver = Observer<Boolean> { loading ->
        if (loading == false) items.forEachIndexed { index, item ->
            if (item is CurriculumUnitObject.Unit && item.isActivating.get() == true) {
                item.isActivating.set(false)
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Observed forever rather than through a lifecycle, so it must be removed on detach; each
     * attach is paired with that removal.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        viewModel.loading.observeForever(loadingObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        viewModel.loading.removeObserver(loadingObserver)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.curriculum_unit_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        val name = view.findViewById<TextView>(R.id.vName)
        val description = view.findViewById<TextView>(R.id.vDescription)
        val activate = view.findViewById<Button>(R.id.vActivate)
        when (val item = items[position]) {
            is CurriculumUnitObject.Ability -> {
                name.text = curriculum.name
                description.text = curriculum.description
                description.visible()
                activate.gone()
                view.setOnClickListener(null)
            }

            is CurriculumUnitObject.Unit -> {
                val activating = item.isActivating.get() == true
                name.text = item.unit.displayName
                description.text = item.unit.description
                if (item.isExpanded.get() == true) description.visible() else description.gone()
                view.setOnClickListener {
                    // Toggles the row, treating an unset flag as collapsed, so the first click
                    // expands it.
                    item.isExpanded.set(item.isExpanded.get() != true)
                    // The position is read at click time because the row may have moved since it
                    // was bound.
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
                activate.visible()
                activate.isEnabled = !activating
                // Activating takes priority over activated, so a row being started shows progress
                // even if its unit is already active.
                activate.setText(
                    when {
                        activating -> R.string.activating
                        item.unit.isActive -> R.string.activated
                        else -> R.string.activateGoal
                    }
                )
                // The rebind that follows disables the button, so it cannot be pressed again until
                // loading turns false.
                activate.setOnClickListener {
                    item.isActivating.set(true)
                    notifyItemChanged(holder.bindingAdapterPosition)
                    viewModel.onStartUnitClicked(item.unit)
                }
            }
        }
    }

    /**
     * Finds the row by unit id and replaces its wrapper with one built from the updated unit; an
     * id not in the list is ignored.
     */
    fun notifyUnitUpdated(unit: Unit) {
        val index = items.indexOfFirst { it is CurriculumUnitObject.Unit && it.unit.id == unit.id }
        if (index < 0) return
        items[index] = CurriculumUnitObject.Unit(unit, curriculum)
        notifyItemChanged(index)
    }
}
