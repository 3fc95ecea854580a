/*
 * Shows the contacts page of a structure profile: a list of contact entries, plus club number,
 * birthday and registration date rows. The host must call updateData only after the view exists,
 * because every step looks up views through requireView. Each call clears and refills the
 * FlexibleAdapter in phone, e-mail, other order and switches each row's visibility. Taps on list
 * items become OpenContactDialog dispatches on eventManager. Taps on the club number row open one
 * reused ClubNumberDialog, whose copy action dispatches a clipboard event.
 */
package com.garrorel.app.components.structure.profile.pages.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.components.structure.profile.dialogs.ClubNumberDialog
import com.garrorel.app.components.structure.profile.pages.PageFragment
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.screens.leadinfo.adapter.ItemLeadInfoContact
import com.garrorel.app.screens.leadinfo.decoration.ContactPaddingDecoration
import com.garrorel.app.utils.AppStorage
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.IFlexible
import java.text.SimpleDateFormat
import java.util.Locale

class ContactsContent(val storage: AppStorage) : PageFragment(),
    FlexibleAdapter.OnItemClickListener {
    /**
     * Read from CoralApp.instance.storage, not from the constructor's storage, and shared by both
     * date formats below.
     */
    private val locale = CoralApp.instance.storage.localeId
    private val contactsAdapter by lazy {
        FlexibleAdapter<IFlexible<RecyclerView.ViewHolder>>(listOf(), this, true)
    }
    /**
     * "d MMMM" prints the day without padding and the full month name in the locale's language,
     * while the registration pattern prints zero-padded day, month and four-digit year joined by
     * dots.
     */
    private val birthdayFormat = SimpleDateFormat("d MMMM", Locale(locale))
    private val registrationFormat = SimpleDateFormat("dd.MM.yyyy", Locale(locale))
    /**
     * Lazy, so one dialog instance is built on first tap and reused for every later tap.
     */
    private val clubNumberDialog: ClubNumberDialog by lazy {
        ClubNumberDialog().apply {
            onCopyClick = {
                eventManager.dispatch(CoreEvents.CopyToClipboard(it))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_content_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list sits inside the page's own scrolling, so nested scrolling is off. A null
        // itemAnimator means the clear-and-refill in updateData redraws without change animations.
        requireView().findViewById<RecyclerView>(R.id.profileContactList).apply {
            adapter = contactsAdapter
            layoutManager = LinearLayoutManager(context)
            // 8dp converted to pixels
            addItemDecoration(ContactPaddingDecoration((8 * resources.displayMetrics.density).toInt()))
            addItemDecoration(
                FlexibleItemDecoration(context)
                    .withDrawOver(true)
                    .withDefaultDivider()
                    .withTopEdge(true)
            )
            setHasFixedSize(true)
            itemAnimator = null
            isNestedScrollingEnabled = false
        }

        // Hidden here and again on every updateData call, so this code never shows it.
        requireView().findViewById<ConstraintLayout>(R.id.profileBirthdayNotificationContainer)
            .gone()

        // Reads the number from the TextView when tapped, so the dialog gets whatever updateData
        // last wrote there.
        requireView().findViewById<ConstraintLayout>(R.id.profileClubNumberContainer)
            .setOnClickListener {
                showDialogClubNumber(
                    requireView().findViewById<TextView>(R.id.clubNumber).text.toString()
                )
            }
    }

    /**
     * Rebuilds the page from scratch on every call: the adapter is emptied first, so repeated
     * calls never stack duplicate items.
     */
    override fun updateData(profile: StructureProfile) = safe {
        contactsAdapter.clear()

        // takeIf turns an empty list into null, which sends control to the elvis branch that hides
        // both the title and the list.
        profile.contactListWithPhone.takeIf { it.isNotEmpty() }?.run {
            requireView().findViewById<TextView>(R.id.profileMainContactTitle).visible()
            requireView().findViewById<RecyclerView>(R.id.profileContactList).visible()

            // Phones first, then e-mails, then all other contact types
            contactsAdapter.addItems(
                contactsAdapter.itemCount,
                filter { it.type == ContactType.PHONE }.map {
                    // Each addItems inserts at the current itemCount, which appends. For example,
                    // contacts [email, skype, phone] show as phone, email, skype. Only phone items
                    // get the extra true argument.
                    ItemLeadInfoContact(
                        it,
                        true
                    )
                })
            contactsAdapter.addItems(
                contactsAdapter.itemCount,
                filter { it.type == ContactType.EMAIL }.map {
                    ItemLeadInfoContact(
                        it
                    )
                })
            contactsAdapter.addItems(
                contactsAdapter.itemCount,
                filter { it.type != ContactType.EMAIL && it.type != ContactType.PHONE }.map {
                    ItemLeadInfoContact(
                        it
                    )
                })
        } ?: run {
            requireView().findViewById<TextView>(R.id.profileMainContactTitle).gone()
            requireView().findViewById<RecyclerView>(R.id.profileContactList).gone()
        }

        // The raw cc value is shown as-is, with no formatting or null handling here.
        requireView().findViewById<TextView>(R.id.clubNumber).text = profile.cc

        requireView().findViewById<ConstraintLayout>(R.id.profileBirthdayNotificationContainer)
            .gone()
        // With a birthday, the row is shown and the switch mirrors notifyBirthday. Without one,
        // the whole row is hidden and the switch is left untouched.
        profile.birthday?.run {
            requireView().findViewById<TextView>(R.id.profileBirthday).text = birthdayFormat.format(
                this
            )
            requireView().findViewById<ConstraintLayout>(R.id.profileBirthdayContainer).visible()

            requireView().findViewById<Switch>(R.id.profileBirthdayNotification).isChecked =
                profile.notifyBirthday
        } ?: run {
            requireView().findViewById<ConstraintLayout>(R.id.profileBirthdayContainer)
                .gone()
        }

        profile.dateRegistration?.run {
            requireView().findViewById<TextView>(R.id.profileRegistrationDate).text =
                registrationFormat.format(this)
            requireView().findViewById<ConstraintLayout>(R.id.profileRegistrationDateContainer)
                .visible()
        } ?: run {
            requireView().findViewById<ConstraintLayout>(R.id.profileRegistrationDateContainer)
                .gone()
        }
    }

    /**
     * Returns true for every position, including items that are not ItemLeadInfoContact, which
     * dispatch nothing.
     */
    override fun onItemClick(view: View, position: Int): Boolean {
        contactsAdapter.getItem(position).run {
            if (this is ItemLeadInfoContact) {
                eventManager.dispatch(CoreEvents.OpenContactDialog(contactEntry))
            }
        }
        return true
    }

    private fun showDialogClubNumber(number: String) {
        // Calling show on a fragment that is already added throws, so taps made while the dialog
        // is open are ignored.
        if (!clubNumberDialog.isAdded) {
            clubNumberDialog.clubNumber = number
            clubNumberDialog
                .show(childFragmentManager, ClubNumberDialog::class.java.simpleName)
        }
    }

}
