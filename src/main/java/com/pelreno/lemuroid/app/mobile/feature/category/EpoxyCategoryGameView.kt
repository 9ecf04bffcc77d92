/*
 * Renders one game tile in a category list: a title, a cover thumbnail and an action label picked
 * from the tile's download state. Clicking the tile sends the same state to the
 * StoreGameInteractor, which plays the game, shows the rate popup or starts a download. While the
 * tile is attached and the game is not yet downloaded, it watches the download's WorkManager state
 * from GameDownloadMonitor, updates the downloading and downloaded flags, and rebinds the holder.
 * Detaching removes that observer. Unbinding cancels the pending cover load and clears the click
 * listener.
 */
package com.pelreno.lemuroid.app.mobile.feature.category

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo.State
import com.airbnb.epoxy.EpoxyAttribute
import com.airbnb.epoxy.EpoxyHolder
import com.airbnb.epoxy.EpoxyModelClass
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.squareup.picasso.Picasso
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.mobile.feature.store.StoreGameInteractor
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.pelreno.lemuroid.app.shared.covers.PicassoWrapper
import com.pelreno.lemuroid.app.shared.gamedownload.GameDownloadMonitor
import io.reactivex.disposables.Disposable

@EpoxyModelClass(layout = R.layout.layout_category_game)
abstract class EpoxyCategoryGameView : EpoxyModelWithHolder<EpoxyCategoryGameView.Holder>() {
    @EpoxyAttribute
    var onBuyProClick: View.OnClickListener? = null

    @EpoxyAttribute
    var rateUs = false

    @EpoxyAttribute
    var downloaded = false

    /**
     * Not an Epoxy attribute, so only the download observer below changes it, never the
     * controller.
     */
    private var downloading = false

    @EpoxyAttribute
    lateinit var gameData: UIConfigService.Config.GameData

    @EpoxyAttribute(EpoxyAttribute.Option.DoNotHash)
    lateinit var storeGameInteractor: StoreGameInteractor

    @EpoxyAttribute
    var disposable: Disposable? = null

    /**
     * Not an Epoxy attribute; the click listener uses it to choose between a direct download and
     * the rewarded-ad download.
     */
    var _isPro = false

    /**
     * Kept together with downloadObserver so that detaching can remove exactly the observer added
     * on attach.
     */
    private var downloadWorkMonitor: LiveData<State>? = null

    private var downloadObserver: Observer<State>? = null

    override fun bind(holder: Holder) {
        holder.titleView?.text = gameData.title

        holder.subtitleView?.let {
            ViewCompat.setHasTransientState(it, false)
        }

        holder.actionView?.visibility = View.VISIBLE

        // The first match wins, so downloading beats downloaded, which beats rateUs; for example,
        // downloaded and rateUs both true shows text_play.
        val actionText = when {
            downloading -> R.string.text_downloading
            downloaded -> R.string.text_play
            rateUs -> R.string.text_rate_5
            else -> R.string.text_download
        }
        holder.actionView?.setText(actionText)

        // INVISIBLE hides the label while a download runs but keeps its layout space, so the tile
        // does not reflow.
        if(downloading) holder.actionView?.visibility = View.INVISIBLE
        else holder.actionView?.visibility = View.VISIBLE
        PicassoWrapper.loadThumbnail(gameData, holder.coverView)

        // The lambda reads the model's fields when the click happens, so later state changes
        // affect it; clicks do nothing while downloading.
        val listener =  {
            if(!downloading) {
                if(downloaded) {
                    storeGameInteractor.playGame(gameData)
                } else if(rateUs) {
                    storeGameInteractor.showRatePopup(gameData.id)
                } else if(_isPro) {
                    storeGameInteractor.downloadGame(gameData)
                } else if (!_isPro){
                    storeGameInteractor.showRewardedAndDownload(gameData)
                } else {
                    storeGameInteractor.showRewardedAndDownload(gameData)
                }
            }
        }

        holder.itemView?.setOnClickListener { listener() }
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        super.onViewAttachedToWindow(holder)
        if (!downloaded) {
            // Reuses the LiveData if this model still holds one; itemView must already be set by
            // bindView, or the !! throws.
            downloadWorkMonitor = downloadWorkMonitor ?: GameDownloadMonitor.getLiveData(holder.itemView!!.context, gameData.id)
            val observer = Observer<State> {
                // A null state is ignored and causes no rebind.
                it?.let { state ->
                    when (state) {
                        State.SUCCEEDED -> {
                            downloading = false
                            // On success, storage is checked again instead of assuming the game is
                            // now present.
                            downloaded = storeGameInteractor.isDownloaded(gameData.id)
                        }
                        State.RUNNING -> {
                            downloading = true
                            downloaded = false
                        }
                        State.ENQUEUED -> {
                            downloading = true
                            downloaded = false
                        }
                        State.FAILED -> {
                            downloading = false
                            downloaded = false
                        }
                        else -> { }
                    }
                    // Rebinding the same holder refreshes the label, the action visibility and the
                    // click listener from the new flags.
                    bind(holder)
                }
            }
            downloadObserver = observer
            // observeForever has no lifecycle owner, so only the removal in
            // onViewDetachedFromWindow stops these callbacks.
            downloadWorkMonitor?.observeForever(observer)
        }
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        super.onViewDetachedFromWindow(holder)
        // Stop updating a holder that may be recycled for another model
        downloadObserver?.let { downloadWorkMonitor?.removeObserver(it) }
        // Clearing both fields makes the next attach fetch a new LiveData and register a new
        // observer.
        downloadObserver = null
        downloadWorkMonitor = null
    }

    override fun unbind(holder: Holder) {
        holder.coverView?.let { Picasso.get().cancelRequest(it) }
        holder.itemView?.setOnClickListener(null)
    }

    class Holder : EpoxyHolder() {
        var itemView: View? = null
        var titleView: TextView? = null
        var subtitleView: TextView? = null
        var coverView: ImageView? = null
        var actionView: TextView? = null

        override fun bindView(itemView: View) {
            this.itemView = itemView

            titleView = itemView.findViewById(R.id.text)
            subtitleView = itemView.findViewById(R.id.subtext)
            coverView = itemView.findViewById(R.id.image)
            actionView = itemView.findViewById(R.id.action)
        }
    }
}
