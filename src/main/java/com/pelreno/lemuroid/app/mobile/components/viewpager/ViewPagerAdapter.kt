/*
 * Holds an ordered list of ready-made fragments and hands them to a ViewPager2 by position. The
 * page count is the list size, and pages can be added, inserted or removed by index or by
 * instance.
 */
package com.pelreno.lemuroid.app.mobile.components.viewpager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ViewPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    private val listFragment: MutableList<Fragment> = ArrayList()

    override fun getItemCount(): Int {
        return listFragment.size
    }

    override fun createFragment(position: Int): Fragment {
        return listFragment[position]
    }

    /**
     * A negative index, including the default -1, appends. An index from 0 to the list size
     * inserts there and shifts later pages right.
     */
    fun addFragment(fragment: Fragment, index: Int = -1) {
        if (index >= 0) {
            listFragment.add(index, fragment)
        } else {
            listFragment.add(fragment)
        }
    }

    fun removeFragment(index: Int) {
        listFragment.removeAt(index)
    }

    fun removeFragment(fragment: Fragment) {
        listFragment.remove(fragment)
    }

    fun getFragment(position: Int): Fragment {
        return listFragment[position]
    }
}
