/*
 * Shows a user profile as a two-page ViewPager2. It subscribes to profile events and errors, then
 * asks for the profile. Swiping is turned off, so pages change only through the switch listener
 * given to each page fragment. That listener flips between pages 0 and 1 and records the choice in
 * the shared companion profileViewPagerCurrentItem, which also answers RequestCurrentItem queries
 * and restores the page when the view is rebuilt. InfoUpdated, handled only while resumed,
 * installs the pager adapter, and a FORBIDDEN error calls forbid().
 */
package com.garrorel.app.components.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.garrorel.app.R
import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.components.main.MainPage
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.MemberType

class UserProfilePage : MainPage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_profile_with_view_pager, container, false)
        eventManager.listen(UserProfileEvents.ProfileReceived::class.java)
        eventManager.listen(UserProfileEvents.InfoUpdated::class.java)
        eventManager.listen(UserProfileEvents.RequestCurrentItem::class.java)
        eventManager.listen(CoreEvents.Error::class.java, this)
        // The listeners above are registered before the request goes out, so the profile reply
        // this triggers can be handled by this page.
        eventManager.dispatch(UserProfileEvents.RequestProfile())
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ViewPager2>(R.id.viewPager).apply {
            // The pager does not restore its own position. The companion's stored index is the
            // single source for the current page, and disabling user input keeps swipes from
            // changing the page without updating that index.
            isSaveEnabled = false
            isUserInputEnabled = false
        }

        // The pager is only moved when it shows a different page from the stored index. For
        // example, with stored index 1 and a fresh pager at 0, page 1 is selected after a 25 ms
        // delay.
        if (!isShowingRememberedPage()) {
            // Restore the remembered page once the pager has been laid out
            requireView().findViewById<ViewPager2>(R.id.viewPager)?.postDelayed({
                requireView().findViewById<ViewPager2>(R.id.viewPager)?.currentItem = profileViewPagerCurrentItem
            }, 25)
        }
    }

    /**
     * Returns true only when the pager is found and its current item equals the stored index.
     * Otherwise it returns false.
     */
    private fun isShowingRememberedPage(): Boolean {
        requireView().findViewById<ViewPager2>(R.id.viewPager)?.let {
            if (it.currentItem == profileViewPagerCurrentItem) {
                return true
            }
        }
        return false
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.ProfileReceived -> {
            }
            is UserProfileEvents.RequestCurrentItem -> {
                // Replies with the stored index, not the pager's live currentItem.
                eventManager.dispatch(UserProfileEvents.SetViewPager(profileViewPagerCurrentItem))
            }
            is CoreEvents.Error -> {
                when (event.type) {
                    ErrorType.FORBIDDEN -> {
                        forbid()
                    }
                    else -> {
                    }
                }
            }
            is UserProfileEvents.InfoUpdated -> {
                // Updates that arrive while the page is not resumed are dropped.
                if (isResumed)
                    render(event.profile, true)
            }
            else -> super.handleEvents(event)
        }
    }

    /**
     * Builds the adapter only on the first call. Later calls leave the existing adapter and its
     * fragments as they are. When bSave is false, the created fragments get no profile or rank.
     */
    private fun render(local: Profile, bSave: Boolean) {
        if (requireView().findViewById<ViewPager2>(R.id.viewPager).adapter == null) {
            requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = object: FragmentStateAdapter(this) {

                override fun getItemCount(): Int {
                    return 2
                }
                override fun createFragment(position: Int): Fragment {
                    val fragment = UserProfileFragment()
                    if (bSave) {
                        fragment.profile = local
                        fragment.rank = local.rank
                    }
                    // The type is read from the stored index when the fragment is created, not
                    // from position. A stored index of 0 gives DISTRIBUTOR to whichever page is
                    // created then.
                    fragment.type = if (profileViewPagerCurrentItem == 0) MemberType.DISTRIBUTOR else MemberType.CONSUMER
                    fragment.listener = object : ProfileSwitchListener {
                        override fun onClick() {
                            // Toggles pages: from 1 the pager animates to 0, and from any other
                            // value it animates to 1. The stored index is set to match afterwards.
                            if (profileViewPagerCurrentItem == 1) {
                                this@UserProfilePage.requireView().findViewById<ViewPager2>(R.id.viewPager)?.setCurrentItem(0, true)
                                profileViewPagerCurrentItem = 0
                            } else {
                                this@UserProfilePage.requireView().findViewById<ViewPager2>(R.id.viewPager)?.setCurrentItem(1, true)
                                profileViewPagerCurrentItem = 1
                            }
                        }
                    }
                    return fragment
                }

            }
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of the page and outlasts any
         * single view.
         */
        var profileViewPagerCurrentItem = 0
        var toolbarColor: Int = R.color.leadInfoStateBg
    }

}
