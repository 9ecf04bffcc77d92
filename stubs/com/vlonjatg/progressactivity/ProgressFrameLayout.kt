/* Stand-in for the progress-layout library's ProgressFrameLayout (not served here): a progress indicator over hidden content, or the content. */
package com.vlonjatg.progressactivity

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar

class ProgressFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val progress = ProgressBar(context)

    fun showLoading() {
        if (progress.parent == null) addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setContentVisibility(INVISIBLE)
        progress.visibility = VISIBLE
    }

    fun showContent() {
        progress.visibility = GONE
        setContentVisibility(VISIBLE)
    }

    private fun setContentVisibility(visibility: Int) {
        for (i in 0 until childCount) getChildAt(i).takeIf { it !== progress }?.visibility = visibility
    }
}
