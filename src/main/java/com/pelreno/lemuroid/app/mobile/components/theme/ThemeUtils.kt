/*
 * Resolves theme resource ids: the manifest's application theme, or AppTheme when
 * applicationInfo.theme is 0 because none is set, and a fixed dialog theme.
 */
package com.pelreno.lemuroid.app.mobile.components.theme

import android.content.Context
import com.pelreno.lemuroid.R

/**
 * The app's theme and the theme its dialogs use; the current one is the theme the manifest gives
 * the app.
 */
class ThemeUtils(private val context: Context) {
    fun getCurrentThemeId(): Int = context.applicationInfo.theme.takeIf { it != 0 } ?: R.style.AppTheme

    fun getCurrentDialogThemeId(): Int = R.style.AppTheme_Dialog
}
