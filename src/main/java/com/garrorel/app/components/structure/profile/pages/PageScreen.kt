/*
 * Shows a head fragment and a content fragment under a tab strip, and passes one StructureProfile
 * to both. A controller builds each page through init. It must call update before the view is
 * created, so the lateinit profile is set. When the user picks another tab, the screen dispatches
 * TabChanged with that tab's position.
 */
package com.garrorel.app.components.structure.profile.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.views.UnderlinePageIndicator
import com.google.android.material.tabs.TabLayout

class PageScreen : BaseScreen() {

    private var tabId = 0
    private lateinit var headFragment: PageFragment
    private lateinit var contentFragment: PageFragment
    lateinit var profile: StructureProfile

    companion object {

        /**
         * The fragments and tab index are set as fields, not as arguments. A PageScreen built any
         * other way leaves headFragment and contentFragment uninitialised, and onViewCreated
         * throws.
         */
        fun init(head: PageFragment, content: PageFragment, tabId: Int): PageScreen {
            val pageScreen = PageScreen()
            pageScreen.tabId = tabId
            pageScreen.headFragment = head
            pageScreen.contentFragment = content
            return pageScreen
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.profile_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        YandexMetrics.backofficeReportsMonthPerson(CoralApp.instance.storage.deviceImei)
        setClosable(true)
        val indicator = view.findViewById<UnderlinePageIndicator>(R.id.indicator)
        val tabList = view.findViewById<TabLayout>(R.id.profileTabList)
        indicator.setTabLayout(tabList)

        // The initial tab is selected before the listener is attached, so this selection does not
        // dispatch TabChanged. An index with no tab selects nothing.
        view.findViewById<TabLayout>(R.id.profileTabList).getTabAt(tabId)?.select()

        view.findViewById<TabLayout>(R.id.profileTabList).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                eventManager.dispatch(ProfileEvents.TabChanged(tab.position, parentController))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        addFragment(headFragment, R.id.headContainer)
        addFragment(contentFragment, R.id.contentContainer)
        // Passes the profile stored by an earlier update call to the two fragments that were just
        // added.
        update(profile)
    }

    fun update(profile: StructureProfile) {
        this.profile = profile
        headFragment.updateData(profile)
        contentFragment.updateData(profile)
    }

    fun close() {
        closeSelf()
    }
}
