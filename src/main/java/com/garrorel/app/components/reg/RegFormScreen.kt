/*
 * Runs a registration form: it collects name, email, phone, password, birthday, gender, location
 * and an optional inviting adviser into a RegistrationData, checks the form, and dispatches
 * RegEvents.Register. onViewCreated wires every view, and the gender, date and location pickers
 * are opened by tag through openScreen. createScreen prefills each picker from data, and
 * handleEvents copies the picker's result back into data when a CoreEvents.FinishScreen arrives.
 * Typing in either invite field dispatches RegEvents.RequestAdviser, and the ReceivedAdviser or
 * Error answer comes back through handleEvents. Field validity is kept in each view's background
 * drawable level, and isFormValid later reads that level for email. The phone mask comes from
 * getFormattedNumber, so phoneNumberUtil must exist before setPhoneSize runs.
 */
package com.garrorel.app.components.reg

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat

import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.common.DatePickerDialog
import com.garrorel.app.common.GenderPickerDialog
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfileEvents
import com.garrorel.app.components.reg.location.LocationScreen
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.enablePhoneMask
import com.garrorel.app.extentions.format
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.isValidEmail
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.RegistrationAdviser
import com.garrorel.app.models.data.RegistrationData
import com.garrorel.app.models.enums.Gender
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.DateUtil
import com.garrorel.app.utils.StringFormatter
import com.garrorel.app.utils.Translater

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil.PhoneNumberType

import kotlinx.android.synthetic.main.screen_registration_form.*

import java.util.Calendar

/**
 * Callers may set the public flags and adviser before the view is created, because onViewCreated
 * reads them once to decide what to show and enable.
 */
class RegFormScreen : BaseScreen() {

    /**
     * Overwritten from storage in onViewCreated; when it is false the invite layout starts hidden.
     */
    var isFromProfile = false
    /**
     * When this flag or isFromDeeplink is true, onViewCreated disables the invite number field and
     * both invite radio buttons.
     */
    var isFromAutoChoose = false
    var isFromDeeplink = false
    /**
     * A preset adviser has its cc put into edInviteNumber and is shown through setAdviser. It is
     * replaced by SetAdviser and ReceivedAdviser events, and a non-null value marks the
     * registration as a new structure member.
     */
    var adviser: RegistrationAdviser? = null
    /**
     * When true, setAdviser shows the stored auto consultant name instead of the adviser's name.
     */
    var isAutoConsultant = false

    var language = ""


    /**
     * Set to true only by setAdviser and reset on every keystroke in an invite field. It gates the
     * invite length checks in isFormValid and the extra profile sign-up metric.
     */
    var isInviteSuccess = false

    /**
     * True when storage holds an access token. In that case the password fields are hidden and
     * skipped in validation, and an empty password is sent. setPasswordListeners sets it back to
     * false.
     */
    var userAuthiticated = false

    /**
     * Created in onViewCreated before setPhoneSize, which reaches it through getFormattedNumber.
     */
    private lateinit var phoneNumberUtil: PhoneNumberUtil

    /**
     * Built on first use from the "Base" shared preferences. It is null if the fragment has no
     * context at that moment, which is why every use goes through ?.
     */
    val storage by lazy {
        context?.let {
            val sharedPreferences = it.getSharedPreferences("Base", Context.MODE_PRIVATE)
            AppStorage(sharedPreferences)
        }
    }

    /**
     * Turns "[B]value[B]" markers into the displayed text for the picker fields.
     */
    private lateinit var formatter: StringFormatter

    /**
     * Selects the validity rule that FieldListener applies.
     */
    enum class FieldType {
        STRING, EMAIL, PASSWORD
    }

    /**
     * Holds the cc returned with RegEvents.Registered.
     */
    var newCc = ""

