/*
 * Thin helpers over FragmentManager transactions. push and replace tag each fragment, and
 * optionally its back-stack entry, with the fragment class's simple name, so get can find it by
 * that name and pop can match the top back-stack entry to an attached fragment.
 */
package com.pelreno.lemuroid.app.utils.fragment

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

fun FragmentManager.get(name: String): Fragment? = findFragmentByTag(name)

fun FragmentManager.push(
    fragment: Fragment,
    @IdRes container: Int,
    allowAddToBackStack: Boolean = false
) {
    beginTransaction()
        .add(container, fragment, fragment.javaClass.simpleName)
        .apply { if (allowAddToBackStack) addToBackStack(fragment.javaClass.simpleName) }
        .commit()
}

fun FragmentManager.replace(
    fragment: Fragment,
    @IdRes container: Int,
    allowAddToBackStack: Boolean = false
) {
    beginTransaction()
        .replace(container, fragment, fragment.javaClass.simpleName)
        .apply {
            if (allowAddToBackStack) addToBackStack(fragment.javaClass.simpleName)
        }
        .commit()
}

fun FragmentManager.remove(fragment: Fragment) {
    beginTransaction().remove(fragment).commit()
}

fun FragmentManager.pop(): Boolean = if (backStackEntryCount == 0) {
    false
} else {
    val entry = getBackStackEntryAt(backStackEntryCount - 1)
    val name = entry.name
    // Pops only when the top entry's name matches the tag of an attached fragment; an unnamed
    // entry or a fragment already gone leaves the stack untouched and returns false.
    val fragment = name?.let { findFragmentByTag(it) }
    fragment?.let { popBackStack() }
    fragment != null
}
