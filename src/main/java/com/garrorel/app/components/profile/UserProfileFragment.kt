/*
 * Builds the user's profile screen. Once the owner has set profile and type, onViewCreated wires
 * every menu row to an event on the shared event manager and fills the balance list, sets
 * visibility from member type and country, and subscribes to pager, profile, balance and
 * notification events that handleEvents applies later. onResume requests the heads list once per
 * view, builds the pager and its page indicator from it, and reveals the content after a short
 * delay. The companion flag isBackOfficeMenu holds the current back-office or shop mode for every
 * instance of this fragment.
 */
package com.garrorel.app.components.profile

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.garrorel.app.CoralApp
import com.garrorel.app.MainActivityLiveData
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.Metrics
import com.garrorel.app.components.auth.AuthEvents
import com.garrorel.app.components.calendar.CalendarEvents
import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.components.feature.FeatureEvents
import com.garrorel.app.components.main.MainEvents
import com.garrorel.app.components.notifications.NotificationsEvents
import com.garrorel.app.components.profile.entity.Balance
import com.garrorel.app.components.regions.RegionEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordType
import com.garrorel.app.components.transfer.TransferEvents
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.BackendComponent
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.core.events.EventFragment
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.setMargins
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.BottomMenuItem
import com.garrorel.app.models.data.HeadResponse
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.utils.AppStorage

import com.zhpan.indicator.IndicatorView

import eu.davidea.flexibleadapter.FlexibleAdapter

import java.net.URLEncoder

class UserProfileFragment : EventFragment() {

    /**
     * The "*" at the end of each link is a placeholder that the click handlers replace with the
     * stored language id after URL-encoding.
     */
    companion object {
        const val LINK_CALENDAR = "/personal-new/tools/events.php?language=*"
        const val LINK_NEWS = "/personal-new/tools/news.php?language=*"
        const val LINK_FUND = "/personal-new/fund/want-help/?language=*"
        /**
         * Lives in the companion, so every instance of this fragment reads and flips the same
         * value. The switch button's handler is the only code here that changes it.
         */
        var isBackOfficeMenu = false //false - profile (SHOP), true - backoffice
    }

    /**
     * Resolved on first access. If the fragment has no context at that moment, the lazy value
     * stays null for this instance, and every storage?. call here then does nothing.
     */
    val storage: AppStorage? by lazy {
        context?.getSharedPreferences("Base", Context.MODE_PRIVATE)
                ?.let(::AppStorage)
    }

    private val profileComponent: ProfileComponent by lazy {
        ProfileComponent()
    }


    /**
     * Must be assigned before a distributor taps the switch button, because the click handler
     * calls it without checking.
     */
    lateinit var listener: ProfileSwitchListener
    /**
     * profile and type must both be set before the view is created. Otherwise onViewCreated
     * returns early and leaves the layout without listeners or data.
     */
    lateinit var profile: Profile
    lateinit var type: MemberType
    /**
     * Created in onViewCreated with an empty list and filled only by renderBalanceList.
     */
    lateinit var balanceAdapter: FlexibleAdapter<BalanceItem>
    var rank: MemberRank? = null
    var adapter: ProfilePagerAdapter? = null
    var isTransferVisible = false
    var isStatementsVisible = false
    var isGroupReceiversVisible = false


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning here also skips the listen calls, so handleEvents never receives anything for
        // a view built without data.
        if (!::profile.isInitialized || !::type.isInitialized) return

        eventManager.dispatch(NotificationsEvents.RequestNewNotifications)

        eventManager.listen(UserProfileEvents.SetViewPager::class.java)
        eventManager.listen(UserProfileEvents.UpdateInfo::class.java)
        eventManager.listen(UserProfileEvents.BalanceListUpdated::class.java)
        eventManager.listen(NotificationsEvents.ReceiveNewNotifications::class.java)

        // The adapter must exist before renderBalanceList runs at the end of this method, and
        // before any BalanceListUpdated event arrives.
        balanceAdapter = FlexibleAdapter(emptyList<BalanceItem>(), null, true)
        view.findViewById<RecyclerView>(R.id.rvBalance).adapter = balanceAdapter

