/*
 * Keeps a ViewPager2 and a bottom navigation bar on the same index, deletes files, converts units
 * and resolves theme colors. It also maps game and billing data to app values, launches system
 * screens through intents that mostly swallow failures, and applies a locale to a context's
 * resources.
 */
package com.pelreno.lemuroid.app.mobile.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.documentfile.provider.DocumentFile
import androidx.viewpager2.widget.ViewPager2
import com.android.billingclient.api.SkuDetails
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelreno.lemuroid.R
import com.pelreno.lemuroid.lib.library.SystemID
import com.pelreno.lemuroid.lib.library.db.entity.Game
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.Locale

/**
 * Links both ways: swiping checks the matching menu item, and tapping an item scrolls to the page
 * at the same index, so menu order must match page order.
 */
fun ViewPager2.connectWithNavigationView(bottomNavigationView: BottomNavigationView) {
    registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            bottomNavigationView.setSelectedIndex(position)
        }
    })

    bottomNavigationView.setOnNavigationItemSelectedListener {
        val index = bottomNavigationView.getItemIndex(it)
        if (index >= 0) {
            setCurrentItem(index, true)
        }

        // Returning true lets the tapped item show as selected.
        true
    }
}

fun BottomNavigationView.setSelectedIndex(index: Int) {
    if (index < menu.size()) {
        menu.getItem(index).isChecked = true
    }
}

/**
 * Matches by item ID and returns -1 when nothing matches, and the listener above skips that case.
 */
fun BottomNavigationView.getItemIndex(menuItem: MenuItem): Int {
    val count = menu.size()
    for (i in 0 until count) {
        if (menu.getItem(i).itemId == menuItem.itemId) {
            return i
        }
    }
    return -1
}

/**
 * Returns true when nothing is left to delete: an absent file gives true, otherwise the result of
 * delete().
 */
fun DocumentFile.deleteIfExists(): Boolean {
    return if (exists())
        return delete()
    else true
}

fun File.deleteIfExists(): Boolean {
    return if (exists())
        return delete()
    else true
}


/**
 * Multiplies by the system display density, so with a density of 2.0 the value 16 gives 32f.
 */
val Int.px: Float
    get() = this * Resources.getSystem().displayMetrics.density

/** Converts a pixel value to dp. */
val Int.dp: Float
    get() = this / Resources.getSystem().displayMetrics.density

fun Context.getColorFromAttr(
    attrColor: Int,
    typedValue: TypedValue = TypedValue(),
    resolveRefs: Boolean = true
): Int {
    // The boolean result is not checked, so for an attribute the theme lacks, the result is
    // whatever the TypedValue held before (0 for a fresh one).
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}

fun String.getExtension(): String {
    // Splits at the last dot, so "game.tar.gz" gives "gz" and "rom" gives "".
    return if (this.contains(".")) {
        val ext = this.substring(this.lastIndexOf(".") + 1)
        ext.toLowerCase()
    } else {
        ""
    }
}

/**
 * Maps the stored system string to a SystemID, and any string not listed falls back to GBA.
 */
val Game.systemId
    get() = when (systemId) {
        "mame2003plus" -> SystemID.MAME2003PLUS
        "gb" -> SystemID.GB
        "gg" -> SystemID.GG
        "md" -> SystemID.GENESIS
        "gba" -> SystemID.GBA
        "gbc" -> SystemID.GBC
        "n64" -> SystemID.N64
        "nds" -> SystemID.NDS
        "nes" -> SystemID.NES
        "psp" -> SystemID.PSP
        "psx" -> SystemID.PSX
        "sms" -> SystemID.SMS
        "snes" -> SystemID.SNES
        "fbneo" -> SystemID.FBNEO
        "atari2600" -> SystemID.ATARI2600
        else -> SystemID.GBA
    }

/**
 * A non-blank message wins over messageId. A blank or whitespace-only message with the default
 * messageId of -1 throws IllegalArgumentException.
 */
