/*
 * Declares the callback that receives a loaded ad of type T, and maps ad request error codes to
 * short messages, reporting any other code as unknown.
 */
package com.pelreno.lemuroid.app.mobile.components.ads

import com.google.android.gms.ads.AdRequest

interface AdLoadedAction<T> {
    fun adLoaded(ad: T)
}

fun getMessageByErrorCode(code: Int): String = when (code) {
    AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
    AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
    AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network error"
    AdRequest.ERROR_CODE_NO_FILL -> "No fill"
    else -> "Unknown error"
}