        view.findViewById<Button>(R.id.switchProfile).setOnClickListener {
            // isDistributor also needs a non-null rank, so a distributor without a rank gets the
            // access error instead of a mode change.
            if (isDistributor()) {
                // The new mode is computed before the flag is toggled, so the dispatched value and
                // the flag agree. For example, from shop mode (false) the event carries true, and
                // the flag then becomes true.
                val mode = !isBackOfficeMenu
                eventManager.dispatch(MainEvents.ProfileStateSend(mode))
                isBackOfficeMenu = !isBackOfficeMenu
                if (isBackOfficeMenu) {
                    YandexMetrics.profileBackOfficeButton(storage?.deviceImei)
                } else YandexMetrics.profileShopButton(storage?.deviceImei)

                eventManager.dispatch(UserProfileEvents.RequestCurrentItem())
                listener.onClick()
            } else eventManager.dispatch(CoreEvents.Error(ErrorType.ACCESS))
        }

        // The first render picks back-office colours for distributors. Later SetViewPager events
        // re-render from the pager position instead.
        updateScreen(type == MemberType.DISTRIBUTOR)

        view.findViewById<ImageButton>(R.id.region).setOnClickListener {
            YandexMetrics.settingsRegionScreen(storage?.deviceImei)
            eventManager.dispatch(RegionEvents.OpenRegionScreen())
        }
        view.findViewById<ImageButton>(R.id.notifications).setOnClickListener {
            eventManager.dispatch(UserProfileEvents.ItemPressed("CONTROLLER_NOTIFICATIONS"))
            // The notifications item event is always dispatched. The move to the notifications
            // menu tab happens only while the app storage reports back-office mode.
            if (CoralApp.instance.storage.isInBackOffice) {
                eventManager.dispatch(
                        MainEvents.MoveToMenuItem(BottomMenuItem.Type.NOTIFICATIONS)
                )
            }
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemLogOut).setOnClickListener {
            // Fingerprint and registration flags are cleared before the logout event is
            // dispatched, so the next login starts without them.
            storage?.askPermissionUseFingerPrint = false
            storage?.activeFingerprint = false
            storage?.regNewUserFromProfile = false
            storage?.alertDialog = true
            eventManager.dispatch(AuthEvents.Logout())
            MainActivityLiveData.changeTitleBarColor.postValue(R.color.colorPrimaryGreen2)
            YandexMetrics.profileSignOut(storage?.deviceImei)
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemSettings).setOnClickListener {
            eventManager.dispatch(SettingsEvents.OpenSettings())
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemMyStructure).setOnClickListener {
            eventManager.dispatch(UserProfileEvents.ItemPressed("CONTROLLER_PROFILE_STRUCTURE"))
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemShop).setOnClickListener {
            eventManager.dispatch(UserProfileEvents.ItemPressed("CONTROLLER_PROFILE_SHOP", isGroupReceiversVisible))
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemTransfer).setOnClickListener {
            eventManager.dispatch(TransferEvents.OpenScreen())
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemMyTools).setOnClickListener {
            eventManager.dispatch(UserProfileEvents.ItemPressed("CONTROLLER_PROFILE_TOOLS", isStatementsVisible))
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemCalendar).setOnClickListener {
            val title = resources.getString(R.string.calendar_of_events)
            // The path is URL-encoded before the placeholder is replaced, because URLEncoder
            // leaves "*" as it is. For example, the events link becomes
            // "%2Fpersonal-new%2Ftools%2Fevents.php%3Flanguage%3D*", and with langId "EN" it ends
            // in "language%3Den". With no langId it ends in "ru".
            val calendarUrl = "https://${storage?.countryId?.lowercase()}.members-portal.example/restApi/webview/link/?link=${
                URLEncoder.encode(LINK_CALENDAR, "UTF-8")
                        .replace("*", storage?.langId?.lowercase() ?: "ru")
            }"
            YandexMetrics.calendarScreen(storage?.deviceImei)
            eventManager.dispatch(WebEvents.OpenUrlScreen(calendarUrl, title))
            eventManager.dispatch(FeatureEvents.CheckFeature("Calendar"))
        }

        view.findViewById<TextView>(R.id.profileItemEvents).setOnClickListener {
            eventManager.dispatch(CalendarEvents.OpenScreen())
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemNews).setOnClickListener {
            val title = resources.getString(R.string.profile_item_news)
            // Built the same way as the calendar link, from LINK_NEWS.
            val linkNews = "https://${storage?.countryId?.lowercase()}.members-portal.example/restApi/webview/link/?link=${
                URLEncoder.encode(LINK_NEWS, "UTF-8")
                        .replace("*", storage?.langId?.lowercase() ?: "ru")
            }"

            eventManager.dispatch(WebEvents.OpenUrlScreen(linkNews, title))
            eventManager.dispatch(FeatureEvents.CheckFeature("News"))
        }

        view.findViewById<ConstraintLayout>(R.id.profileItemFund).setOnClickListener {
            val title = resources.getString(R.string.profile_screen_fund)
            // Built the same way as the calendar link, from LINK_FUND.
            val linkFund = "https://${storage?.countryId?.lowercase()}.members-portal.example/restApi/webview/link/?link=${
                URLEncoder.encode(LINK_FUND, "UTF-8")
                        .replace("*", storage?.langId?.lowercase() ?: "ru")
            }"
            eventManager.dispatch(WebEvents.OpenUrlScreen(linkFund, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Coral found"))
        }
        view.findViewById<ConstraintLayout>(R.id.profileItemCoralWallet).setOnClickListener {
            eventManager.dispatch(UserProfileEvents.RequestSecurity(CodePasswordType.CORAL_WALLET))
        }

        view.findViewById<TextView>(R.id.textviewVersion).text = String.format(getString(R.string.profile_version), "2.5.1")
        view.findViewById<TextView>(R.id.textviewVersion) .text = String.format(getString(R.string.profile_version), "2.5.1")
        // Transfer and statements visibility come from profile.type. Group receivers visibility
        // comes from the separately set type field, and is passed with the shop item press.
        isTransferVisible = profile.type == MemberType.DISTRIBUTOR
        isStatementsVisible = profile.type != MemberType.CANDIDATE
        isGroupReceiversVisible = type != MemberType.CANDIDATE
        YandexMetrics.userGrade(storage?.deviceImei, rank?.title ?: "")

        // Transfer is shown only to distributors whose stored country id is neither us nor ca and
        // whose profile country is not "us". The profile country is dereferenced only when the
        // first two checks fail, so it must be non-null for those distributors.
        if (!isTransferVisible || isCountryUSA() || profile.country!!.lowercase() == "us") {
            view.findViewById<ConstraintLayout>(R.id.profileItemTransfer).gone()
        } else {
            view.findViewById<ConstraintLayout>(R.id.profileItemTransfer).visible()
        }
        // Candidates never see balances. renderBalanceList repeats this rule whenever it runs.
        if (profile.type == MemberType.CANDIDATE) {
            view.findViewById<RecyclerView>(R.id.rvBalance).gone()
        }

        renderBalanceList()
        YandexMetrics.profileScreen(storage?.deviceImei)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.SetViewPager -> updateScreen(event.currentItem == 0)
            is UserProfileEvents.UpdateInfo -> profile = event.profile
            is UserProfileEvents.BalanceListUpdated -> {
                // Only the bonus and the list are copied, so other fields of the held profile keep
                // their values.
                profile.transferBonus = event.profile.transferBonus
                profile.balanceList = event.profile.balanceList

                renderBalanceList()
            }

            is NotificationsEvents.ReceiveNewNotifications -> {
                // Checks that the badge exists first, so an event arriving without a view, or with
                // a layout lacking the badge, is ignored. An empty list hides the badge, and
                // otherwise it shows the count.
                if (view?.findViewById<TextView>(R.id.notificationsCount) != null)
                    if (event.notificationList.isNotEmpty()) {
                        view!!.findViewById<TextView>(R.id.notificationsCount).text = event.notificationList.size.toString()
                        view!!.findViewById<TextView>(R.id.notificationsCount).visible()
                    } else view?.findViewById<TextView>(R.id.notificationsCount)?.gone()
            }
        }
    }

    /**
     * Uses view!! throughout, so it may only be called while the view exists. The toolbar and the
     * button get opposite colours, and the chosen toolbar colour is also posted to the activity
     * title bar and stored in UserProfilePage.toolbarColor.
     */
    private fun updateScreen(isBackOfficeMode: Boolean) {
        if (isBackOfficeMode) {
            view!!.findViewById<ConstraintLayout>(R.id.toolbarProfile).setBackgroundResource(R.color.leadInfoStateBg)
            MainActivityLiveData.changeTitleBarColor.postValue(R.color.leadInfoStateBg)
            UserProfilePage.toolbarColor = R.color.leadInfoStateBg

            view!!.findViewById<Button>(R.id.switchProfile).apply {
                this.setBackgroundResource(R.color.colorPrimaryGreen2)
                this.text = getString(R.string.profile_screen_btn_back_office)
            }
        } else {
            view!!.findViewById<ConstraintLayout>(R.id.toolbarProfile).setBackgroundResource(R.color.colorPrimaryGreen2)
            MainActivityLiveData.changeTitleBarColor.postValue(R.color.colorPrimaryGreen2)
            UserProfilePage.toolbarColor = R.color.colorPrimaryGreen2

            view!!.findViewById<Button>(R.id.switchProfile).apply {
                this.setBackgroundResource(R.color.leadInfoStateBg)
                this.text = getString(R.string.profile_screen_btn_shop)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!::profile.isInitialized) return
        // The pager's adapter doubles as a once-only guard, so head is requested only on the first
        // resume of each view of this fragment.
        if (view?.findViewById<ViewPager2>(R.id.pager2)?.adapter == null)
            // The callback can arrive after the view is destroyed or the fragment is detached,
            // which is why it checks both view and isAdded before touching views.
            profileComponent.head { resp ->
                if (view == null || !isAdded) return@head
                if (resp.status) {
                    // Sorts the response list in place by CONSULTANT, so the pager pages follow
                    // that order.
                    resp.HEADS.sortBy { it?.CONSULTANT }

                    // The adapter gets both the profile and the sorted list. The page count used
                    // later comes from adapter.itemCount, not from HEADS.size.
                    adapter = ProfilePagerAdapter(requireActivity(), profile, resp.HEADS)
                    view!!.findViewById<ViewPager2>(R.id.pager2)?.adapter = adapter

                    // This drag-handling callback is registered only when the list is non-empty.
                    // pageCount is captured once from HEADS.size.
                    if (resp.HEADS.isNotEmpty()) {
                        val pageCount = resp.HEADS.size

                        view!!.findViewById<ViewPager2>(R.id.pager2)
                                .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                                    // The callback compares the last selected position and scroll
                                    // state recorded by the two methods below. When the user drags
                                    // while page 0 is selected, it jumps to pageCount. When the
                                    // user drags while page pageCount is selected, it jumps to 0.
                                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                                        // wrap around when the user drags past the first or last page
                                        if (myState == ViewPager2.SCROLL_STATE_DRAGGING && currentPosition == position && currentPosition == 0) {
                                            view!!.findViewById<ViewPager2>(R.id.pager2).currentItem = pageCount
                                        } else if (myState == ViewPager2.SCROLL_STATE_DRAGGING && currentPosition == position) {
                                            if (currentPosition == pageCount) view!!.findViewById<ViewPager2>(R.id.pager2).currentItem = 0
                                        }
                                        super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                                    }

                                    override fun onPageSelected(position: Int) {
                                        currentPosition = position
                                        super.onPageSelected(position)
                                    }

                                    // Starts at 0, which is ViewPager2.SCROLL_STATE_IDLE, so
                                    // nothing jumps before the first state change.
                                    private var myState: Int = 0
                                    private var currentPosition: Int = 0

                                    override fun onPageScrollStateChanged(state: Int) {
                                        myState = state
                                        super.onPageScrollStateChanged(state)
                                    }
                                })
                    }

                    view!!.findViewById<IndicatorView>(R.id.indicator_view).apply {
                        // set indicator attrs
                        val titleText: String? = when (profile.type) {
                            MemberType.DISTRIBUTOR, MemberType.CONSUMER -> profile.rank?.shortTitle
                            else -> profile.type.title
                        }
                        // The bottom margin is 16dp when a label exists and 0dp when it is null or
                        // empty.
                        if (titleText != null && titleText.isNotEmpty()) {
                            setMargins(Metrics.dpToPx(10), Metrics.dpToPx(16), Metrics.dpToPx(10), Metrics.dpToPx(16))
                        } else setMargins(Metrics.dpToPx(10), Metrics.dpToPx(16), Metrics.dpToPx(10), Metrics.dpToPx(0))

                        setSliderColor(Color.parseColor("#80FF585D"), Color.parseColor("#FFFF585D"))
                        setSliderHeight(resources.getDimension(R.dimen._5sdp))
                        setSliderWidth(resources.getDimension(R.dimen._5sdp))
                        setBackgroundColor(ContextCompat.getColor(context, R.color.profileLightGreyBg))
                        setSlideMode(0)
                        setIndicatorStyle(0)

                        // The indicator size follows the adapter's item count, and the indicator
                        // must be refreshed afterwards to redraw.
                        setPageSize(view!!.findViewById<ViewPager2>(R.id.pager2).adapter!!.itemCount)
                        notifyDataChanged()
                    }

                    // With a single page the indicator is hidden and the block below gets 8dp top
                    // padding instead.
                    if (view!!.findViewById<ViewPager2>(R.id.pager2)?.adapter?.itemCount == 1) {
                        view!!.findViewById<RelativeLayout>(R.id.indicatorLayout).gone()
                        view!!.findViewById<View>(R.id.include_fragment_block).setPadding(0, Metrics.dpToPx(8), 0, 0)
                    } else view!!.findViewById<RelativeLayout>(R.id.indicatorLayout).visible()


                    // This second callback is always registered on success. It forwards scroll and
                    // selection to the indicator so the dots track the pager.
                    view!!.findViewById<ViewPager2>(R.id.pager2)
                            .registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                                    super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                                    view!!.findViewById<IndicatorView>(R.id.indicator_view).onPageScrolled(position, positionOffset, positionOffsetPixels)
                                }

                                override fun onPageSelected(position: Int) {
                                    super.onPageSelected(position)
                                    view!!.findViewById<IndicatorView>(R.id.indicator_view).onPageSelected(position)
                                }
                            })
                }

                // Runs whether or not the response status was true, so the spinner is replaced by
                // the content after 500 ms in both cases. The view?. calls make it do nothing if
                // the view is gone by then.
                Handler(requireContext().mainLooper).postDelayed({
                    view?.findViewById<ProgressBar>(R.id.progressBar)?.gone()
                    view?.findViewById<LinearLayout>(R.id.contentLayout)?.visible()
                }, 500)
            }
    }

    /**
     * Does nothing without the RecyclerView. For non-candidates it builds the list and shows it
     * only when the list is non-empty, so an empty result leaves the previous data and visibility
     * unchanged.
     */
    private fun renderBalanceList() {
        if (view?.findViewById<RecyclerView>(R.id.rvBalance) != null)
            if (!isCandidate()) {
                val balanceItems: MutableList<BalanceItem> = mutableListOf()

                // The transfer bonus becomes the first row, with empty strings in the other two
                // Balance fields, under the same distributor and country rule as the transfer
                // item. For example, bonus "100" plus two balances gives three rows.
                if (!profile.transferBonus.isNullOrEmpty()) {
                    if (profile.type == MemberType.DISTRIBUTOR && !isCountryUSA() && profile.country!!.lowercase() != "us")
                        balanceItems.add(BalanceItem(Balance("", "", profile.transferBonus)))
                }
                profile.balanceList?.forEach { balanceItems.add(BalanceItem(it)) }

                if (balanceItems.isNotEmpty()) {
                    balanceAdapter.updateDataSet(balanceItems)
                    view!!.findViewById<RecyclerView>(R.id.rvBalance).visible()
                }
            } else view!!.findViewById<RecyclerView>(R.id.rvBalance)?.gone()
    }

    /**
     * True when the stored country id, ignoring case, is "us" or "ca". It is false when storage or
     * the country id is null.
     */
    private fun isCountryUSA(): Boolean {
        return storage?.countryId?.lowercase() == "us" || storage?.countryId?.lowercase() == "ca"
    }

    private fun isConsumer(): Boolean {
        return profile.type == MemberType.CONSUMER
    }

    /**
     * Requires both the distributor type and a non-null rank.
     */
    private fun isDistributor(): Boolean {
        return profile.type == MemberType.DISTRIBUTOR && profile.rank != null
    }

    private fun isCandidate(): Boolean {
        return profile.type == MemberType.CANDIDATE
    }

    /**
     * Passes the stored mobile access token to the head request. onSuccess is given as the success
     * handler, while the failure handler only converts the error to a string.
     */
    class ProfileComponent : BackendComponent() {
        fun head(onSuccess: (HeadResponse) -> Unit) {
            exec(
                    CoralApp.instance.backend.info.head(CoralApp.instance.storage.mobileAccessToken),
                    null,
                    { onSuccess(it) },
                    callbackOnFailure = { it.toString() }
            )
        }
    }
}