    /**
     * Restyles one field as it is edited: the font changes when the text goes between empty and
     * non-empty, and the background level is set from the field's validity.
     */
    private class FieldListener(
        val view: EditText,
        val type: FieldType
    ) : TextWatcher {

        /**
         * Once the text is empty again, the medium font comes back. If the font cannot be loaded,
         * the Elvis keeps the current typeface.
         */
        override fun afterTextChanged(s: Editable?) {
            if (s != null && s.isEmpty()) {
                view.typeface = ResourcesCompat.getFont(view.context, R.font.montserrat_medium)
                    ?: view.typeface
            }
        }

        /**
         * Runs before the first character lands in an empty field, so typed text shows in
         * semi-bold.
         */
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            if (s != null && s.isEmpty()) {
                view.typeface = ResourcesCompat.getFont(view.context, R.font.montserrat_semi_bold)
                    ?: view.typeface
            }
        }

        /**
         * Reads view.text rather than s. It only ever sets VALID (1) or EMPTY (0), so an ERROR
         * level set by isFormValid is replaced on the next keystroke. For example, password
         * "abc12" (5 characters) gives EMPTY, and one more character gives VALID.
         */
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val isValid = when (type) {
                FieldType.PASSWORD -> view.text.length >= MIN_PASSWORD_LENGTH
                FieldType.EMAIL -> view.text.isValidEmail()
                else -> view.text.isNotEmpty()
            }

