/*
 * Feeds the bonus pager a page count 500 times the real one and builds each page from position %
 * count. It also keeps a map from each real index to the fragment currently attached for it.
 */
package com.garrorel.app.components.congrats.adapters

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.garrorel.app.components.congrats.NewBonusPagerInsideFragment

class NewBonusPagerAdapter(
    fm: FragmentManager,
    private val count: Int
) :
    FragmentPagerAdapter(fm) {
    var registeredFragments = SparseArray<Fragment>()
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        // Entries are keyed by the real index, so a later virtual position with the same remainder
        // replaces the earlier entry; with count 3, positions 4 and 7 share key 1.
        registeredFragments.put(position % count, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, fragment: Any) {
        // The identity check removes the entry only if it still points to this fragment, so
        // destroying an older copy leaves a newer one registered.
        if (registeredFragments.get(position % count) === fragment) registeredFragments.remove(position % count)
        super.destroyItem(container, position, fragment)
    }

    override fun getItem(position: Int): Fragment {
        return NewBonusPagerInsideFragment.instance(position% count)
    }

    // Large virtual page count so the pager appears endless
    override fun getCount(): Int {
        return count*500
    }

    fun getRegisteredFragment(position: Int): Fragment? {
        return registeredFragments.get(position)
    }



}