fun Context.toast(message: String = "", messageId: Int = -1) {
    return if (message.isNotBlank())
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    else {
        if (messageId == -1)
            throw IllegalArgumentException("You have not set any message.")

        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show()
    }
}


/**
 * Disposes only once, so a second call on a disposed Disposable does nothing; safeDispose below
 * does the same.
 */
fun Disposable.disposeIfNot() {
    if (!isDisposed)
        dispose()
}

fun Disposable.safeDispose() {
    if (!isDisposed)
        dispose()
}

val isMarshmallowAbove: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

val isOreoAbove: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

fun Context.isPermissionGranted(permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}

/**
 * An empty URL is ignored. NEW_TASK lets a non-Activity context start the viewer, and any launch
 * failure is printed and swallowed.
 */
fun Context.openWebPage(url: String) {
    if (url.isEmpty())
        return

    try {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Context.goStore(packageId: String) {
    try {
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageId")
            ).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    } catch (e: Exception) {
        // Runs when the market scheme cannot be opened. This web fallback has no catch, so its own
        // failure reaches the caller.
        startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageId")
            ).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        )
    }
}


fun Context.sendEmail(address: String) {
    try {
        // SENDTO with a mailto URI offers only apps that handle that scheme, and any exception
        // from the launch is printed and dropped.
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)), ""
            )
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Context.shareAppLink(content: String) {
    try {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            putExtra(Intent.EXTRA_SUBJECT, "Play classic games")
            putExtra(Intent.EXTRA_TEXT, content)
        }
        startActivity(Intent.createChooser(sendIntent, "Share!"))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Opens this app's details page in system settings; exceptions are not caught here.
 */
fun Context.goSettings() {
    startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setData(Uri.fromParts("package", packageName, null))
    )
}

/**
 * Sets the positive button to run action, replacing any positive button set before, and returns
 * the same dialog so calls can chain.
 */
fun AlertDialog.onConfirmed(action: () -> Unit): AlertDialog {
    return this.apply {
        setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(android.R.string.yes)
        ) { dialog, which -> action.invoke() }
    }
}

fun SkuDetails.parseSubscriptionPeriod(context: Context): String {
    // Periods are ISO 8601 durations such as "P3M", and any other value, such as "P1W", maps to
    // the unknown text.
    return when (subscriptionPeriod) {
        "P1M" -> context.getString(R.string.text_month)
        "P3M" -> context.getString(R.string.text_3_month)
        "P6M" -> context.getString(R.string.text_6_month)
        "P1Y" -> context.getString(R.string.text_year)
        else -> context.getString(R.string.text_unknown)
    }
}

val SkuDetails.pricePeriodMonth: Long
    get() {
        // Converts the price in micros to one month with integer division: 12,000,000 for "P1Y"
        // gives 1,000,000, and 10,000,000 for "P3M" gives 3,333,333.
        return when (subscriptionPeriod) {
            "P1M" -> priceAmountMicros
            "P3M" -> priceAmountMicros / 3
            "P6M" -> priceAmountMicros / 6
            "P1Y" -> priceAmountMicros / 12
            else -> priceAmountMicros

        }
    }

/**
 * Returns a new context whose resources use locale, so callers must use the returned context to
 * see the change.
 */
fun Context.updateResourcesLocale(locale: Locale): Context {
    val resources = this.resources
    val configuration = resources.configuration
    configuration.setLocale(locale)
    return createConfigurationContext(configuration)
}


/**
 * Changes the receiver's own resources in place through deprecated APIs and returns the same
 * context.
 */
@Suppress("DEPRECATION")
fun Context.updateResourcesLocaleLegacy(locale: Locale): Context {
    val resources = this.resources
    resources.configuration.locale = locale
    resources.updateConfiguration(resources.configuration, resources.displayMetrics)
    return this
}