            val level = if (isValid) FIELD_BACKGROUND_VALID else FIELD_BACKGROUND_EMPTY
            // Setting the level only when it changes avoids redrawing the background on every
            // keystroke.
            if (level != view.background.level) {
                view.background.level = level
            }
        }
    }

    /**
     * Pickers fill this object over time, and the submit handler completes it. The same instance
     * is sent with RegEvents.Register.
     */
    val data = RegistrationData()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.screen_registration_form, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)

        formatter = StringFormatter(view.context)
        phoneNumberUtil = PhoneNumberUtil.createInstance(context)

        // Reads the stored flag, replacing any value a caller set.
        isFromProfile = storage?.regNewUserFromProfile ?: false

        // An access token means the user is already signed in, so password entry is not needed.
        if (!storage?.accessToken.isNullOrEmpty()) {
            userAuthiticated = true
            edPassword.visibility = View.GONE
            edPasswordConfirmed.visibility = View.GONE
        } else {
           setPasswordListeners()
        }
        // A stored consultant id brings back the password fields and resets userAuthiticated to
        // false, even when a token exists.
        if (!storage?.regConsultantId.isNullOrEmpty()) {
            setPasswordListeners()
        }

        // listener for all fields
        edNameFirst.addTextChangedListener(FieldListener(edNameFirst, FieldType.STRING))
        edNameMiddle.addTextChangedListener(FieldListener(edNameMiddle, FieldType.STRING))
        edNameLast.addTextChangedListener(FieldListener(edNameLast, FieldType.STRING))
        edEmail.addTextChangedListener(FieldListener(edEmail, FieldType.EMAIL))

        // The stored country id, uppercased, becomes the picker's default country.
        val userCountry = CoralApp.instance.storage.countryId.toUpperCase()

        countryCodePhone.setDefaultCountryUsingNameCode(userCountry)

        countryCodePhone.setDefaultCountryUsingNameCodeAndApply(userCountry)


        // Builds the phone mask and length limit for the default country; phoneNumberUtil has to
        // be created first.
        setPhoneSize()

        edInvitePhone.enablePhoneMask()

        // reject letters typed into the invite phone field
        val phoneFilters = arrayOf<InputFilter>(InputFilter { source, start, end, _, _, _ ->
            if (source.subSequence(start, end).any { it.isLetter() }) "" else null
        })
        // The filter returns "" to drop a whole inserted chunk that contains any letter, and null
        // to keep the input. Pasting "12a3" inserts nothing.
        edInvitePhone.filters = phoneFilters

        // gender picker
        tvGender.setOnClickListener {
            // openScreen passes the tag to createScreen, and the picker's result comes back as
            // CoreEvents.FinishScreen in handleEvents.
            openScreen(REG_FORM_GENDER_PICKER)
        }

        // birthday picker
        tvBirthday.setOnClickListener {
            openScreen(REG_FORM_DATE_PICKER)
        }

        // location picker
        tvCity.setOnClickListener {
            openScreen(REG_FORM_LOCATION)
        }

        // concern
        tvConcern.movementMethod = LinkMovementMethod.getInstance()

        // Registration can only be submitted while the consent switch is on.
        swConcern.setOnCheckedChangeListener { _, isChecked ->
            btnAction.isEnabled = isChecked
        }

        // action button
        btnAction.setOnClickListener {
            // Nothing is copied into data or sent unless every check passes.
            if (isFormValid()) {
                data.adviserCc = adviser?.cc ?: ""
                // Only the adviser phone's digits are kept, so "+7 (900) 123-45-67" becomes
                // "79001234567".
                data.adviserPhone = adviser?.phone?.replace("\\D".toRegex(), "") ?: ""
                data.nameFirst = edNameFirst.text.toString()
                data.nameMiddle = edNameMiddle.text.toString()
                data.nameLast = edNameLast.text.toString()
                // The country code goes in front of the phone's digits. With code "7" and field
                // "900 123-45-67", the result is "79001234567".
                val cc = countryCodePhone.selectedCountryCode
                data.phone = cc + edPhone.text.toString()
                    .replace("\\D".toRegex(), "")
                data.email = edEmail.text.toString()
                data.password = if (userAuthiticated) "" else edPassword.text.toString()
                data.isNewStructureMemberRegistration = adviser != null

                // Without a chosen location the country falls back to "RU". isFormValid has
                // already run by this point, so its US age check sees only a country chosen
                // through the location picker.
                if (data.country.isNullOrBlank()) {
                    data.country = "RU"
                }

                // The screen is passed with the request. The answer arrives as Registered or Error
                // in handleEvents, and both paths stop the progress bar started on the next line.
                eventManager.dispatch(RegEvents.Register(data, this))
                eventManager.dispatch(LoaderEvents.StartProgressBar())
            }
        }

        // setAdviser makes this layout visible again once an adviser is shown.
        if (!isFromProfile) {
            inviteLayout.gone()
        }

        // Switches between entering the adviser by phone and entering the adviser by number.
        rbFieldInviteNumber.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                edInvitePhone.visible()
                edInviteNumber.gone()
                edInvitePhone.requestFocus()
            } else {
                edInvitePhone.gone()
                edInviteNumber.visible()
                edInviteNumber.requestFocus()
            }
        }

        tvGender.setOnClickListener {
            openScreen(REG_FORM_GENDER_PICKER)
        }

        tvBirthday.setOnClickListener {
            openScreen(REG_FORM_DATE_PICKER)
        }

        tvCity.setOnClickListener {
            openScreen(REG_FORM_LOCATION)
        }

        tvConcern.movementMethod = LinkMovementMethod.getInstance()

        // The consent text is loaded from an HTML resource. The movement method set above makes
        // its links clickable.
        tvConcern.text = HtmlCompat.fromHtml(getString(R.string.reg_form_concern),
            HtmlCompat.FROM_HTML_MODE_LEGACY)

        swConcern.setOnCheckedChangeListener { _, isChecked ->
            btnAction.isEnabled = isChecked
        }


        // hide the registration progress after a delay
        regHandler.postDelayed({ safe { progressRegistration.gone() } }, 5000)

        // Going back clears the stored consultant id and asks the profile side to stop the
        // registration controller before the screen closes.
        back.setOnClickListener {
            storage?.regConsultantId = ""
            eventManager.dispatch(
                UserProfileEvents.StopController(
                    "CONTROLLER_REG"
                ))
            closeSelf()
        }

        // A view keeps only its latest checked listener, so this handler is the one in effect. It
        // also clears the field being shown, so a value from the other mode is not reused.
        rbFieldInviteNumber.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                edInviteNumber.gone()
                edInvitePhone.visible()
                edInvitePhone.setText("")
                edInvitePhone.requestFocus()
            } else {
                edInvitePhone.gone()
                edInviteNumber.visible()
                edInviteNumber.setText("")
                edInviteNumber.requestFocus()

            }
        }

        // This button has the reverse mapping: when it is checked the number field is shown, and
        // when it is unchecked the phone field is shown.
        rbLabelInviteNumber.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) {
                edInviteNumber.gone()
                edInvitePhone.visible()
                edInvitePhone.setText("")
                edInvitePhone.requestFocus()
            } else {
                edInvitePhone.gone()
                edInviteNumber.visible()
                edInviteNumber.setText("")
                edInviteNumber.requestFocus()

            }
        }

        // Each change in the invite phone looks the adviser up again, using the text with its
        // separators stripped.
        edInvitePhone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                eventManager.listen(RegEvents.ReceivedAdviser::class.java, this)
                eventManager.listen(CoreEvents.Error::class.java, this)

                eventManager.dispatch(
                    RegEvents.RequestAdviser(
                        replaceAll(
                            edInvitePhone
                        ),
                        this
                    )
                )


                // Keeps the cursor at the end after each edit.
                edInvitePhone.setSelection(edInvitePhone.text.length)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Clears any previous success state before the new lookup reports back.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isInviteSuccess = false
                tvLabelInviteName.text = ""
                vSuccessLine.gone()
                tvLabelInviteName.gone()
                edInvitePhone.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            }

        })

        // Works the same way as the invite phone watcher, but for the adviser number field.
        edInviteNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                eventManager.listen(RegEvents.ReceivedAdviser::class.java, this)
                eventManager.listen(CoreEvents.Error::class.java, this)

                eventManager.dispatch(
                    RegEvents.RequestAdviser(
                        replaceAll(
                            edInviteNumber
                        ),
                        this
                    )
                )
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                isInviteSuccess = false
                tvLabelInviteName.text = ""
                vSuccessLine.gone()
                tvLabelInviteName.gone()
                edInviteNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            }

        })

        // Setting the text fires the watcher above, which dispatches a RequestAdviser for this cc.
        if (adviser != null) {
            edInviteNumber.setText(adviser!!.cc)
        }

        // A new country needs a new mask, and setPhoneSize also clears the typed number.
        countryCodePhone.setOnCountryChangeListener { setPhoneSize() }


        // Rebuilds the phone text from the typed digits and the country mask on each change.
        edPhone.addTextChangedListener(object : TextWatcher {
            // setText inside onTextChanged calls this watcher again, and this guard makes that
            // inner call return at once.
            private var skipFormatting = false
            // The previous text length, used to tell deletion from typing.
            private var length = 0

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (skipFormatting) {
                    return
                }

                skipFormatting = true

                // put typed digits into the mask and cut it at the first free position
                val typedPhoneNumberWithMask =
                    (s?.fold(formattedPhoneNumber) { acc, c ->
                        if (c.isDigit()) acc.replaceFirst('*', c) else acc
                    } ?: formattedPhoneNumber).substringBefore('*')

                // on deletion drop a trailing separator
                val phoneNumberWithMask = when {
                    // On deletion, a trailing separator is dropped so that backspace can move past
                    // it. Example with mask "*** ***-**-**": deleting "4" from "900 123-4" leaves
                    // "900 123-". The digits 900123 fill the mask up to "900 123-", the length
                    // went from 9 to 8, so the trailing "-" is removed and "900 123" remains.
                    s == null || s.isEmpty() || length < s.length
                            || typedPhoneNumberWithMask.lastOrNull()?.isDigit() != false -> typedPhoneNumberWithMask
                    else -> typedPhoneNumberWithMask.substring(0, typedPhoneNumberWithMask.length - 1)
                }
                length = s?.length ?: 0

                // For the "ee" country code, any length from the mask length minus one up to the
                // mask length resets the background. Other countries need exactly the mask length.
                // Both checks read the text before setText replaces it.
                if (countryCodePhone.selectedCountryNameCode.toLowerCase() == "ee") {
                    val minNumber = formattedPhoneNumber.length - 1
                    val length = formattedPhoneNumber.length

                    if (minNumber <= edPhone.text.length && length >= edPhone.text.length) {
                        edPhone.background.level = FIELD_BACKGROUND_EMPTY
                    }
                } else if (edPhone.text.length == formattedPhoneNumber.length) {
                    edPhone.background.level = FIELD_BACKGROUND_EMPTY
                }
                edPhone.setText(phoneNumberWithMask)
                // A RuntimeException from setSelection is ignored, and formatting still finishes.
                try {
                    edPhone.setSelection(phoneNumberWithMask.length)
                } catch (e: RuntimeException) {

                }
                skipFormatting = false

            }

        })

        if(adviser != null){
            setAdviser()
        }


        // Deeplink and auto-chosen advisers cannot be changed by hand.
        if (isFromDeeplink || isFromAutoChoose) {
            edInviteNumber.isEnabled = false
            rbLabelInviteNumber.isEnabled = false
            rbFieldInviteNumber.isEnabled = false
        } else {
            edInviteNumber.isEnabled = true
            rbLabelInviteNumber.isEnabled = true
            rbFieldInviteNumber.isEnabled = true
        }

        eventManager.listen(RegEvents.SetAdviser::class.java)
        eventManager.listen(RegEvents.Registered::class.java, this)
        eventManager.listen(CoreEvents.Error::class.java, this)
        eventManager.listen(CoreEvents.FinishScreen::class.java, this)

        // Decides whether the middle name field is shown.
        setRussianHint()
        YandexMetrics.signUpScreen(storage?.deviceImei)

    }

    /**
     * Clears the phone first, because the old digits do not fit the new mask. The length filter
     * then caps input at the mask length; for example, "*** ***-**-**" allows 13 characters.
     */
    private fun setPhoneSize() {
        edPhone.setText("")
        formattedPhoneNumber = getFormattedNumber()
        val filters = arrayOf(
            InputFilter.LengthFilter(formattedPhoneNumber.length)
        )
        edPhone.filters = filters
    }

    /**
     * Shows both password fields and attaches the password-length styling to them.
     */
    private fun setPasswordListeners(){
        edPassword.visibility = View.VISIBLE
        edPasswordConfirmed.visibility = View.VISIBLE
        userAuthiticated = false
        edPassword.addTextChangedListener(
            FieldListener(
                edPassword,
                FieldType.PASSWORD
            )
        )
        edPasswordConfirmed.addTextChangedListener(
            FieldListener(
                edPasswordConfirmed,
                FieldType.PASSWORD
            )
        )
    }

    /**
     * Builds the "invite name" label with the adviser's name in bold. It then marks both invite
     * fields with the success icon, shows the success line and label, and shows the invite layout.
     */
    private fun setAdviser() {
        safe {
            val str =
                "${getString(R.string.reg_form_label_invite_name)} <b>${
                    if (isAutoConsultant) storage?.autoConsultantUserName
                    else adviser?.nameFirst + " " + adviser?.nameLastLetter
                }</b>"
            isInviteSuccess = true
            edInvitePhone.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_reg_invite_success, 0
            )
            edInviteNumber.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_reg_invite_success, 0
            )
            vSuccessLine.setBackgroundColor(resources.getColor(R.color.regInviteSuccess))
            vSuccessLine.visible()
            tvLabelInviteName.setTextColor(resources.getColor(R.color.regInviteSuccess))
            tvLabelInviteName.text = Html.fromHtml(str)
            tvLabelInviteName.visible()
            inviteLayout.visibility = View.VISIBLE
        }
    }

    /**
     * The middle name is shown only when the system locale's country is one of the listed codes.
     * isFormValid never requires it.
     */
    private fun setRussianHint() {
        val countryCode = Translater(requireContext()).systemLocale().country

        if (countryCode != "RU" && countryCode != "UA" && countryCode != "BY" && countryCode !="KZ" &&
            countryCode != "KG" && countryCode != "TJ" && countryCode != "AM") {
            edNameMiddle.visibility = View.GONE
            return
        }

        edNameMiddle.visibility = View.VISIBLE
    }

    /**
     * Removes commas, spaces, parentheses and hyphens but keeps a leading plus, so "(900)
     * 123-45-67" becomes "9001234567".
     */
    private fun replaceAll(editText: EditText): String {
        return editText.text.toString()
            .replace(",", "")
            .replace(" ", "")
            .replace("(", "")
            .replace(")", "")
            .replace("-", "")
    }

    /**
     * Handles registration results, adviser lookups, errors and picker results, one event type at
     * a time.
     */
    override fun handleEvents(event: EventBus.Event) {
        if (event is RegEvents.Registered) {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            newCc = event.cc
            YandexMetrics.signUpSuccess(storage?.deviceImei)
            if (isInviteSuccess)
                YandexMetrics.profileSignUp(storage?.deviceImei)

            finish()
        } else if (event is RegEvents.SetAdviser) {
            adviser = event.adviser
            adviser?.let {

                edInviteNumber.setText(it.cc)
            }
            setAdviser()
        } else if (event is RegEvents.ReceivedAdviser) {
            adviser = event.adviser

            setAdviser()
        } else if (event is CoreEvents.Error) {
            // If the entered invite number equals the stored auto consultant id, the auto
            // consultant flag is set in storage.
            if (CoralApp.instance.storage.autoConsultantId == edInviteNumber.text.toString()) {
                CoralApp.instance.storage.autoConsultantFlag = true
            }
            YandexMetrics.signUpFailled(storage?.deviceImei, event.backendError?.httpCode.toString())
            when (event.backendError?.httpCode) {
                400 -> {
                    val title = getString(R.string.error_dialog_reg_title)
                    val message = getString(R.string.error_dialog_reg_invalid_fields_message)
                    val button = getString(R.string.error_dialog_reg_button)
                    eventManager.dispatch(CoreEvents.ShowAlert(title, message, button))
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                }
                403 -> {
                    val title = getString(R.string.error_dialog_reg_title)
                    val message = getString(R.string.error_dialog_reg_duplicate_message)
                    val button = getString(R.string.error_dialog_reg_button)
                    eventManager.dispatch(CoreEvents.ShowAlert(title, message, button))
                    eventManager.dispatch(LoaderEvents.StopProgressBar())
                    progressRegistration.gone()
                }
                404 -> {

                    if (event.backendError?.code == "adviser_not_found" || event.backendError?.code == "not_found") {
                        tvLabelInviteName.text = getString(R.string.reg_form_label_invite_name_false)
                        tvLabelInviteName.setTextColor(resources.getColor(R.color.regInviteFail))
                        vSuccessLine.setBackgroundColor(resources.getColor(R.color.regInviteFail))
                        vSuccessLine.visible()
                        tvLabelInviteName.visible()
                    } else {
                        val title = getString(R.string.error_dialog_reg_title)
                        val message = getString(R.string.error_dialog_reg_adviser_not_exists_message)
                        val button = getString(R.string.error_dialog_reg_button)
                        eventManager.dispatch(CoreEvents.ShowAlert(title, message, button))
                        eventManager.dispatch(LoaderEvents.StopProgressBar())

                    }


                }

            }


        } else if (event is CoreEvents.FinishScreen) {
            // Each picker result is cast by its tag, applied to data and the view, and then the
            // picker is closed.
            when (event.screen.screenTag) {
                REG_FORM_GENDER_PICKER -> {
                    val genderDialog = event.screen as GenderPickerDialog
                    setGender(genderDialog.selected)
                    screenManager.closeScreen(genderDialog)
                }
                REG_FORM_LOCATION -> {
                    val locationScreen = event.screen as LocationScreen
                    setLocation(
                        locationScreen.location.city,
                        locationScreen.location.region,
                        locationScreen.location.country
                    )
                    screenManager.closeScreen(locationScreen)
                }
                REG_FORM_DATE_PICKER -> {
                    val dialog = event.screen as DatePickerDialog
                    setBirthday(dialog.currentCalendar)
                    screenManager.closeScreen(dialog)
                }
            }
        }
    }

    /**
     * Every failed check sets isValid to false and overwrites message, so the alert shows the last
     * failing check. The checks run in this order: age, passwords, email, invite length, empty
     * fields, phone. For example, an empty email together with a short phone shows the phone
     * message.
     */
    internal fun isFormValid(): Boolean {
        var isValid = true
        var message = ""

        // The under-13 rule applies only when the location country is "US".
        val age = DateUtil.getAge(data.birthday)
        if (data.country == "US" && age < 13) {
            isValid = false
            message = resources.getString(R.string.reg_form_field_birthday_age_warning)
        }

        if (!userAuthiticated){
            if (edPassword.text.toString() != edPasswordConfirmed.text.toString()) {
                isValid = false
                message = resources.getString(R.string.error_dialog_reg_password_not_match_message)
                edPassword.background.level = FIELD_BACKGROUND_ERROR
                edPasswordConfirmed.background.level = FIELD_BACKGROUND_ERROR
            }

            if (edPassword.text.length < MIN_PASSWORD_LENGTH) {
                isValid = false
                message = resources.getString(R.string.error_dialog_reg_invalid_password_message, MIN_PASSWORD_LENGTH)
                edPassword.background.level = FIELD_BACKGROUND_ERROR
            }

        }

        // Email validity is read from the background level that FieldListener set, so only a field
        // showing VALID passes.
        if (edEmail.background.level != FIELD_BACKGROUND_VALID) {
            isValid = false
            message = resources.getString(R.string.error_dialog_reg_invalid_email_message)
            edEmail.background.level = FIELD_BACKGROUND_ERROR
        }

        // Whichever invite field is visible is the one that gets checked and required.
        var enableConsultantPhone = edInviteNumber.visibility == View.VISIBLE
        if (!enableConsultantPhone) {
            // A short invite value fails only while a success state is showing.
            if (edInvitePhone.text.length < 11 && isInviteSuccess) {
                isValid = false
                message = resources.getString(R.string.reg_form_label_invite_name_false)
                edInvitePhone.background.level = FIELD_BACKGROUND_ERROR
            }
        }

        if (enableConsultantPhone) {
            if (edInviteNumber.text.length < 7 && isInviteSuccess) {
                isValid = false
                message = resources.getString(R.string.reg_form_label_invite_name_false)
                edInviteNumber.background.level = FIELD_BACKGROUND_ERROR
            }
        }

        // The picker TextViews stay empty until a picker sets them, so they count as required
        // fields too.
        val editTexts = listOf(
            edNameFirst,
            edNameLast,
            edEmail,
            edPhone,
            tvBirthday,
            tvGender,
            tvCity,
            if (enableConsultantPhone) edInviteNumber else edInvitePhone
        )
        val editTextsWithPassword = listOf(
            edNameFirst,
            edNameLast,
            edEmail,
            edPhone,
            tvBirthday,
            tvGender,
            tvCity,
            edPassword,
            edPasswordConfirmed,
            if (enableConsultantPhone) edInviteNumber else edInvitePhone
        )

        var hasNotFilledFields = false
        (if (!userAuthiticated) editTextsWithPassword else editTexts).forEach {
            if (it.text.isEmpty()) {
                it.background.level = FIELD_BACKGROUND_ERROR
                hasNotFilledFields = true
            }
        }

        if (hasNotFilledFields) {
            isValid = false
            message = resources.getString(R.string.error_dialog_reg_empty_fields_message)
        }


        // Uses the same length rule as the phone watcher: for "ee" the mask length minus one or
        // the full mask length, and for other countries exactly the mask length.
        if(countryCodePhone.selectedCountryNameCode.toLowerCase() == "ee") {
            val minNumber = formattedPhoneNumber.length - 1
            val length = formattedPhoneNumber.length

            val maxNumber = edPhone.text.length
            if (!(minNumber <= maxNumber && length >= maxNumber)) {
                isValid = false
                message = resources.getString(R.string.error_dialog_reg_invalid_phone_message)
            }
        }else{
            if (edPhone.text.length != formattedPhoneNumber.length) {
                isValid = false
                message = resources.getString(R.string.error_dialog_reg_invalid_phone_message)
            }
        }



        if (!isValid) {
            eventManager.dispatch(
                CoreEvents.ShowAlert(
                    resources.getString(R.string.error_dialog_reg_title),
                    message,
                    resources.getString(R.string.error_dialog_reg_button),
                    true
                )
            )
        }

        return isValid
    }

    /**
     * Stores the date in data first, then shows it as dd.MM.yyyy in bold and marks the field
     * valid.
     */
    private fun setBirthday(calendar: Calendar) {
        data.birthday = calendar.time
        safe {
            tvBirthday.text = formatter.formatString(
                String.format(
                    "[B]%s[B]",
                    calendar.format("dd.MM.yyyy")
                )
            )
            tvBirthday.background.level = FIELD_BACKGROUND_VALID
        }
    }

    private fun setGender(gender: Gender) {
        data.gender = gender
        safe {
            tvGender.text = formatter.formatString(String.format("[B]%s[B]", gender.title))
            tvGender.background.level = FIELD_BACKGROUND_VALID
        }
    }

    /**
     * Fills all three location values in data. Text and a VALID mark are set only for a non-empty
     * city, and focus and the keyboard then move to the password field.
     */
    private fun setLocation(city: String, region: String, country: String) {
        data.city = city
        data.region = region
        data.country = country
        safe {
            if (city.isNotEmpty()) {
                tvCity.text = formatter.formatString(String.format("[B]%s[B]", city))
                tvCity.background.level = FIELD_BACKGROUND_VALID
            }
        }
        edPassword.requestFocus()
        edPassword.showSoftKeyboard()
    }

    /**
     * Prefills each picker from the current data so that reopening it shows the earlier choice.
     * Unknown tags go to the base class.
     */
    override fun createScreen(screenTag: String): BaseScreen {
        when (screenTag) {
            REG_FORM_GENDER_PICKER -> {
                val dialog = GenderPickerDialog()
                dialog.selected = data.gender
                return dialog
            }
            REG_FORM_LOCATION -> {
                val locationScreen = LocationScreen()
                locationScreen.location.city = data.city
                return locationScreen
            }
            REG_FORM_DATE_PICKER -> {
                val dialog = DatePickerDialog()
                dialog.currentCalendar.time = data.birthday
                return dialog
            }
        }
        return super.createScreen(screenTag)
    }

    companion object {
        /**
         * Background drawable levels: 0 for empty or not yet valid, 1 for valid, and 2 for an
         * error marked by isFormValid.
         */
        private const val FIELD_BACKGROUND_EMPTY = 0
        private const val FIELD_BACKGROUND_VALID = 1
        private const val FIELD_BACKGROUND_ERROR = 2

        private const val MIN_PASSWORD_LENGTH = 6

        private const val REG_FORM_GENDER_PICKER = "REG_FORM_GENDER_PICKER"
        private const val REG_FORM_LOCATION = "REG_FORM_LOCATION"
        private const val REG_FORM_DATE_PICKER = "REG_FORM_DATE_PICKER"
    }

    /**
     * Created with the screen. onDestroy removes its pending callbacks, so the delayed progress
     * hide does not run after destruction.
     */
    private val regHandler = Handler()

    override fun onDestroy() {
        regHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * The current country's phone mask, with "*" for each digit position. Both the phone watcher
     * and isFormValid compare lengths against it.
     */
    private var formattedPhoneNumber: String = ""

    // builds a mask like "*** ***-**-**" from the example mobile number of the selected country
    private fun getFormattedNumber(): String {
        // Uses the library's example mobile number for the selected country. A null example leaves
        // an empty number and a very short mask.
        val phoneNumberExample = phoneNumberUtil.getExampleNumberForType(
            countryCodePhone.selectedCountryNameCode,
            PhoneNumberType.MOBILE
        )

        var exampleNumber = ""

        exampleNumber += phoneNumberExample?.nationalNumber?.toString().orEmpty()

        val number = countryCodePhone.selectedCountryCodeWithPlus + exampleNumber

        val formattedNumber = PhoneNumberUtils.formatNumber(
            number,
            countryCodePhone.selectedCountryNameCode
        )

        // Removes the "+code" prefix from the formatted number. For example, with "+7" and a
        // formatted "+7 912 345-67-89", the trimmed rest is "912 345-67-89", which becomes "***
        // ***-**-**". A null format result gives an empty mask.
        val numberWithoutCountryCode =
            formattedNumber?.substring(countryCodePhone.selectedCountryCodeWithPlus.length)

        val neededNumber = numberWithoutCountryCode?.trim().orEmpty()

        return "[0-9]".toRegex().replace(neededNumber, "*")

    }

}
