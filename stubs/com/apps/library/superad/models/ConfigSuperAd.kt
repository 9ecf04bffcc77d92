/* Stand-in for the house-ad library's config model (not served here). */
package com.apps.library.superad.models

data class ConfigSuperAd(val version: Int, val ads: ArrayList<String>)
