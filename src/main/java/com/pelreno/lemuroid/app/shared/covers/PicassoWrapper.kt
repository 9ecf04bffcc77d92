/*
 * Loads a store game's thumbnail, showing the banner placeholder meanwhile. A null view is
 * skipped, and an empty URL becomes null so only the placeholder shows.
 */
package com.pelreno.lemuroid.app.shared.covers

import android.widget.ImageView
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.shared.config.UIConfigService
import com.squareup.picasso.Picasso

object PicassoWrapper {
    fun loadThumbnail(gameData: UIConfigService.Config.GameData, imageView: ImageView?) {
        imageView ?: return
        Picasso.get()
            .load(gameData.thumbnail.ifEmpty { null })
            .placeholder(R.drawable.content_placeholder_for_banner)
            .into(imageView)
    }
}
