/*
 * Stores a chosen language code in preferences and applies it as both the resource locale and the
 * JVM default locale. Supported languages come from two parallel string arrays of names and codes.
 * loadLocale() reads or seeds the stored code and then applies it.
 */
package com.pelreno.lemuroid.app.mobile.components.language.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build

import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.app.utils.prefs.get
import com.pelreno.lemuroid.app.utils.prefs.prefs
import com.pelreno.lemuroid.app.utils.prefs.put

import java.util.Locale

class LanguageUtils(private val context: Context) {

    companion object {
        const val LANGUAGE = "language"
    }

    private val sharedPrefs: SharedPreferences by lazy {
        prefs(context, LANGUAGE)
    }

    fun changeLanguage(language: ELanguage) {
        sharedPrefs.put(LANGUAGE, language.code)
        // The locale is built from the code alone, with no country.
        val locale = Locale(language.code)
        val resource = context.resources
        val config: Configuration = resource.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.locale = locale
        }
        resource.updateConfiguration(config, resource.displayMetrics)
        Locale.setDefault(locale)

    }

    fun getLanguageByCode(code: String): ELanguage {
        var language: ELanguage? = null
        val names: List<String> = context.resources.getStringArray(R.array.language_name).asList()
        val codes: List<String> = context.resources.getStringArray(R.array.language_code).asList()
        // zip pairs names and codes by index and stops at the shorter array; if a code repeats,
        // the last match wins.
        codes.zip(names).forEach {
            if (code == it.first) language = ELanguage(it.second, it.first)
        }
        // An unknown code falls back to English, for example a device language missing from the
        // code array.
        return language
            ?: ELanguage(context.getString(R.string.english_name), context.getString(R.string.english_code))
    }

    fun getLanguageData(): List<ELanguage> {
        val result = mutableListOf<ELanguage>()

        val names: List<String> = context.resources.getStringArray(R.array.language_name).asList()
        val codes: List<String> = context.resources.getStringArray(R.array.language_code).asList()
        // Arrays of different lengths give an empty list rather than misaligned pairs.
        if (names.size != codes.size) return result
        val size = names.size
        for (i in 0 until size) {
            result.add(ELanguage(names[i], codes[i]))
        }
        return result
    }

    fun initCurrentLanguage(): ELanguage {
        // A stored value is kept as it is. Otherwise the default is the device language mapped
        // through getLanguageByCode, so an unsupported device language stores the English code.
        val defLanguage = sharedPrefs.get(LANGUAGE, getLanguageByCode(Locale.getDefault().language).code)
        sharedPrefs.put(LANGUAGE, defLanguage)
        return getLanguageByCode(defLanguage)
    }

    fun loadLocale() {
        val language = initCurrentLanguage()
        changeLanguage(language)
    }

}
