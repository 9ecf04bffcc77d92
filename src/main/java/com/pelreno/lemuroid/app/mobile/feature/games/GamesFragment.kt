/*
 * Lists the library's games for the systems passed as arguments, paging them from the database
 * into a GamesAdapter on a plain RecyclerView. getInstance stores the system ids. The game dao's
 * query for those ids feeds a LivePagedListBuilder, whose lists go to the adapter as they change.
 */
package com.pelreno.lemuroid.app.mobile.feature.games

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.paging.LivePagedListBuilder
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.extensions.getColorFromAttr
import com.pelreno.lemuroid.app.mobile.shared.GamesAdapter
import com.pelreno.lemuroid.app.shared.GameInteractor
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import dagger.android.support.AndroidSupportInjection
import javax.inject.Inject

/** The library's games of the given systems. */
class GamesFragment : Fragment() {

    @Inject
    lateinit var retrogradeDb: RetrogradeDatabase

    @Inject
    lateinit var gameInteractor: GameInteractor

    /**
     * Fields are injected before super.onAttach; the game interactor comes from MainActivity's
     * module and is bound to that activity.
     */
    override fun onAttach(context: Context) {
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            setBackgroundColor(context.getColorFromAttr(android.R.attr.colorBackground))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val gamesAdapter = GamesAdapter(R.layout.layout_game_list, gameInteractor)
        (view as RecyclerView).adapter = gamesAdapter
        // The ids must be in the arguments, as getInstance puts them; a fragment made any other
        // way throws here.
        val systemIds = requireArguments().getStringArray(KEY_SYSTEM_IDS)!!.toList()
        // Pages hold 20 rows. Observing with the view's lifecycle stops updates once the view is
        // destroyed, and submitList diffs each new list against the one shown.
        LivePagedListBuilder(retrogradeDb.gameDao().selectBySystems(systemIds), 20).build()
            .observe(viewLifecycleOwner) { gamesAdapter.submitList(it) }
    }

    companion object {
        private const val KEY_SYSTEM_IDS = "system_ids"

        fun getInstance(systemIds: Array<String>) = GamesFragment().apply { arguments = bundleOf(KEY_SYSTEM_IDS to systemIds) }
    }
}
