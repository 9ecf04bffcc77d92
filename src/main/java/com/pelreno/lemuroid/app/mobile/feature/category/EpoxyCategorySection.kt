/*
 * Binds a category section header, filling its title view from a string resource when titleId is
 * set and from the plain title text otherwise.
 */
package com.pelreno.lemuroid.app.mobile.feature.category

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.pelreno.lemuroid.R

@EpoxyModelClass(layout = R.layout.layout_category_section)
abstract class EpoxyCategorySection : EpoxyModelWithHolder<EpoxyCategorySection.Holder>() {
    @EpoxyAttribute
    var title: String = ""

    @StringRes
    @EpoxyAttribute
    var titleId: Int = -1

    @EpoxyAttribute
    var onActionMore: View.OnClickListener? = null

    override fun bind(holder: Holder) {
        super.bind(holder)

        // -1 means no resource was given; for example, leaving titleId at its default shows title,
        // while any other value is resolved with setText.
        if (titleId == -1) {
            holder.titleView.text = title
        } else {
            holder.titleView.setText(titleId)
        }

    }

    class Holder : EpoxyHolder() {

        /**
         * Set in bindView, which must run before bind reads it.
         */
        lateinit var titleView: TextView

        override fun bindView(itemView: View) {
            titleView = itemView.findViewById(R.id.text_title)
        }
    }
}
