/*
 * An Epoxy model for one home game. The holder caches the row, title and cover views once. Bind
 * fills them and wires a tap to play and a long press to flip the favourite flag through the
 * GameInteractor. Unbind cancels the cover load and drops both listeners, so a recycled row keeps
 * nothing of the old game.
 */
package com.pelreno.lemuroid.app.mobile.feature.home

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.shared.GameInteractor
import com.pelreno.lemuroid.lib.library.db.entity.Game
import com.squareup.picasso.Picasso

/** A game on the home page: a tap plays it, a long press toggles it as favourite. */
@EpoxyModelClass(layout = R.layout.layout_home_game)
abstract class EpoxyGameView : EpoxyModelWithHolder<EpoxyGameView.Holder>() {
    @EpoxyAttribute
    lateinit var game: Game

    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var gameInteractor: GameInteractor

    override fun bind(holder: Holder) {
        holder.titleView.text = game.title
        // An empty cover URL becomes null, since Picasso rejects an empty path but takes null as
        // no image.
        Picasso.get().load(game.coverFrontUrl?.ifEmpty { null }).into(holder.coverView)
        holder.itemView.setOnClickListener { gameInteractor.onGamePlay(game) }
        holder.itemView.setOnLongClickListener {
            // Passes the opposite of the current flag; returning true consumes the press so no tap
            // follows.
            gameInteractor.onFavoriteToggle(game, !game.isFavorite)
            true
        }
    }

    override fun unbind(holder: Holder) {
        Picasso.get().cancelRequest(holder.coverView)
        holder.itemView.setOnClickListener(null)
        holder.itemView.setOnLongClickListener(null)
    }

    class Holder : EpoxyHolder() {
        lateinit var itemView: View
        lateinit var titleView: TextView
        lateinit var coverView: ImageView

        override fun bindView(itemView: View) {
            this.itemView = itemView
            titleView = itemView.findViewById(R.id.text)
            coverView = itemView.findViewById(R.id.image)
        }
    }
}
