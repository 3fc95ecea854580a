/*
 * A settings screen for editing the user's phone, email, privacy switches and extra messenger
 * contacts. syncProfile fills the form from a Profile once. The contact list lives in the adapter,
 * and the dialog and remove callbacks change it. OK runs validate, then updateProfile, which uses
 * collectData to diff the form against the stored profile and dispatch UpdateProfile. The
 * ProfileUpdated event stops the progress bar and closes the screen. isSyncDisabled keeps later
 * syncProfile calls from overwriting edits until a save is dispatched or the view is destroyed.
 */
package com.garrorel.app.components.settings.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.lead.ContactTypeSelectionDialog
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.enablePhoneMask
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.isValidEmail
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.data.Profile
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.utils.AppStorage
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

class ProfileSettingsScreen(val storage: AppStorage)
    : BaseScreen(), ContactTypeSelectionDialog.ContactTypeSelectionListener {
    /**
     * Holds the extra contacts that are being edited. Its current items are the single source for
     * the add-button state, the available types and the saved contact list.
     */
    private val contactAdapter = FlexibleAdapter<ProfileAdditionalContactItem>(emptyList(), null, true)
    /**
     * Set only by syncProfile. collectData and updateProfile read it, so they require syncProfile
     * to have run first.
     */
    private lateinit var profile : Profile
    private val availableContactTypeList = listOf(
            ContactType.SKYPE,
            ContactType.TELEGRAM,
            ContactType.VIBER,
            ContactType.WHATS_APP
    )

    /**
     * Becomes true after the first applied syncProfile. It goes back to false when updateProfile
     * dispatches a save and in onDestroyView.
     */
    private var isSyncDisabled = false
    private var dialog: ContactTypeSelectionDialog? = null

    /**
     * Keeps the list's order and drops any type already present in the adapter. For example, with
     * TELEGRAM added it yields SKYPE, VIBER, WHATS_APP. With all four present it is empty, which
     * hides the add button.
     */
    private fun getAvailableContactTypeList(): List<ContactType> {
        return availableContactTypeList.filter {availableType ->
            contactAdapter.currentItems.all { it.contactEntry.type != availableType }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.screen_settings_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        YandexMetrics.contactsScreen(storage.deviceImei)

        requireView().findViewById<LinearLayout>(R.id.profileSettingsToolbar).setBackgroundResource(UserProfilePage.toolbarColor)
        setClosable(true)
        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.settingsProfileAddContactRecycler)
        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context)
        mRecyclerView.addItemDecoration(FlexibleItemDecoration(mRecyclerView.context)
                .withDivider(R.drawable.divider)
                .withDrawOver(true)
                .withDrawDividerOnLastItem(true)
                .addItemViewType(R.layout.item_new_profile_settings_contact, 0, 16, 0, 0)
                .withTopEdge(true))
        mRecyclerView.adapter = contactAdapter
        mRecyclerView.isNestedScrollingEnabled = false

        val editPhone = requireView().findViewById<EditText>(R.id.settingsProfilePhone)
        editPhone.enablePhoneMask()

        // Tapping anywhere on the row flips its switch. The same pattern is repeated for the email
        // and messenger rows.
        requireView().findViewById<ConstraintLayout>(R.id.settingsProfileHidePhoneContainer).setOnClickListener {
            requireView().findViewById<Switch>(R.id.settingsProfileHidePhoneSwitch).isChecked = !requireView().findViewById<Switch>(R.id.settingsProfileHidePhoneSwitch).isChecked
        }
        requireView().findViewById<ConstraintLayout>(R.id.settingsProfileHideEmailContainer).setOnClickListener {
            requireView().findViewById<Switch>(R.id.settingsProfileHideEmailSwitch).isChecked = !requireView().findViewById<Switch>(R.id.settingsProfileHideEmailSwitch).isChecked
        }
        requireView().findViewById<ConstraintLayout>(R.id.settingsProfileHideAdditionalContainer).setOnClickListener {
            requireView().findViewById<Switch>(R.id.settingsProfileHideAdditionalSwitch).isChecked = !requireView().findViewById<Switch>(R.id.settingsProfileHideAdditionalSwitch).isChecked
        }
        // validate returns an empty string when the form passes. Only then is the progress bar
        // started and the save begun. handleEvents stops it once ProfileUpdated arrives.
        requireView().findViewById<TextView>(R.id.ok).setOnClickListener {
            val error = validate()
            if (error.isBlank()) {
                eventManager.dispatch(LoaderEvents.StartProgressBar())
                YandexMetrics.contactsSaved(storage.deviceImei)
                updateProfile()
            } else {
                eventManager.dispatch(CoreEvents.ShowAlert(
                        getString(R.string.dialog_error_edit_profile_title),
                        error,
                        getString(R.string.btn_ok)))
            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.settingsProfileBtnAddContact).setOnClickListener {
            showSelectionDialog()
        }

        requireView().findViewById<ImageView>(R.id.backProfileSettings).setOnClickListener {
            closeSelf()
        }

        // The adapter is still empty here, so the contacts block is hidden until syncProfile or
        // the dialog adds items.
        syncAdditionalContactBlock()
        // Registers for ProfileUpdated, which handleEvents turns into stopping the loader and
        // closing the screen.
        eventManager.listen(UserProfileEvents.ProfileUpdated::class.java, this)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is UserProfileEvents.ProfileUpdated -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                closeSelf()
            }
        }
    }

    /**
     * Ignored once a sync has been applied, so profile pushes that arrive while the user edits do
     * not reset the form.
     */
    fun syncProfile(profile : Profile) {
        if(isSyncDisabled) return

        safe {
            this.profile = profile

            // Блок настройки приватности
            requireView().findViewById<Switch>(R.id.settingsProfileHidePhoneSwitch).isChecked = profile.isPhonePrivate
            YandexMetrics.contactsHidePhone(storage.deviceImei, requireView().findViewById<Switch>(R.id.settingsProfileHidePhoneSwitch).isChecked)
            requireView().findViewById<Switch>(R.id.settingsProfileHideEmailSwitch).isChecked = profile.isEmailPrivate
            YandexMetrics.contactsHideEmail(storage.deviceImei, requireView().findViewById<Switch>(R.id.settingsProfileHideEmailSwitch).isChecked)
            requireView().findViewById<Switch>(R.id.settingsProfileHideAdditionalSwitch).isChecked = profile.isMessengersPrivate

            // Основные контакты
            if (profile.phone.isNotBlank()) {
                requireView().findViewById<EditText>(R.id.settingsProfilePhone).setText(profile.phone)
            } else {
                // An empty phone hides its row entirely. validate only checks rows that are
                // visible, so a hidden phone is never required.
                requireView().findViewById<LinearLayout>(R.id.settingsProfilePhoneLinearLayout).gone()
            }

            if (profile.email.isNotBlank()) {
                requireView().findViewById<EditText>(R.id.settingsProfileEmail).setText(profile.email)
            } else {
                requireView().findViewById<LinearLayout>(R.id.settingsProfileEmailLinearLayout).gone()
            }
            // Дополнительные контакты
            contactAdapter.clear()
            // EMAIL entries are left out because the email has its own field. Entries with blank
            // values are skipped too, so cleared contacts do not come back as empty rows.
            profile.contactList.forEach {
                if (it.type != ContactType.EMAIL && it.value.isNotBlank()) {
                    contactAdapter.addItem(ProfileAdditionalContactItem(
                            it.copy(),
                            ::onContactRemove))
                }
            }
            syncAdditionalContactBlock()
        }

        // This runs after the block even if the block did not complete, so every call after the
        // first is skipped.
        isSyncDisabled = true
    }

    /**
     * The adapter's entries come first. Each original EMAIL entry is then added with the field's
     * text under the same id, but only if the text changed. Each original non-email type missing
     * from the adapter is added with an empty value under its old id. For example, if SKYPE (id 5)
     * is kept and VIBER (id 7) is removed, the result is the SKYPE item plus ContactEntry(7,
     * VIBER, "", null).
     */
    private fun collectData(result: (phone: String,
                                     isHidePhone: Boolean,
                                     isHideEmail: Boolean,
                                     isHideMessengers: Boolean,
                                     contactList: MutableList<ContactEntry>) -> Unit) {
        val contactList = contactAdapter.currentItems.map { it.contactEntry }.toMutableList()
        val email = requireView().findViewById<EditText>(R.id.settingsProfileEmail).text.toString()

        profile.contactList.forEach { entry ->
            if (entry.type == ContactType.EMAIL) {
                if (entry.value != email) {
                    contactList.add(ContactEntry(entry.id, entry.type, email, null))
                }
            } else if (contactList.none { entry.type == it.type }) {
                contactList.add(ContactEntry(entry.id, entry.type, "", null))
            }
        }

        // The phone keeps only its digits, so "+1 (555) 010-0000" becomes "15550100000" before it
        // is compared with profile.phone.
        result(
                requireView().findViewById<EditText>(R.id.settingsProfilePhone)
                        .text.toString().replace("\\D".toRegex(), ""),
                requireView().findViewById<Switch>(R.id.settingsProfileHidePhoneSwitch).isChecked,
                requireView().findViewById<Switch>(R.id.settingsProfileHideEmailSwitch).isChecked,
                requireView().findViewById<Switch>(R.id.settingsProfileHideAdditionalSwitch).isChecked,
                contactList)
    }

    /**
     * Each field's setter is called only when its value differs from the stored profile. The
     * profile is sent in UpdateProfile even when nothing changed.
     */
    private fun updateProfile() {
        collectData { phone, isHidePhone, isHideEmail, isHideMessengers, contactList ->
            if (phone != profile.phone) {
                profile changePhone phone
            }

            if (isHidePhone != profile.isPhonePrivate) {
                profile changeIsPhonePrivate isHidePhone
            }

            if (isHideEmail != profile.isEmailPrivate) {
                profile changeIsEmailPrivate isHideEmail
            }

            if (isHideMessengers != profile.isMessengersPrivate) {
                profile changeIsMessengersPrivate isHideMessengers
            }

            if (profile.isContactListDifferent(contactList)) {
                profile replaceContactList contactList
            }

            eventManager.dispatch(UserProfileEvents.UpdateProfile(profile, this))
            // Lets the next syncProfile, such as the one carrying the saved result, refill the
            // form.
            isSyncDisabled = false
        }
    }

    private fun showSelectionDialog() {
        // Dismisses a dialog that is still attached, so at most one selection dialog is open.
        dialog?.takeIf { it.isAdded }?.dismissAllowingStateLoss()
        dialog = ContactTypeSelectionDialog.instance(this, getAvailableContactTypeList())
        dialog?.show(childFragmentManager, ContactTypeSelectionDialog::class.java.simpleName)
    }

    /**
     * A new contact has id 0 and an empty value. Refreshing the block afterwards hides the add
     * button when this was the last free type.
     */
    override fun onContactTypeSelected(contactType: ContactType) {
        contactAdapter.addItem(ProfileAdditionalContactItem(
                ContactEntry(0, contactType, "", ""),
                ::onContactRemove, true))
        if(contactType == ContactType.SKYPE) YandexMetrics.contactsSkypeAdded(storage.deviceImei)
        if(contactType == ContactType.VIBER) YandexMetrics.contactsViberAdded(storage.deviceImei)
        if(contactType == ContactType.TELEGRAM) YandexMetrics.contactsTelegramAdded(storage.deviceImei)
        syncAdditionalContactBlock()
    }

    /**
     * Removes by adapter position and then redraws the whole list. Freeing a type makes the add
     * button visible again, and removing the last item hides the section.
     */
    internal fun onContactRemove(position: Int) {
        contactAdapter.removeItem(position)
        contactAdapter.notifyDataSetChanged()
        syncAdditionalContactBlock()
    }

    /**
     * Two independent rules apply. The contacts section is shown only when it has items, and the
     * add button is shown only while some type is still unused.
     */
    private fun syncAdditionalContactBlock() {
        if(contactAdapter.currentItems.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.settingsProfileAdditionalContacts).gone()
        } else {
            requireView().findViewById<LinearLayout>(R.id.settingsProfileAdditionalContacts).visible()
        }
        if(getAvailableContactTypeList().isNotEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.settingsProfileBtnAddContact).visible()
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.settingsProfileBtnAddContact).gone()
        }
    }

    /**
     * Returns the message to show, or an empty string when valid. For example, if the phone row is
     * hidden and the email field holds "abc", the only true flag is emailIsInvalid, so the
     * invalid-email message is returned.
     */
    private fun validate(): String {
        val phoneIsShown = requireView().findViewById<LinearLayout>(R.id.settingsProfilePhoneLinearLayout).visibility == View.VISIBLE
        val emailIsShown = requireView().findViewById<LinearLayout>(R.id.settingsProfileEmailLinearLayout).visibility == View.VISIBLE
        val phoneIsEmpty = phoneIsShown && requireView().findViewById<EditText>(R.id.settingsProfilePhone).text.toString().isBlank()
        val emailIsEmpty = emailIsShown && requireView().findViewById<EditText>(R.id.settingsProfileEmail).text.toString().isBlank()
        val emailIsInvalid = emailIsShown && !requireView().findViewById<EditText>(R.id.settingsProfileEmail).text.toString().isValidEmail()
        // Order matters: the both-empty message wins, and the email format is checked only once
        // both shown fields are filled.
        return when {
            phoneIsEmpty && emailIsEmpty -> getString(R.string.dialog_error_edit_profile_both_contacts)
            phoneIsEmpty -> getString(R.string.dialog_error_edit_profile_phone)
            emailIsEmpty -> getString(R.string.dialog_error_edit_profile_email)
            emailIsInvalid -> getString(R.string.dialog_error_edit_profile_email_invalid)
            else -> ""
        }
    }

    /**
     * Clears the flag so the next view instance is filled by the next syncProfile call.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        isSyncDisabled = false
    }
}
