/*
 * Shows the member-structure menu of a profile: a toolbar with back navigation and three entries,
 * each of which opens a web page built from the stored country and language through
 * WebEvents.OpenUrlScreen. The reports and personal-data entries also dispatch
 * FeatureEvents.CheckFeature with a label. The personal-data and event-participants entries call
 * YandexMetrics.personalDataScreen with the stored device IMEI. The event-participants entry is
 * made visible only for profiles ranked at or above GOLD_DIRECTOR, so profileInStructure must be
 * set before the view is created for that check to see it.
 */
package com.garrorel.app.components.profile.structure

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.feature.FeatureEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.utils.AppStorage
import java.util.Locale

class ProfileStructureScreen : BaseScreen() {

    var profileInStructure: Profile? = null
    /**
     * Built on first access from the Base shared preferences in private mode (0); if the screen
     * has no context at that moment it is null, and because lazy caches the result it stays null.
     */
    val storage by lazy { context?.let { AppStorage(it.getSharedPreferences("Base", 0)) } }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_my_structure, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        // Init toolbar
        requireView().findViewById<FrameLayout>(R.id.toolbar)
            .setBackgroundResource(UserProfilePage.toolbarColor)

        requireView().findViewById<ImageView>(R.id.back)
            .setOnClickListener { closeSelf() }

        requireView().findViewById<ConstraintLayout>(R.id.reportsItem)
            .setOnClickListener {
                val title = getString(R.string.my_report)
                val domain = storage?.countryId?.lowercase(Locale.getDefault())
                val language = storage?.langId?.lowercase(Locale.getDefault())
                // The inner path is already percent-encoded, with only the lowercased language
                // appended, so it goes into the outer link parameter unchanged.
                val requestUrl = "%2Fpersonal-new%2Fstructure%2Freports%2F%3Flanguage%3D$language"
                val link = "https://$domain.company.example/restApi/webview/link/?link=$requestUrl"

                eventManager.dispatch(WebEvents.OpenUrlScreen(link, title))
                eventManager.dispatch(FeatureEvents.CheckFeature("Structure reports"))
            }

        requireView().findViewById<ConstraintLayout>(R.id.personalDataItem)
            .setOnClickListener {
                val title = getString(R.string.structure_personal_data)
                val domain = storage?.countryId?.lowercase(Locale.getDefault())
                val language = storage?.langId?.lowercase(Locale.getDefault())
                val requestUrl =
                    "%2Fpersonal-new%2Fstructure%2Freports%2FCoRep%3Flanguage%3D$language"
                val link = "https://$domain.company.example/restApi/webview/link/?link=$requestUrl"
                YandexMetrics.personalDataScreen(storage?.deviceImei)
                eventManager.dispatch(WebEvents.OpenUrlScreen(link, title))
                eventManager.dispatch(FeatureEvents.CheckFeature("Structure contackts"))
            }

        val memberRank = profileInStructure?.rank
        // Ranks are compared by their numeric value; a missing profile or rank leaves the entry as
        // the layout defines it.
        if (memberRank != null && memberRank.value >= MemberRank.GOLD_DIRECTOR.value) {
            requireView().findViewById<ConstraintLayout>(R.id.eventParticipants).visible()
        }

        // The listener is attached whatever the rank, so the entry can be tapped whenever it is
        // visible.
        requireView().findViewById<ConstraintLayout>(R.id.eventParticipants)
            .setOnClickListener {
                val title = getString(R.string.event_participants)
                val domain = storage?.countryId?.lowercase(Locale.getDefault())
                val language = storage?.langId?.lowercase(Locale.getDefault())
                val requestUrl = "%2Fpersonal-new%2Fstructure%2FeventMembers%2F%3Flanguage%3D$language"
                val link = "https://$domain.company.example/restApi/webview/link/?link=$requestUrl"
                YandexMetrics.personalDataScreen(storage?.deviceImei)
                eventManager.dispatch(WebEvents.OpenUrlScreen(link, title))
            }
    }

}
