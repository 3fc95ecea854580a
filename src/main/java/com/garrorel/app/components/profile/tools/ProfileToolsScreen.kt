package com.garrorel.app.components.profile.tools

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.feature.FeatureEvents
import com.garrorel.app.components.files.FilesEvents
import com.garrorel.app.components.offices.SalesOfficesEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.support.SupportEvents
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.DataScreen
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.utils.Files
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import kotlinx.android.synthetic.main.screen_tools.view.*
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * profile is passed on when registering a new user and decides the switch row title;
 * isItemsVisible only takes part in the statements row visibility.
 */
class ProfileToolsScreen(val profile: Profile, private val isItemsVisible: Boolean): DataScreen() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View = inflater.inflate(R.layout.screen_tools, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        // Uses the same toolbar background as UserProfilePage.
        requireView().toolbar.setBackgroundResource(UserProfilePage.toolbarColor)
        requireView().back.setOnClickListener {
            closeSelf()
        }
        requireView().regItem.setOnClickListener {
            // The storage flag is set before the dispatch, so whatever handles RegistrateNewUser
            // can already read it.
            storage.regNewUserFromProfile = true
            eventManager.dispatch(UserProfileEvents.RegistrateNewUser(profile))
        }

        requireView().myPromoItem.setOnClickListener {
            val title = resources.getString(R.string.webview_screen_title_my_promo)
            // Requires a stored country, because !! throws a NullPointerException when countryId
            // is null.
            val countryId = storage.countryId!!.toLowerCase()
            // URLEncoder leaves '*' untouched, so encoding first and replacing afterwards works:
            // /personal-new/tools/mypromo/?language=* becomes
            // %2Fpersonal-new%2Ftools%2Fmypromo%2F%3Flanguage%3D*, and langId "EN" turns the tail
            // into %3Flanguage%3Den.
            val url = URLEncoder.encode(LINK_MY_PROMO, "UTF-8")
            // Falls back to "us" when no language is stored.
            val language = (storage?.langId?.toLowerCase() ?: "us")
            val replacedUrl = url.replace("*", language)
            val fullUrl = "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${
                replacedUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))

            // The feature check is dispatched after the open event, with a fixed feature name for
            // this row.
            eventManager.dispatch(FeatureEvents.CheckFeature("My promo"))
        }

        requireView().fileStorageItem.setOnClickListener {
            // Reports the file warehouse screen to metrics with the stored device IMEI before the
            // files screen is opened.
            YandexMetrics.fileWarehouseScreen(storage?.deviceImei)
            eventManager.dispatch(FilesEvents.OpenScreen())
        }

        requireView().statementsItem.setOnClickListener {
            val title = getString(R.string.profile_backoffice_menu_statements_title)
            val countryId = storage?.countryId?.toLowerCase()
            val langId = storage?.langId?.toLowerCase() ?: "us"
            // The path is written already percent-encoded instead of going through URLEncoder, and
            // only the language is spliced in, so langId "ru" ends it with language%3Dru.
            val fullUrl = "%2Fpersonal-new%2Ftools%2Fstatements%2F%3Flanguage%3D$langId"
            val url =
                "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${fullUrl}"
            // Metrics are reported before the web screen is opened.
            YandexMetrics.myStatementScreen(storage?.deviceImei)
            eventManager.dispatch(WebEvents.OpenUrlScreen(url, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("My statements"))
        }

        requireView().subscriptionsItem.setOnClickListener {
            val title = getString(R.string.tools_subscriptions)
            val countryId = storage?.countryId?.toLowerCase()
            val langId = storage?.langId?.toLowerCase()
            // Uses the same pre-encoded form as the statements row, but langId has no "us"
            // fallback here.
            val fullUrl = "%2Fpersonal-new%2Ftools%2Fsubscribe%2F%3Flanguage%3D$langId"
            val url =
                "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${fullUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(url, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Subscriptions"))
        }

        requireView().personalDataItem.setOnClickListener {
            val title = getString(R.string.tools_personal_data)
            val countryId = storage?.countryId?.toLowerCase()
            val url = URLEncoder.encode(LINK_PERSONAL_DATA, "UTF-8")
            val language = (storage?.langId?.toLowerCase() ?: "us")
            val replacedUrl = url.replace("*", language)
            val fullUrl =
                "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${replacedUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Personal data"))
        }

        requireView().marketingPlanItem.setOnClickListener {
            val title = getString(R.string.tools_marketing_plan)
            // Both country and language must be stored, since either !! throws on null. The path
            // resolves to /images/documents/marketing-plan/plan_<lang>.pdf, so language "RU" gives
            // plan_ru.pdf.
            val countryId = storage.countryId!!.toLowerCase()
            val url = URLEncoder.encode(LINK_MARKETING_PLAN, "UTF-8")
            val language = (storage.langId!!.toLowerCase())
            val replacedUrl = url.replace("*", language)
            val fullUrl =
                "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${replacedUrl}"
            // The link is not opened in a web screen; the title is passed on as the fallback file
            // name for the download.
            checkForWriteExternalStoragePermission(title, fullUrl)
        }

        requireView().referrerProfileItem.setOnClickListener {
            val title = getString(R.string.tools_referrer_profile)
            val countryId = storage?.countryId?.toLowerCase()
            val url = URLEncoder.encode(LINK_REFERRER_PROFILE, "UTF-8")
            val language = (storage?.langId?.toLowerCase() ?: "us")
            val replacedUrl = url.replace("*", language)
            val fullUrl = "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${
                replacedUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Recomender profile"))
        }

        requireView().rewardItem.setOnClickListener {
            val title = getString(R.string.tools_reward)
            val countryId = storage?.countryId?.toLowerCase()
            val url = URLEncoder.encode(LINK_REWARD, "UTF-8")
            val language = (storage?.langId?.toLowerCase() ?: "us")
            val replacedUrl = url.replace("*", language)
            val fullUrl = "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${
                replacedUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Receiving remuneration"))
        }

        requireView().referalLinkItem.setOnClickListener {
            eventManager.dispatch(SupportEvents.OpenInviteScreen())
        }

        requireView().salesOfficesItem.setOnClickListener {
            eventManager.dispatch(SalesOfficesEvents.OpenSalesOffices())
        }

        requireView().supportItem.setOnClickListener {
            eventManager.dispatch(SupportEvents.OpenSupport())
        }

        requireView().moveToUSAItem?.setOnClickListener {
            val title = getString(R.string.webview_screen_title_move_to_usa)
            // LINK_MOVE_TO_USA has no * placeholder, so it is only encoded and no language is
            // added.
            val url = URLEncoder.encode(LINK_MOVE_TO_USA, "UTF-8")
            val countryId = storage?.countryId?.toLowerCase()
            val fullUrl = "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${url}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))
        }

        requireView().screenProfileOpportunities.setOnClickListener {
            val title = resources.getString(R.string.webview_screen_title_opportunities)
            val countryId = storage?.countryId?.toLowerCase()
            val url = URLEncoder.encode(LINK_OPPORTUNITIES, "UTF-8")
            val language = (storage?.langId?.toLowerCase() ?: "us")
            val replacedUrl = url.replace("*", language)
            val fullUrl = "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${
                replacedUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Possibilities"))
        }

        requireView().helpItem.setOnClickListener {
            val title = resources.getString(R.string.profile_screen_title_help)
            val countryId = storage?.countryId?.toLowerCase()
            val url = URLEncoder.encode(LINK_HELP, "UTF-8")
            val language = (storage?.langId?.toLowerCase() ?: "us")
            val replacedUrl = url.replace("*", language)
            val fullUrl = "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${
                replacedUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Support"))
        }

        requireView().screenProfileAboutCompany.setOnClickListener {
            val title = resources.getString(R.string.webview_screen_title_about_company)
            val countryId = storage?.countryId?.toLowerCase()
            val url = URLEncoder.encode(LINK_ABOUT_COMPANY, "UTF-8")
            val language = (storage?.langId?.toLowerCase() ?: "us")
            val replacedUrl = url.replace("*", language)
            val fullUrl = "https://${countryId}.vendor-portal.example/restApi/webview/link/?link=${
                replacedUrl}"
            eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, title))

            eventManager.dispatch(FeatureEvents.CheckFeature("Company"))
        }

        // The statements row needs both the caller's flag and a country other than US or Canada.
        if (isItemsVisible && !isCountryUSA()) {
            requireView().statementsItem.visible()
        } else {
            requireView().statementsItem.gone()
        }

        // Runs before configureButtonsForUS, so this row's visibility is already set even if that
        // call throws.
        if (isCountryUSA()) {
            requireView().moveToUSAItem.visible()
        } else {
            requireView().moveToUSAItem.gone()
        }

       // Besides the base screen's safe wrapper, the inner try/catch swallows any Throwable. A
       // failure therefore leaves the switch row as far as it got configured, and the rest of the
       // screen keeps working.
       safe(
            callback = {
                try {
                    configureButtonsForUS()
                } catch (e: Throwable) {
                    // failures while configuring these buttons are ignored
                }
            }
        )

    }

    private fun isConsumer(): Boolean {
        return profile.type == MemberType.CONSUMER
    }

    private fun isCandidate(): Boolean {
        return profile.type == MemberType.CANDIDATE
    }

    // Canada is treated the same as the US here
    private fun isCountryUSA(): Boolean {
        // The check ignores case because both sides are lowercased, and a null countryId yields
        // false.
        return (storage?.countryId?.toLowerCase() == "us" || storage?.countryId?.toLowerCase() == "ca")
    }

    /**
     * Shows and titles the switch row only for US or Canada and hides it otherwise. The click
     * listener is attached only in the visible case.
     */
    private fun configureButtonsForUS() {
        if (isCountryUSA()) {
            requireView().moveToUSAItem?.visible()

            // Consumers and candidates get the switch-to-distributor title, and every other member
            // type gets switch-to-customer. The same text is reused as the web screen title.
            val titleDistributor =  if (isConsumer() || isCandidate()) getString(R.string.webview_screen_title_switch_to_distributor)
            else getString(R.string.webview_screen_title_switch_to_customer)
            requireView().screenProfileSwitchToDistributorTitle.text = titleDistributor
            requireView().switchToDistributorItem.visible()

            requireView().switchToDistributorItem.setOnClickListener {
                // LINK_SWITCH_TO_DISTRIBUTOR contains no *, so the replace below leaves the
                // encoded path unchanged.
                val url = URLEncoder.encode(LINK_SWITCH_TO_DISTRIBUTOR, "UTF-8")
                val language = storage?.countryId?.toLowerCase() ?: "us"
                val replacedUrl = url.replace("*", language)
                val fullUrl = "https://${storage?.countryId?.toLowerCase()}.vendor-portal.example/restApi/webview/link/?link=${
                    replacedUrl}"
                eventManager.dispatch(WebEvents.OpenUrlScreen(fullUrl, titleDistributor))
            }

        } else {
            requireView().moveToUSAItem?.gone()
            requireView().switchToDistributorItem?.gone()
        }
    }

    private fun checkForWriteExternalStoragePermission(fileName: String, link: String) {
        // Dexter checks WRITE_EXTERNAL_STORAGE: a grant leads to saveFile with the same name and
        // link, and a denial shows a short toast.
        Dexter.withContext(requireContext())
            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    saveFile(fileName, link)
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                    Toast.makeText(requireContext(), getString(R.string.price_list_denied), Toast.LENGTH_SHORT).show()
                }

                override fun onPermissionRationaleShouldBeShown(
                    request: PermissionRequest?,
                    token: PermissionToken?
                ) {
                    // Continues the request right away instead of showing an explanation first, so
                    // the system permission prompt proceeds.
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    private fun saveFile(fileName: String, link: String) {
        // These values are shared between the two async blocks. from fills them from the response
        // headers and to reads them, so to relies on running after from.
        var currentFileName = ""
        var mimeType = ""

        // One connection is opened only to read headers. The file itself is then fetched from the
        // same link by Files.downloadFile.
        async(
            from = {
                val url = URL(link)
                url.openConnection().apply {
                    // Takes the first Content-Disposition value and keeps the text between
                    // filename=" and the first dot, so attachment; filename="plan_ru.pdf" gives
                    // plan_ru. With no such header, the passed-in title is used instead.
                    val name = headerFields["Content-Disposition"]?.get(0)?.substringAfter("filename=\"")?.substringBefore(".")
                    currentFileName = name ?: fileName
                    // A missing Content-Type leaves mimeType as an empty string for
                    // Files.downloadFile.
                    mimeType = headerFields["Content-Type"]?.get(0) ?: ""
                    (this as? HttpURLConnection)?.disconnect()
                }
            },
            to = {
                Files.downloadFile(link, currentFileName, requireContext(), mimeType, getString(R.string.marketing_plan_downloaded))
            }
        )
    }

    /**
     * These paths are relative to the country's portal host. A * marks where the lowercased
     * language code is inserted after encoding, and paths without * get no language.
     */
    companion object {
        const val LINK_MOVE_TO_USA = "/personal-new/tools/move-to-usa/"
        const val LINK_SWITCH_TO_DISTRIBUTOR = "/personal-new/tools/statements_redirection.php"
        const val LINK_MY_PROMO = "/personal-new/tools/mypromo/?language=*"
        const val LINK_PERSONAL_DATA = "/personal-new/tools/profile/?language=*"
        const val LINK_MARKETING_PLAN = "/images/documents/marketing-plan/plan_*.pdf"
        const val LINK_REFERRER_PROFILE = "/personal-new/tools/recommended/?language=*"
        const val LINK_REWARD = "/faq/ip/?language=*"
        const val LINK_OPPORTUNITIES = "/possibilities/?language=*"
        const val LINK_HELP = "/help/?language=*"
        const val LINK_ABOUT_COMPANY = "/company/?language=*"
    }

}
