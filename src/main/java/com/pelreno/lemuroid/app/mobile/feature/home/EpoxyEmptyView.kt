/*
 * An Epoxy model for the empty library: its holder finds the action view once, and binding sets
 * the given choose-folder listener on it.
 */
package com.pelreno.lemuroid.app.mobile.feature.home

import android.view.View
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.pelreno.lemuroid.R

/** The empty library, with its button to choose the ROM folder. */
@EpoxyModelClass(layout = R.layout.layout_home_empty)
abstract class EpoxyEmptyView : EpoxyModelWithHolder<EpoxyEmptyView.Holder>() {
    /**
     * This attribute is left out of the model's equality, so a fresh listener object on each build
     * does not count as a change.
     */
    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    var onChooseFolder: View.OnClickListener? = null

    override fun bind(holder: Holder) {
        holder.actionView.setOnClickListener(onChooseFolder)
    }

    class Holder : EpoxyHolder() {
        lateinit var actionView: View

        override fun bindView(itemView: View) {
            actionView = itemView.findViewById(R.id.action)
        }
    }
}
