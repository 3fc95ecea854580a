/*
 * Shows a wallet menu whose rows each open a destination: bonus movement opens its own screen, and
 * the other rows open web pages through event dispatches on eventManager. The URLs for those pages
 * are built from the country and language ids held in AppStorage. The profile field, set directly
 * or by a wallet profile event, decides which rows updateGui shows. Error events with codes 400 or
 * 404 stop the progress bar.
 */
package com.garrorel.app.components.wallet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.bonuses.BonusesMovementEvents
import com.garrorel.app.components.feature.FeatureEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType
import com.garrorel.app.utils.AppStorage
import java.net.URLEncoder
import java.util.Locale

class WalletScreen : BaseScreen() {
    companion object {
        /**
         * The asterisk marks where the language code goes, and it is filled in only after the link
         * has been URL-encoded.
         */
        const val LINK_CORAL_SAFE = "/personal-new/wallet/coral-safe/?language=*"
    }

    var profile: Profile? = null

    /**
     * The lazy value is computed on first access and then cached, even when it is null. Access it
     * only once the screen has a context, or it stays null for the screen's life.
     */
    val storage: AppStorage? by lazy {
        context?.run {
            AppStorage(
                getSharedPreferences("Base", Context.MODE_PRIVATE)
            )
        }
    }

    /**
     * Lowercased with the default locale so the id can be used as a host prefix in the URLs built
     * below.
     */
    fun country(): String? = storage?.countryId?.lowercase(Locale.getDefault())

    fun langid(): String? = storage?.langId?.lowercase(Locale.getDefault())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.screen_wallet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setClosable(true)

        // The back arrow closes this screen.
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { closeSelf() }

        requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletBonusesMovement)
            .setOnClickListener {
                // The analytics call is made before the dispatch, so it is logged even if opening
                // the screen fails.
                YandexMetrics.walletBonusMovement(storage?.deviceImei)
                eventManager.dispatch(BonusesMovementEvents.OpenBonusMovementScreen())
            }

        // These are read once, when the view is created, so the three rows below use the ids
        // stored at that moment, not at click time.
        val country = country()
        val langid = langid()
        requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletMoneyTransfer)
            .setOnClickListener {
                val title = getString(R.string.profile_coral_wallet_transfer_bonus_title)
                // The host is the lowercased country id. The link parameter is an already
                // percent-encoded relative path, with langid appended as its language value.
                val url =
                    "https://$country.coral.club/restApi/webview/link/?link=%2Fpersonal-new%2Fwallet%2Fcash_manager%2F%3Flanguage%3D$langid"

                YandexMetrics.walletBonusTransfer(storage?.deviceImei)
                eventManager.dispatch(
                    WebEvents.OpenUrlScreen(
                        url,
                        title,
                    )
                )
                // The feature check is dispatched after the web page has been requested, so the
                // two happen in that order.
                eventManager.dispatch(FeatureEvents.CheckFeature("Bonus transfer"))
            }


        requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletBonusCountry)
            .setOnClickListener {
                val title = getString(R.string.profile_coral_wallet_bonus_country_title)
                val url =
                    "https://$country.coral.club/restApi/webview/link/?link=%2Fpersonal-new%2Fwallet%2FBRep%2F%3Flanguage%3D$langid"

                YandexMetrics.walletBonusRegions(storage?.deviceImei)
                eventManager.dispatch(
                    WebEvents.OpenUrlScreen(
                        url,
                        title
                    )
                )
                eventManager.dispatch(FeatureEvents.CheckFeature("Bonus by country"))
            }

        requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletDetailBonus)
            .setOnClickListener {
                val title = getString(R.string.profile_coral_wallet_detailing_bonus_title)
                val url =
                    "https://$country.coral.club/restApi/webview/link/?link=%2Fpersonal-new%2Fwallet%2FBPRep%2F%3Flanguage%3D$langid"

                YandexMetrics.walletBonusDiscountDetail(storage?.deviceImei)
                eventManager.dispatch(
                    WebEvents.OpenUrlScreen(
                        url,
                        title
                    )
                )
                eventManager.dispatch(FeatureEvents.CheckFeature("Bonus detail"))
            }

        requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletCoralSafe)
            .setOnClickListener {
                val title = getString(R.string.wallet_coral_safe)
                // Unlike the other rows, this one reads the country and language at click time. If
                // no language is stored, it falls back to "us".
                val country = storage?.countryId?.lowercase(Locale.getDefault())
                // URLEncoder leaves "*" unescaped while turning "/", "?" and "=" into %2F, %3F and
                // %3D. That is why the replace below still finds the asterisk. With "de", the link
                // ends in %3Flanguage%3Dde.
                val link = URLEncoder.encode(LINK_CORAL_SAFE, "UTF-8")
                val language = (storage?.langId?.lowercase(Locale.getDefault()) ?: "us")

                eventManager.dispatch(
                    WebEvents.OpenUrlScreen(
                        "https://$country.coral.club/restApi/webview/link/?link=${
                            link.replace(
                                "*",
                                language
                            )
                        }",
                        title
                    )
                )
                eventManager.dispatch(FeatureEvents.CheckFeature("Coral safe"))
            }

        // Subscribes to error and wallet profile events, which handleEvents below processes.
        eventManager.listen(CoreEvents.Error::class.java, this)
        eventManager.listen(UserProfileEvents.CoralWallet::class.java)

        // If no profile has been set yet, this call changes nothing, and the layout's default
        // visibility stays in place.
        updateGui()
    }

    private fun updateGui() {
        // The three bonus rows are shown only for a member who is not a candidate, whose rank is
        // not null and whose rank is not CUSTOMER. Every other profile hides them.
        profile?.also { profile ->
            if (profile.type != MemberType.CANDIDATE && profile.rank != null && profile.rank != MemberRank.CUSTOMER) {
                requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletBonusesMovement)
                    .visible()

                requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletBonusCountry)
                    .visible()

                requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletMoneyTransfer)
                    .visible()
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletBonusesMovement)
                    .gone()

                requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletBonusCountry)
                    .gone()

                requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletMoneyTransfer)
                    .gone()
            }

            // Bonus detailing is shown only for these countries
            when (profile.country?.lowercase(Locale.getDefault())) {
                "gb", "hu", "it", "lt",
                "lv", "ru", "ua", "ro",
                "cz", "bg", "es", "pl",
                "ee", "il", "de", "us",
                "fr", "ge", "kz", "by" -> {
                    // For example, a profile country of "DE" is lowercased to "de", which matches
                    // the list, so the detail row is shown.
                    requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletDetailBonus)
                        .visible()
                }
                // Unknown country leaves the visibility unchanged
                null -> Unit
                else -> {
                    // Any other non-null country, such as "fr-ca", hides the detail row.
                    requireView().findViewById<ConstraintLayout>(R.id.screenCoralWalletDetailBonus)
                        .gone()
                }
            }
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.CoralWallet -> {
                // Stores the profile before redrawing, because updateGui reads the field and not
                // the event.
                profile = event.profile
                updateGui()
            }

            is CoreEvents.Error -> {
                // Errors with no backend error or no HTTP code are ignored here.
                event.backendError?.httpCode?.let {
                    when (it) {
                        // Only 400 and 404 stop the progress bar. Other codes fall through and are
                        // left without handling.
                        400, 404 -> {
                            safe {}
                            // Stops the loader after the safe call has run.
                            eventManager.dispatch(LoaderEvents.StopProgressBar())
                        }
                    }
                }
            }

            else -> super.handleEvents(event)
        }
    }
}
