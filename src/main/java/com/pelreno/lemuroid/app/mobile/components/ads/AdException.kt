/*
 * Turns a failed ad load into an exception whose message carries the error code, a looked-up
 * message and the mediation adapter name.
 */
package com.pelreno.lemuroid.app.mobile.components.ads

import com.google.android.gms.ads.LoadAdError

class AdException(err: LoadAdError) : java.lang.Exception(
    "Failed to load ad: ErrorCode=${err.code};"
            + "Message=${getMessageByErrorCode(err.code)};"
            + "MediationAdapterClassName=${err.responseInfo.mediationAdapterClassName}"
)
