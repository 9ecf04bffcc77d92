/*
 * Binds a paged list of library games to rows inflated from the given layout. Each row shows the
 * title and the upper-cased system id, and a tap plays the game through the GameInteractor. The
 * diff callback treats equal ids as the same row and compares the rest by data class equality.
 */
package com.pelreno.lemuroid.app.mobile.shared

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.shared.GameInteractor
import com.pelreno.lemuroid.lib.library.db.entity.Game
import java.util.Locale

class GamesAdapter(
    @LayoutRes private val layoutId: Int,
    private val gameInteractor: GameInteractor
) : PagedListAdapter<Game, GamesAdapter.GameViewHolder>(DIFF_CALLBACK) {

    class GameViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GameViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: GameViewHolder, position: Int) {
        /**
         * A null item is a placeholder the paged list has not loaded yet, and is not bound.
         */
        val game = getItem(position) ?: return
        holder.itemView.findViewById<TextView>(R.id.text).text = game.title
        /**
         * Locale.US keeps the upper-casing the same whatever the device language.
         */
        holder.itemView.findViewById<TextView>(R.id.subtext).text = game.systemId.uppercase(Locale.US)
        holder.itemView.setOnClickListener { gameInteractor.onGamePlay(game) }
    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Game>() {
            override fun areItemsTheSame(oldItem: Game, newItem: Game) = oldItem.id == newItem.id

            // Any changed field, such as isFavorite or lastPlayedAt, makes the row rebind.
            override fun areContentsTheSame(oldItem: Game, newItem: Game) = oldItem == newItem
        }
    }
}
