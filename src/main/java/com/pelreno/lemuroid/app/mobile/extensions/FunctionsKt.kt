/*
 * Builds a yes/no alert dialog, checks an ID made of numeric parts and picks or applies a locale.
 */
package com.pelreno.lemuroid.app.mobile.extensions

import android.content.Context
import androidx.appcompat.app.AlertDialog
import java.util.Locale

fun confirm(
    context: Context,
    title: String? = "",
    message: String = "",
    style: Int
): AlertDialog {

    val alert = AlertDialog.Builder(context, style)

    // A null or empty title leaves the dialog without one. Both buttons have empty listeners, so
    // either one just closes the dialog unless onConfirmed replaces the positive button.
    if (!title.isNullOrEmpty()) {
        alert.setTitle(title)
    }
    alert.setMessage(message)
    alert.setPositiveButton(android.R.string.yes) { _, _ ->

    }
    alert.setNegativeButton(android.R.string.no) { _, _ ->

    }
    return alert.create()
}

fun isValidFANId(id: String): Boolean {
    val list = id.split("_")
    // Only the first two underscore parts must be numbers: "123_456" and "1_2_x" pass, while "123"
    // and "abc_456" fail.
    return list.size > 1 && list[0].toLongOrNull() != null && list[1].toLongOrNull() != null
}


fun updateBaseLocaleContext(context: Context, locale: Locale) : Context{
    Locale.setDefault(locale)
    return context.updateResourcesLocaleLegacy(locale)
}

fun getLocaleByLanguageCode(languageCode: String): Locale {
    if (languageCode == "en")
        return Locale.US

    if (languageCode == "zh")
        return Locale.CHINA

    // Takes the first available locale whose language matches ignoring case and whose country is
    // set; if none matches, this throws NoSuchElementException.
    return Locale.getAvailableLocales().first() {
        it.language.equals(
            languageCode,
            ignoreCase = true
        ) && it.country.isNotEmpty()
    }
}
