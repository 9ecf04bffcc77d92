/*
 * Gives the app one private default preference file and small typed read and write helpers over
 * it. Writes use apply, so a new value is seen in memory at once and is written to disk later.
 */
package com.pelreno.lemuroid.app.utils.prefs

import android.content.Context
import android.content.SharedPreferences
import com.pelreno.lemuroid.app.utils.iap.IapUtils

fun prefs(context: Context, name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * The name matches the file that the platform's default preference manager uses.
 */
fun Context.defaultPrefs(): SharedPreferences = prefs(this, "${packageName}_preferences")

fun SharedPreferences.get(key: String, default: String): String = getString(key, default) ?: default

/** A copy of the stored set, so the caller may change it. */
fun SharedPreferences.get(key: String, default: MutableSet<String>): MutableSet<String> =
    getStringSet(key, null)?.toMutableSet() ?: default

fun SharedPreferences.put(key: String, value: String) = edit().putString(key, value).apply()

/**
 * Storing a copy keeps later changes to the caller's set out of the stored value.
 */
fun SharedPreferences.put(key: String, value: Set<String>) = edit().putStringSet(key, value.toSet()).apply()

fun SharedPreferences.isPro(): Boolean = getBoolean(IapUtils.KEY_IS_PRO, false)

fun SharedPreferences.setPro(isPro: Boolean) = edit().putBoolean(IapUtils.KEY_IS_PRO, isPro).apply()

/** The app's default preferences, set up once when the app starts. */
object Preferences {
    // Reading default before init throws UninitializedPropertyAccessException.
    lateinit var default: SharedPreferences
        private set

    fun init(context: Context) {
        default = context.defaultPrefs()
    }
}
