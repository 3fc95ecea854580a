/*
 * Screen for creating or editing a lead, with name, location and phone fields, a country picker
 * and a list of extra contacts. On its first start it fills the fields from `lead`. The OK button
 * collects the field values and either builds a new Lead, when the id is not positive, or changes
 * the existing one in place, then dispatches an add or update event and starts the progress bar.
 * Phone input is fitted to a mask derived from the chosen country's example mobile number. Added,
 * updated and deleted events stop the progress bar and close the screen, and a bad-request error
 * about a blank first name shows an alert.
 */
package com.garrorel.app.components.lead

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.components.errors.ErrorType
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.enums.ContactType
import com.rilixtech.widget.countrycodepicker.CountryCodePicker

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberType

import java.util.Locale

/**
 * Acts as the listener for both the contact type dialog and the remove clicks of contact rows, so
 * new and removed contacts flow straight into contactAdapter.
 */
class LeadEditScreen : BaseScreen(), ContactTypeSelectionDialog.ContactTypeSelectionListener,
                       LeadEditAdditionalContactItem.OnNewLeadAdditionalContactListener {
    /**
     * An id above zero means an existing lead to update; otherwise OK creates a new one. It must
     * be set before onViewCreated, which registers the delete subscription with lead.id, and
     * before the first onStart, which copies it into the fields.
     */
    var lead: Lead = Lead.empty()
    private var contactTypeSelectionDialog: ContactTypeSelectionDialog? = null
    private lateinit var phoneNumberUtil: PhoneNumberUtil
    /**
     * Mask with one '*' per digit plus the country's separators; its length is also the maximum
     * input length of the phone field.
     */
    private var formattedPhoneNumber = ""
    /**
     * Matches every non-digit, so separators from the mask are stripped before the phone is saved.
     */
    private val phoneRegex = "\\D".toRegex()
    private var leadSynced = false

    private val contactAdapter: FlexibleAdapter<LeadEditAdditionalContactItem> = FlexibleAdapter(
        emptyList(),
        null,
        true
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_add_new_lead, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        // Must exist before setPhoneSize below, because getFormattedNumber asks it for the example
        // number.
        phoneNumberUtil = PhoneNumberUtil.createInstance(context)
        view.findViewById<CountryCodePicker>(R.id.countryCodePhone).apply {
            // The stored country id is upper-cased and applied as both the default and the current
            // country, so the first mask matches it.
            val countryCode = CoralApp.instance.storage.countryId!!.uppercase(Locale.getDefault())
            setDefaultCountryUsingNameCode(countryCode)
            setDefaultCountryUsingNameCodeAndApply(countryCode)
        }
        // Runs after the picker has its country, so the mask and length limit belong to that
        // country.
        setPhoneSize()
        view.findViewById<RecyclerView>(R.id.list).let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.addItemDecoration(
                FlexibleItemDecoration(recyclerView.context)
                    .withDivider(R.drawable.divider)
                    .withDrawOver(true)
                    .withDrawDividerOnLastItem(true)
                    .addItemViewType(R.layout.item_new_lead_additional_contact, 0, 16, 0, 0)
                    .withTopEdge(true)
            )
            recyclerView.adapter = contactAdapter
            recyclerView.isNestedScrollingEnabled = false
        }
        // A new country rebuilds the mask and clears the field, because digits typed for the old
        // mask may not fit the new one.
        view.findViewById<CountryCodePicker>(R.id.countryCodePhone).setOnCountryChangeListener {
            setPhoneSize()
        }
        view.findViewById<EditText>(R.id.edPhone).addTextChangedListener(object : TextWatcher {
            // setText below fires onTextChanged again; this flag makes that nested call return at
            // once instead of reformatting.
            private var skipFormatting: Boolean = false
            // Length of the text after the previous pass; a new text no longer than this is
            // treated as a deletion.
            private var length = 0
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (skipFormatting) {
                    return
                }
                skipFormatting = true
                // Fill the mask's '*' placeholders with the typed digits
                var temp = formattedPhoneNumber
                s?.forEach { symbol ->
                    if (symbol.isDigit()) {
                        // Each digit fills the next '*' in order and everything after the first
                        // unfilled '*' is cut. With mask "*** ***-**-**" and input "1234", temp
                        // becomes "123 4**-**-**" and newText is "123 4".
                        temp = temp.replaceFirst('*', symbol)
                    }
                }
                var newText = temp.substringBefore('*')
                // On deletion, drop a trailing separator so the user can erase past it
                if (s?.isNotEmpty() == true && this.length >= s.length) {
                    if (newText.lastOrNull()?.isDigit() == false) {
                        newText = newText.substring(0, newText.length - 1)
                    }
                }
                this.length = s?.length ?: 0
                view.findViewById<EditText>(R.id.edPhone).setText(newText)
                // The cursor is moved to the end; a RuntimeException from setSelection is ignored
                // so that skipFormatting is still reset below.
                try {
                    view.findViewById<EditText>(R.id.edPhone).setSelection(newText.length)
                } catch (exception: RuntimeException) {
                    // miss
                }
                skipFormatting = false
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        view.findViewById<ImageView>(R.id.back).setOnClickListener {
            closeSelf()
        }
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            // The existing id decides between update and create; the progress bar is started after
            // the event is dispatched.
            if (lead.id > 0) updateLead() else createLead()
            eventManager.dispatch(LoaderEvents.StartProgressBar())
        }
        view.findViewById<TextView>(R.id.btnAddField).setOnClickListener {
            showSelectionDialog()
        }
        view.findViewById<TextView>(R.id.btnDeleteGroupRecipient).setOnClickListener {
            eventManager.dispatch(LoaderEvents.StartProgressBar())
            eventManager.dispatch(
                LeadEvents.DeleteLead(
                    lead.id
                )
            )
        }
        eventManager.listen(LeadEvents.LeadAdded::class.java, this)
        eventManager.listen(LeadEvents.LeadUpdated::class.java, this)
        eventManager.listen(LeadEvents.LeadDeleted::class.java, lead.id)
        eventManager.listen(CoreEvents.Error::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is LeadEvents.LeadAdded,
            is LeadEvents.LeadUpdated,
            is LeadEvents.LeadDeleted -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                closeSelf()
            }
            is CoreEvents.Error -> {
                if (event.type == ErrorType.BAD_REQUEST) {
                    // Only the first backend message is checked, by substring; other bad-request
                    // messages and other error types get no alert here.
                    event.backendError?.errors?.get(0)?.let {
                        if (it.contains("nameFirst: This value should not be blank.")) {
                            eventManager.dispatch(
                                CoreEvents.ShowAlert(
                                    getString(R.string.add_lead_error_title),
                                    getString(R.string.add_lead_error_message),
                                    getString(R.string.btn_ok),
                                    true
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Fills every field from lead on the first start only, so edits made since are kept.
        if (!leadSynced) {
            // Runs after onViewCreated, so the picker already holds its country when the phone
            // prefix is stripped in syncLead.
            syncLead()
            leadSynced = true
        }
    }

    override fun onContactTypeSelected(contactType: ContactType) {
        // A new contact starts with id 0 and empty values and is appended at the end of the list.
        contactAdapter.addItem(
            LeadEditAdditionalContactItem(
                ContactEntry(
                    0,
                    contactType,
                    "",
                    ""
                ), this, true
            )
        )
        checkDivider()
    }

    override fun onRemoveClicked(position: Int) {
        contactAdapter.removeItem(position)
        // A full refresh follows the removal, so every remaining row is bound again.
        contactAdapter.notifyDataSetChanged()
        checkDivider()
    }

    private fun showSelectionDialog() {
        // Any dialog that is still added is dismissed first, so at most one selection dialog is
        // shown at a time.
        contactTypeSelectionDialog?.let {
            if (it.isAdded) {
                it.dismissAllowingStateLoss()
            }
        }
        contactTypeSelectionDialog = ContactTypeSelectionDialog.instance(this)
        contactTypeSelectionDialog?.show(
            childFragmentManager,
            ContactTypeSelectionDialog::class.java.simpleName
        )
    }

    private fun checkDivider() {
        // The divider above the list is shown only while there is at least one contact.
        val divider = view!!.findViewById<View>(R.id.dividerAboveList)
        if (contactAdapter.itemCount > 0) {
            divider.visible()
        } else {
            divider.gone()
        }
    }

    private fun collectData(action: (String, String, String, String, String, List<ContactEntry>) -> Unit) {
        val contactList = mutableListOf<ContactEntry>()
        contactAdapter.currentItems.forEach { item: LeadEditAdditionalContactItem ->
            contactList.add(item.contactEntry)
        }
        // The phone is the picker's country code without '+' followed by the field's digits only.
        // With code "7" and field "912 345-67-89", the result is "79123456789", the same form that
        // syncLead strips the code from.
        action(
            view!!.findViewById<EditText>(R.id.edNameFirst).text.toString(),
            view!!.findViewById<EditText>(R.id.edNameMiddle).text.toString(),
            view!!.findViewById<EditText>(R.id.edNameLast).text.toString(),
            view!!.findViewById<EditText>(R.id.edLocation).text.toString(),
            view!!.findViewById<CountryCodePicker>(R.id.countryCodePhone).selectedCountryCode + view!!.findViewById<EditText>(
                R.id.edPhone
            ).text.toString().replace(phoneRegex, ""),
            contactList
        )
    }

    private fun createLead() {
        // A metrics event is logged before the data is collected and the add is dispatched.
        YandexMetrics.backofficeLeadsAddOk(CoralApp.instance.storage.deviceImei)
        collectData { nameFirst, nameMiddle, nameLast, location, phone, contactList ->
            val newLead =
                Lead(nameFirst, nameMiddle, nameLast, location, phone, contactList)
            eventManager.dispatch(LeadEvents.AddLead(newLead, this))
        }
    }

    private fun updateLead() {
        collectData { nameFirst, nameMiddle, nameLast, location, phone, contactList ->
            if (nameFirst != lead.nameFirst) lead.changeNameFirst(nameFirst)
            if (nameMiddle != lead.nameMiddle) lead.changeNameMiddle(nameMiddle)
            if (nameLast != lead.nameLast) lead.changeNameLast(nameLast)
            if (location != lead.city) lead.changeLocation(location)
            if (phone != lead.phone) lead.changePhone(phone)
            if (lead.isContactListDifferent(contactList)) lead.replaceContactList(contactList)
            eventManager.dispatch(LeadEvents.UpdateLead(lead, this))
        }
    }

    private fun syncLead() = safe {
        view!!.findViewById<TextView>(R.id.ok).isClickable = true
        view!!.findViewById<TextView>(R.id.btnDeleteGroupRecipient).isClickable = true
        view!!.findViewById<EditText>(R.id.edNameFirst).setText(lead.nameFirst)
        view!!.findViewById<EditText>(R.id.edNameMiddle).setText(lead.nameMiddle)
        view!!.findViewById<EditText>(R.id.edNameLast).setText(lead.nameLast)
        view!!.findViewById<EditText>(R.id.edLocation).setText(lead.city)
        // The field takes the number without the picker's country code, which the save puts back
        view!!.findViewById<EditText>(R.id.edPhone).setText(lead.phone.removePrefix(view!!.findViewById<CountryCodePicker>(R.id.countryCodePhone).selectedCountryCode))
        contactAdapter.apply {
            clear()
            // After clear(), itemCount is 0, so the rows are inserted from the top. Each row holds
            // a copy() of its entry, and edits reach lead only through replaceContactList when
            // saving.
            addItems(itemCount, lead.contactList.map {
                LeadEditAdditionalContactItem(
                    it.copy(), this@LeadEditScreen
                )
            })
        }
        checkDivider()
        view!!.findViewById<TextView>(R.id.btnDeleteGroupRecipient).apply {
            // Delete makes sense only for a saved lead, so the button is hidden when the id is not
            // positive.
            if (lead.id > 0) visible() else gone()
        }
    }

    // Phone mask built from the country's example mobile number, digits replaced by '*'
    private fun getFormattedNumber(): String {
        // The national part of the country's example mobile number is formatted with the country's
        // rules. The leading "+code" is cut off and the rest is trimmed. If formatting returns
        // null, the bare national number is used instead.
        val selectedCountryNameCode = view!!.findViewById<CountryCodePicker>(R.id.countryCodePhone)
        val phoneNumber: String =
            phoneNumberUtil.getExampleNumberForType(selectedCountryNameCode.selectedCountryNameCode,
                                                    PhoneNumberType.MOBILE)?.nationalNumber
                ?.toString().orEmpty()
        val s = PhoneNumberUtils.formatNumber(
            view!!.findViewById<CountryCodePicker>(R.id.countryCodePhone).selectedCountryCodeWithPlus + phoneNumber,
            view!!.findViewById<CountryCodePicker>(R.id.countryCodePhone).selectedCountryNameCode
        )?.substring(
            view!!.findViewById<CountryCodePicker>(R.id.countryCodePhone).selectedCountryCodeWithPlus.length
        )?.trim { it <= ' ' } ?: phoneNumber
        // For example, "912 345-67-89" becomes the mask "*** ***-**-**".
        return s.replace("[0-9]".toRegex(), "*")
    }

    private fun setPhoneSize() {
        // Clearing first means the watcher runs on empty text, so no digits formatted with the old
        // mask stay in the field.
        view!!.findViewById<EditText>(R.id.edPhone).setText("")
        formattedPhoneNumber = getFormattedNumber()
        val filters = arrayOf<InputFilter>(LengthFilter(formattedPhoneNumber.length))
        // The limit equals the mask length, separators included, since the watcher inserts them
        // into the field text.
        view!!.findViewById<EditText>(R.id.edPhone).filters = filters
    }
}
