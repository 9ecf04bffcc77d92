/* Stand-in for the house-ad library's config source (not served here): house ads are not rebuilt, so it holds none. */
package com.apps.library.superad.config

import android.content.Context
import com.apps.library.superad.models.ConfigSuperAd

class ConfigSuperAdRepository {
    fun fetchConfig(context: Context, callback: (ConfigSuperAd) -> Unit) = callback(ConfigSuperAd(0, ArrayList()))
}
