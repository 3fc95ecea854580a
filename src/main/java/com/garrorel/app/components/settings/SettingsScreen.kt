/*
 * Builds the settings page from a profile, stored preferences and two preloaded responses, and
 * turns taps into events on the screen's event manager instead of acting on them directly.
 * onViewCreated wires the views and listeners, then fills the subscription and contact lists from
 * the subscriptions and infoResponse fields. Those two fields are lateinit and must be assigned
 * before the view is created. Replies come back through handleEvents, which ends loading states,
 * replaces infoResponse and redraws. Changing the avatar runs as a chain: storage permission
 * request, then the image picker, then a local bitmap update and a multipart upload event.
 */
package com.garrorel.app.components.settings

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsEvents
import com.garrorel.app.components.settings.language.LanguagesEvents
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.InfoResponse
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.data.SubscribeResponse
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.FileChooserUtils
import com.garrorel.app.views.SwitchView

import de.hdodenhof.circleimageview.CircleImageView

import eu.davidea.flexibleadapter.FlexibleAdapter

import java.io.FileNotFoundException
import java.net.URLEncoder

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SettingsScreen(
    val storage: AppStorage,
    val profile: Profile
) : BaseScreen() {

    companion object {
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
         * only this screen's storage request opens the picker.
         */
        private const val STORAGE_PERMISSION_CODE = 911
        /**
         * The asterisk survives URLEncoder.encode unchanged, so it can still be replaced after
         * encoding; the path ends as "...%3Flanguage%3D*" and then becomes "...%3Flanguage%3Den"
         * when langId is "EN".
         */
        const val LINK_REFERRER_PROFILE = "/personal-new/tools/recommended/?language=*"
    }

    var showCode = false
    /**
     * These four lateinit fields are read during onViewCreated and onResume; reading subscriptions
     * or infoResponse before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var subscriptionsAdapter: FlexibleAdapter<SubscriptionItem>
    lateinit var contactsAdapter: FlexibleAdapter<ContactItem>
    lateinit var subscriptions: SubscribeResponse
    lateinit var infoResponse: InfoResponse
    /**
     * Written only by copyAssistantData.
     */
    private var myClip: ClipData? = null
    private var myClipboard: ClipboardManager? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.page_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        // Registers the five event types that handleEvents branches on.
        eventManager.listen(SettingsEvents.Subscribed::class.java)
        eventManager.listen(SettingsEvents.UpdateSettingsScreen::class.java)
        eventManager.listen(SettingsEvents.SwitchesUpdated::class.java)
        eventManager.listen(LanguagesEvents.LanguagesUpdated::class.java)
        eventManager.listen(CodePasswordSettingsEvents.UpdateCodePasswordStatus::class.java)

        // StopSettingsController is dispatched before closeSelf, while the screen is still
        // attached.
        view.findViewById<ImageView>(R.id.backSettings).setOnClickListener {
            eventManager.dispatch(SettingsEvents.StopSettingsController)

            closeSelf()
        }

        // setProfileInfo calls setContacts again, so on creation the contacts adapter is built
        // twice and the second one stays attached.
        setupRecyclerView()

        setProfileInfo()

        view.findViewById<FrameLayout>(R.id.toolbar).setBackgroundResource(UserProfilePage.toolbarColor)

        // With no bitmap the layout's default avatar image stays.
        if (profile.avatarBitmap != null) {
            view.findViewById<CircleImageView>(R.id.screenProfileAvatar).setImageBitmap(profile.avatarBitmap)
        }

        view.findViewById<ConstraintLayout>(R.id.settingsItemTags).setOnClickListener {
            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_TAGS"))
        }
        view.findViewById<TextView>(R.id.settingsItemProfile).setOnClickListener {
            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_PROFILE"))
        }
        view.findViewById<TextView>(R.id.settingsItemNotifications).setOnClickListener {
            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_NOTIFICATIONS"))
        }
        view.findViewById<ConstraintLayout>(R.id.settingsItemPersonalData).setOnClickListener {
            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_PERSONAL_DATA"))
        }
        view.findViewById<ConstraintLayout>(R.id.settingsItemLanguageAndRegion).setOnClickListener {
            YandexMetrics.settingsRegionScreen(storage.deviceImei)

            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_REGIONS"))
        }

        // startLoad stays on until stopLoad runs from a SwitchesUpdated or UpdateSettingsScreen
        // event; the checked state is sent as 1 or 0.
        view.findViewById<SwitchView>(R.id.settingsHideEmailSwitch).setOnClickSwitch {
            view.findViewById<SwitchView>(R.id.settingsHideEmailSwitch).startLoad()

            val hideSwitchChecked = if (view.findViewById<SwitchView>(R.id.settingsHideEmailSwitch).isSwitchChecked) 1 else 0

            // Only hideEmail is set in this PersonalData, so the other privacy fields keep their
            // constructor defaults; a checked switch sends hideEmail = 1 with type PRIVACY.
            eventManager.dispatch(
                SettingsEvents.UpdatePersonalData(
                    PersonalData(
                        hideEmail = hideSwitchChecked
                    ), PersonalDataType.PRIVACY
                )
            )
        }
        view.findViewById<SwitchView>(R.id.settingsHidePhoneSwitch).setOnClickSwitch {
            view.findViewById<SwitchView>(R.id.settingsHidePhoneSwitch).startLoad()

            val hideSwitchChecked = if (view.findViewById<SwitchView>(R.id.settingsHidePhoneSwitch).isSwitchChecked) 1 else 0

            eventManager.dispatch(
                SettingsEvents.UpdatePersonalData(
                    PersonalData(
                        hideMobile = hideSwitchChecked
                    ), PersonalDataType.PRIVACY
                )
            )
        }
        view.findViewById<SwitchView>(R.id.settingsHideMessengersSwitch).setOnClickSwitch {
            view.findViewById<SwitchView>(R.id.settingsHideMessengersSwitch).startLoad()

            val hideSwitchChecked = if (view.findViewById<SwitchView>(R.id.settingsHideMessengersSwitch).isSwitchChecked) 1 else 0

            eventManager.dispatch(
                SettingsEvents.UpdatePersonalData(
                    PersonalData(
                        hideMessenger = hideSwitchChecked
                    ), PersonalDataType.PRIVACY
                )
            )
        }
        view.findViewById<ConstraintLayout>(R.id.settingsConsultationsLanguage).setOnClickListener {
            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_LANGUAGES"))
        }
        view.findViewById<LinearLayout>(R.id.settingsItemChangePassword).setOnClickListener {
            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_CHANGE_PASSWORD"))
        }
        // Builds a web link on a country-specific host whose only query parameter is the encoded
        // referrer path with the language filled in, then opens it in the web screen with a
        // localized title.
        view.findViewById<ConstraintLayout>(R.id.settingsItemReferrerProfile).setOnClickListener {
            val referrerProfileTitle = resources.getString(R.string.referrer_profile_title)
            val referrerProfileCountry = storage.countryId.toLowerCase()
            val arrayOfGetParams = URLEncoder.encode(LINK_REFERRER_PROFILE, "UTF-8")
            val langId = storage.langId.toLowerCase()
            // Example: countryId "RU" and langId "EN" give host prefix "ru" and a link parameter
            // ending in "language%3Den".
            val formattedLink = arrayOfGetParams.replace("*", langId ?: "us")
            val referrerProfileLink =
                "https://$referrerProfileCountry.store.example/restApi/webview/link/?link=$formattedLink"

            eventManager.dispatch(WebEvents.OpenUrlScreen(referrerProfileLink, referrerProfileTitle))
        }
        view.findViewById<ConstraintLayout>(R.id.settingsItemCodePassword).setOnClickListener {
            eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_CODE_PASSWORD"))
        }
        // The stored value is applied before the listener is attached, so restoring it does not
        // dispatch UseFingerprint.
        view.findViewById<Switch>(R.id.fingerprintActive).isChecked = storage.activeFingerprint
        view.findViewById<Switch>(R.id.fingerprintActive)
            .setOnCheckedChangeListener { _, isChecked ->
                this.changeStateFingerprint(isChecked)
            }
        // A tap anywhere on the row inverts the current switch state through the same path as
        // toggling the switch itself.
        view.findViewById<ConstraintLayout>(R.id.settingsItemFingerprint).setOnClickListener {
            this.changeStateFingerprint(!view.findViewById<Switch>(R.id.fingerprintActive).isChecked)
        }

        // The picker is opened only after the permission result arrives in
        // onRequestPermissionsResult.
        view.findViewById<TextView>(R.id.settingsItemChangeProfileAvatar).setOnClickListener {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_CODE)
        }

        // set "Settings" yandex metric
        YandexMetrics.settingsScreen(storage.deviceImei)
    }

    private fun setupRecyclerView() {
        setSubscriptions()
        setContacts()
    }

    /**
     * Each row flips its subscription's isSubscribed locally before dispatching, and sends "Y" for
     * the new subscribed state or "N" otherwise. Loading on the row ends only when a Subscribed
     * event arrives.
     */
    private fun setSubscriptions() {
        val subscriptionsItems: MutableList<SubscriptionItem> = mutableListOf()
        subscriptions.mapSubscriptions().forEach { subscription ->
            val subscriptionItem = SubscriptionItem(subscription)
            subscriptionItem.click = View.OnClickListener {
                subscriptionItem.startLoad.invoke()

                subscription.isSubscribed = !subscription.isSubscribed

                eventManager.dispatch(
                    SettingsEvents.Subscribe(subscription.number, if (subscription.isSubscribed) "Y" else "N")
                )
            }
            subscriptionsItems.add(subscriptionItem)
        }

        subscriptionsAdapter =
            FlexibleAdapter(subscriptionsItems, null, true)

        // If the view is already gone, the adapter is still assigned to the field but is attached
        // to no list.
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rvSubscriptions)
        recyclerView?.adapter = subscriptionsAdapter
    }

    private fun setContacts() {
        val contactsItems: MutableList<ContactItem> = mutableListOf()

        // The order here sets the display order of the contact rows.
        contactsItems.add(ContactItem(getString(R.string.phone), infoResponse.mobile))
        contactsItems.add(ContactItem(getString(R.string.email), infoResponse.email))
        contactsItems.add(ContactItem(getString(R.string.telegram), infoResponse.telegram))
        contactsItems.add(ContactItem(getString(R.string.whatsapp), infoResponse.whatsapp))
        contactsItems.add(ContactItem(getString(R.string.viber), infoResponse.viber))
        contactsItems.add(ContactItem(getString(R.string.skype), infoResponse.skype))

        contactsItems.forEach {contact ->
            contact.click = View.OnClickListener {
                // Titles are compared with the same localized strings used to build the rows.
                // Phone and email send the contact's value, while every messenger row sends its
                // title so the receiver can tell which messenger was tapped.
                when(contact.title) {
                    getString(R.string.phone) ->  eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_PHONE", contact.value))
                    getString(R.string.email) ->  eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_EMAIL", contact.value))
                    else ->  eventManager.dispatch(SettingsEvents.ItemPressed("CONTROLLER_SETTINGS_MESSENGER", contact.title))
                }
            }
        }

        contactsAdapter =
            FlexibleAdapter(contactsItems, null, true)

        val recyclerView = view?.findViewById<RecyclerView>(R.id.rvContacts)
        recyclerView?.adapter = contactsAdapter
    }

    /**
     * Re-applies the privacy switches and code-password text each time the screen returns, so
     * changes made on other screens while this one was paused are shown.
     */
    override fun onResume() {
        updateSwitches()
        updateCodePasswordStatus()

        super.onResume()
    }

    private fun stopLoading() {
        view?.findViewById<SwitchView>(R.id.settingsHideEmailSwitch)?.stopLoad()
        view?.findViewById<SwitchView>(R.id.settingsHidePhoneSwitch)?.stopLoad()
        view?.findViewById<SwitchView>(R.id.settingsHideMessengersSwitch)?.stopLoad()
    }

    private fun updateSwitches() {
        // Only the exact string "Y" checks a switch; any other value, including "y" or an empty
        // string, leaves it unchecked.
        view?.findViewById<SwitchView>(R.id.settingsHideEmailSwitch)?.setItemChecked(infoResponse.hideEmail == "Y")
        view?.findViewById<SwitchView>(R.id.settingsHidePhoneSwitch)?.setItemChecked(infoResponse.hideMobile == "Y")
        view?.findViewById<SwitchView>(R.id.settingsHideMessengersSwitch)?.setItemChecked(infoResponse.hideMessenger == "Y")
    }

    private fun updateCodePasswordStatus() {
        // An empty stored code password shows the "no code" text; any non-empty value shows the
        // "has code" text.
        val codePasswordText = if (storage.codePassword.length == 0) getString(R.string.settings_no_code) else getString(R.string.settings_has_code)
        view?.findViewById<TextView>(R.id.tvCodePassword)?.text = codePasswordText
    }

    /**
     * Redraws everything that depends on storage and infoResponse, clears switch loading and then
     * announces completion. It runs at creation and after every UpdateSettingsScreen event.
     */
    private fun setProfileInfo() {
        updateCodePasswordStatus()

        view?.findViewById<TextView>(R.id.tvConsultationsLanguage)?.text = if (storage.consultantLanguages.isEmpty()) getString(R.string.settings_languages_not_chosen) else storage.consultantLanguages
        setContacts()

        view?.findViewById<SwitchView>(R.id.settingsHideEmailSwitch)?.stopLoad()
        view?.findViewById<SwitchView>(R.id.settingsHidePhoneSwitch)?.stopLoad()
        view?.findViewById<SwitchView>(R.id.settingsHideMessengersSwitch)?.stopLoad()

        // Dispatched on every redraw, including the first one from onViewCreated.
        eventManager.dispatch(SettingsEvents.SettingsScreenUpdated)
    }

    private fun changeStateFingerprint(activeFingerprint: Boolean) {
        view?.findViewById<Switch>(R.id.fingerprintActive)?.isChecked = activeFingerprint

        // Dispatches the state read back from the switch after it was set, not the argument
        // itself.
        eventManager.dispatch(CoreEvents.UseFingerprint(view?.findViewById<Switch>(R.id.fingerprintActive)!!.isChecked))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, returnIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, returnIntent)
        when (requestCode) {
            // Request code 1 matches the startActivityForResult call in
            // onRequestPermissionsResult; results for any other code are ignored here.
            1 -> if (resultCode == Activity.RESULT_OK && returnIntent != null && returnIntent.data != null) {
                try {
                    val uri = returnIntent.data
                    val file = FileChooserUtils.getFile(context, uri)

                    // Falls back to a generic binary type when the content resolver has no type
                    // for the URI or the context is gone.
                    val type: String = if (uri != null) {
                        context?.contentResolver?.getType(uri) ?: "application/octet-stream"
                    } else {
                        "application/octet-stream"
                    }
                    val mediaType = MediaType.parse(type)
                    val file_name: String = file.name

                    // The file is sent as multipart form field "avatar" under its own file name,
                    // with the resolved MIME type.
                    val body =
                        MultipartBody.Part.createFormData(
                            "avatar",
                            file_name,
                            RequestBody.create(mediaType, file)
                        )

                    // The image is read again from the URI to decode a bitmap for display; use
                    // closes the stream, and if decoding fails selectedImage is null and the
                    // avatar is cleared.
                    val imageStream = context?.contentResolver?.openInputStream(uri!!)
                    val selectedImage = imageStream?.use { BitmapFactory.decodeStream(it) }
                    view?.findViewById<CircleImageView>(R.id.screenProfileAvatar)?.setImageBitmap(selectedImage)

                    // Stored on the shared profile so onViewCreated can show it again the next
                    // time the screen opens.
                    profile.avatarBitmap = selectedImage
                    eventManager.dispatch(UserProfileEvents.UpdateAvatar(body))
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // grantResults can be empty when the permission dialog is cancelled, so emptiness
            // counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val photoPickerIntent = Intent(Intent.ACTION_PICK)
                photoPickerIntent.type = "image/*"
                startActivityForResult(photoPickerIntent, 1)

                // set "ProfileFotoAdd" yandex metric
                YandexMetrics.profileFotoAdd(storage.deviceImei)
            } else {
                Toast.makeText(this.context, getString(R.string.permissions_not_granted), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Dispatches on the concrete event type; an event of an unmatched type does nothing here.
     */
    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is SettingsEvents.Subscribed -> {
                // Loading is stopped on every subscription row, not only the one that was tapped.
                subscriptionsAdapter.getCurrentItems().forEach { item ->
                    item.stopLoad.invoke()
                }
            }
            is SettingsEvents.UpdateSettingsScreen -> {
                // The new info must be stored before setProfileInfo, since setContacts reads
                // infoResponse.
                infoResponse = event.info
                setProfileInfo()
            }
            is SettingsEvents.SwitchesUpdated -> {
                stopLoading()
            }
            is LanguagesEvents.LanguagesUpdated -> {
                // Only the language text is refreshed, using the same empty-list fallback as
                // setProfileInfo.
                view?.findViewById<TextView>(R.id.tvConsultationsLanguage)?.text = if (storage.consultantLanguages.isEmpty()) getString(R.string.settings_languages_not_chosen) else storage.consultantLanguages
            }
            is CodePasswordSettingsEvents.UpdateCodePasswordStatus -> {
                updateCodePasswordStatus()
                // Announces completion after the text has been redrawn.
                eventManager.dispatch(SettingsEvents.CodePasswordUpdated)
            }
        }
    }

    /**
     * Puts the given text on the clipboard as plain text labelled "text" and confirms with a short
     * toast; the clipboard manager and clip are kept in fields.
     */
    private fun copyAssistantData(assistant: String) {
        myClipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        myClip = ClipData.newPlainText("text", assistant)
        myClipboard?.setPrimaryClip(myClip!!)

        Toast.makeText(this.context, getString(R.string.settings_copied), Toast.LENGTH_SHORT).show()
    }
}
