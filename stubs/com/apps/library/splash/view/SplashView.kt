/*
 * Stand-in for the splash-screen library's view (not served here): the icon and text in the given
 * colours, a captcha check before the callback runs, and a skip button shown after skipTimeDelay ms.
 */
package com.apps.library.splash.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class SplashView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val icon = ImageView(context)
    private val content = TextView(context).apply { gravity = Gravity.CENTER }
    private val captcha = CheckBox(context).apply { text = "I'm not a robot"; visibility = GONE }
    private val skip = Button(context).apply { text = "Skip"; visibility = GONE }
    var skipTimeDelay = 0L

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        listOf(icon, content, captcha, skip).forEach { addView(it) }
    }

    fun setRootViewBackgroundColor(color: Int) = setBackgroundColor(color)

    fun setContentTextColor(color: Int) = content.setTextColor(color)

    fun setImageIcon(resId: Int) = icon.setImageResource(resId)

    fun setContentText(text: String) {
        content.text = text
    }

    /** Runs onPassed at once when the captcha is already passed, else once the user ticks it. */
    fun showCaptchaView(onPassed: () -> Unit, isPassed: Boolean) {
        postDelayed({ skip.visibility = VISIBLE }, skipTimeDelay)
        if (isPassed) {
            onPassed()
            return
        }
        captcha.visibility = VISIBLE
        captcha.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                captcha.visibility = GONE
                onPassed()
            }
        }
    }

    fun setOnSkipButtonPressed(action: () -> Unit) = skip.setOnClickListener { action() }
}
