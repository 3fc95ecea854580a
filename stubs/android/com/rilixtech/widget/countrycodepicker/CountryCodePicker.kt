/*
 * Stand-in for com.rilixtech.widget.countrycodepicker.CountryCodePicker (the CountryCodePicker
 * widget library, which no registry here serves). Shows the selected country as "RU +7"; a tap
 * lists every region that libphonenumber knows, with its calling code, to pick another.
 */
package com.rilixtech.widget.countrycodepicker

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import java.util.Locale

class CountryCodePicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs) {

    fun interface OnCountryChangeListener {
        fun onCountrySelected(nameCode: String)
    }

    private val phoneNumberUtil = PhoneNumberUtil.createInstance(context)
    private val regions = phoneNumberUtil.supportedRegions.sorted()
    private var defaultCountryNameCode = Locale.getDefault().country
    private var listener: OnCountryChangeListener? = null

    /** ISO 3166 region code in upper case, e.g. "RU". */
    var selectedCountryNameCode: String = ""
        private set

    /** Calling code without the plus, e.g. "7". */
    val selectedCountryCode: String
        get() = phoneNumberUtil.getCountryCodeForRegion(selectedCountryNameCode).toString()

    val selectedCountryCodeWithPlus: String
        get() = "+$selectedCountryCode"

    /**
     * This stub reads no layout attributes, so the library's ccp_ attributes, such as a default
     * name code, have no effect. It also shows only text, without the flag the library draws.
     */
    init {
        select(defaultCountryNameCode.takeIf { it in regions } ?: regions.first())
        setOnClickListener { showCountries() }
    }

    fun setDefaultCountryUsingNameCode(nameCode: String) {
        val code = nameCode.uppercase(Locale.ROOT)
        if (code in regions) defaultCountryNameCode = code
    }

    fun setDefaultCountryUsingNameCodeAndApply(nameCode: String) {
        setDefaultCountryUsingNameCode(nameCode)
        select(defaultCountryNameCode)
    }

    fun setOnCountryChangeListener(listener: OnCountryChangeListener) {
        this.listener = listener
    }

    private fun select(nameCode: String) {
        if (nameCode !in regions || nameCode == selectedCountryNameCode) return
        selectedCountryNameCode = nameCode
        text = "$nameCode $selectedCountryCodeWithPlus"
        listener?.onCountrySelected(nameCode)
    }

    private fun showCountries() {
        val countries = regions.sortedBy { Locale("", it).displayCountry }
        val titles = countries.map {
            "${Locale("", it).displayCountry} +${phoneNumberUtil.getCountryCodeForRegion(it)}"
        }
        AlertDialog.Builder(context)
            .setItems(titles.toTypedArray()) { _, which -> select(countries[which]) }
            .show()
    }
}
