/*
 * Feeds a ViewPager2 with the user's profile page first, followed by one page per HeadsData entry.
 */
package com.garrorel.app.components.profile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.garrorel.app.models.data.HeadsData
import com.garrorel.app.models.data.Profile

class ProfilePagerAdapter(
    fa: FragmentActivity,
    val userProfile: Profile,
    private val heads: ArrayList<HeadsData>
) : FragmentStateAdapter(fa) {

    override fun getItemCount(): Int {
        // An empty heads list still yields the single profile page. Three heads give four pages.
        return if (heads.size != 0) heads.size + 1
        else 1
    }

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            ProfileMainFragment().apply {
                profile = userProfile
            }
        } else {
            ProfileSecondFragment().apply {
                // Positions after the first are shifted down by one, so position 1 shows heads[0].
                data = heads[position - 1]
            }
        }
    }
}
