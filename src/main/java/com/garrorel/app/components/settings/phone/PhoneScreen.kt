package com.garrorel.app.components.settings.phone

import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.doOnTextChanged
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.utils.AppStorage

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.Phonenumber
import kotlinx.android.synthetic.main.screen_phone.*

class PhoneScreen(val storage: AppStorage, private val currentPhone: String): BaseScreen() {
    // Set in onViewCreated before the first setPhoneSize call, which reads it through
    // getFormattedNumber.
    private lateinit var phoneNumberUtil: PhoneNumberUtil
    // Raw field text, mask separators included; phoneRegex reduces it to digits for the comparison
    // and the submitted number.
    private var phone = ""
    // Mask from getFormattedNumber with every digit as '*'. Its length caps input and marks a
    // complete number.
    private var formattedPhoneNumber = ""
    // Matches any non-digit, so replacing matches with "" leaves only digits.
    private val phoneRegex = "\\D".toRegex()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.screen_phone, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts from an empty field and a disabled button.
        edPhone.setText("")
        btnApplyChanges.isEnabled = false
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must come before setPhoneSize below.
        phoneNumberUtil = PhoneNumberUtil.createInstance(context)
        setClosable(true)
        backPhone.setOnClickListener { closeSelf() }
        container.setOnClickListener {
            hideKeyboard()
        }
        tvCurrentPhone.text = currentPhone
        edPhone.doOnTextChanged { text ->
            phone = text.toString()
            // Enabled only when the text fills the whole mask and the country code plus the digits
            // differs from the current number; e.g. mask "** ***" and text "12 345" give length 6
            // and digits "12345".
            btnApplyChanges.isEnabled = phone.length == formattedPhoneNumber.length && countryCodePhone.selectedCountryCode + phoneRegex.replace(phone, "") != currentPhone
        }

        // The stored countryId, upper-cased, serves as the picker's name code.
        val defaultPhoneLang = CoralApp.instance.storage.countryId.toUpperCase()
        countryCodePhone.setDefaultCountryUsingNameCode(defaultPhoneLang)
        countryCodePhone.setDefaultCountryUsingNameCodeAndApply(defaultPhoneLang)

        // Builds the first mask; each country change clears the field and rebuilds it.
        setPhoneSize()
        countryCodePhone.setOnCountryChangeListener {
            setPhoneSize()
        }

        // Fills the '*' placeholders of the mask with the typed digits
        var skipFormatting = false
        // Text length seen on the previous change, used to tell a deletion from an insertion.
        var length = 0
        edPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(ns: CharSequence?, start: Int, before: Int, count: Int) {
                // setText below fires this listener again, and the flag stops that nested call.
                if (skipFormatting) return
                skipFormatting = true

                // Each typed digit fills the next '*'. Non-digits are dropped, so typed separators
                // never shift the mask. With mask "** ***" and text "123" this gives "12 3**".
                var phone = formattedPhoneNumber
                ns?.forEach {
                    if (it.isDigit())
                        phone = phone.replaceFirst('*', it)
                }
                var value = phone.substringBefore('*')
                // On a deletion, a kept prefix that ends in a separator loses it, so backspace is
                // not undone. Text "12 " refills to "12 ***", prefix "12 ", previous length 4 >=
                // 3, so "12" remains.
                if (ns != null && ns.isNotEmpty() && length >= ns.length && value.lastOrNull()?.isDigit() == false) value = value.substring(0, value.length - 1)
                length = ns?.length ?: 0

                edPhone.setText(value)
                try {
                    // Puts the cursor after the last filled character.
                    edPhone.setSelection(value.length)
                } catch (e: RuntimeException) {
                }
                skipFormatting = false
            }

            override fun afterTextChanged(p0: Editable?) {}
        })

        // The country code plus the digits go out as a PERSONAL update. PhoneController closes the
        // screen on SettingsScreenUpdated, and ErrorUpdating comes back to handleEvents here.
        btnApplyChanges.setOnClickListener {
            eventManager.dispatch(LoaderEvents.StartProgressBar())
            eventManager.dispatch(SettingsEvents.UpdatePersonalData(
                PersonalData(phone = countryCodePhone.selectedCountryCode + phoneRegex.replace(phone, "")),
                PersonalDataType.PERSONAL)
            )
        }

        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.listen(SettingsEvents.ErrorUpdating::class.java)
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is SettingsEvents.ErrorUpdating -> {
                // Stops the bar the apply button started and shows the error text in an alert.
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                val title = getString(R.string.settings_update_error_title)
                val message = getString(R.string.settings_update_error, event.error)
                val ok = getString(R.string.btn_ok)
                eventManager.dispatch(CoreEvents.ShowAlert(title, message, ok, true))
            }
        }
    }

    // Takes the selected country's example mobile number, formats "+code" plus it with Android's
    // PhoneNumberUtils for that region, strips the "+code" prefix and edge whitespace, then turns
    // digits into '*'. countryCode here holds the national number.
    private fun getFormattedNumber(): String {
        val phoneNumber: Phonenumber.PhoneNumber? = phoneNumberUtil.getExampleNumberForType(
            countryCodePhone.selectedCountryNameCode,
            PhoneNumberUtil.PhoneNumberType.MOBILE
        )
        var countryCode = ""
        countryCode += phoneNumber?.nationalNumber?.toString() ?: ""

        val stringNumber = countryCodePhone.selectedCountryCodeWithPlus + countryCode

        var formattedNumber: String? = PhoneNumberUtils.formatNumber(
            stringNumber,
            countryCodePhone.selectedCountryNameCode
        )
        if (formattedNumber != null)
            formattedNumber = formattedNumber.substring(countryCodePhone.selectedCountryCodeWithPlus.length).trim { it <= ' ' }
        // If formatting returns null, the bare national number is masked instead, giving a mask
        // with no separators.
        return (formattedNumber ?: countryCode).replace("[0-9]".toRegex(), "*")
    }

    private fun setPhoneSize() {
        // Clears the field first, so digits from the previous country's mask do not stay behind
        // the new length filter.
        edPhone.setText("")
        formattedPhoneNumber = getFormattedNumber()
        // Caps input at the mask length, so a full mask can never be exceeded.
        edPhone.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(formattedPhoneNumber.length))
    }
}
