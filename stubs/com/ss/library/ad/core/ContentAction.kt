/* Stand-in for the app's ad library (com.ss.library.ad, not served here): the loaders' callback. */
package com.ss.library.ad.core

fun interface ContentAction {
    fun onAction()
}
