/*
 * An Android screen for editing a user's personal details: text fields, a reason radio group, and
 * birthday and city values picked on child screens. Each edit is written both into the shared
 * `data` object, which validateForPersonalDataScreen checks, and into `updatedData`, which starts
 * as a fresh PersonalData and gets only the fields edited here. `updatedData` is dispatched as
 * SettingsEvents.UpdatePersonalData when apply is pressed. Child screens are built in createScreen
 * by tag, and their results come back through CoreEvents.FinishScreen in handleEvents. `data` must
 * be assigned before the view is created, because setupData reads it at once.
 */
package com.garrorel.app.components.settings.personalData

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garrorel.app.R
import com.garrorel.app.common.DatePickerDialog
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.reg.location.LocationScreen
import com.garrorel.app.components.settings.SettingsEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.doOnTextChanged
import com.garrorel.app.extentions.format
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.showSoftKeyboard
import com.garrorel.app.models.data.PersonalData
import com.garrorel.app.models.data.PersonalDataType
import com.garrorel.app.utils.AppStorage
import com.garrorel.app.utils.StringFormatter
import kotlinx.android.synthetic.main.screen_personal_data.*
import java.util.Calendar

class PersonalDataScreen(val storage: AppStorage): BaseScreen() {
    companion object {
        /**
         * These tags both open the child screens through openScreen and identify them again when a
         * FinishScreen event arrives.
         */
        private const val PERSONAL_DATA_LOCATION = "PERSONAL_DATA_LOCATION"
        private const val PERSONAL_DATA_DATE_PICKER = "PERSONAL_DATA_DATE_PICKER"
    }

    /**
     * Accessing this before the caller assigns it throws UninitializedPropertyAccessException, and
     * onViewCreated reads it at once through setupData.
     */
    lateinit var data: PersonalData
    private var updatedData: PersonalData = PersonalData()
    private lateinit var formatter: StringFormatter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.screen_personal_data, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The formatter needs a Context, so it is built here, and setupData below depends on it
        // already existing.
        formatter = StringFormatter(view.context)
        setClosable(true)
        backPersonalData.setOnClickListener {
            closeSelf()
        }
        // setupData fills the fields before the text listeners further down are attached, so
        // prefilling neither reveals the reason group nor triggers validation.
        setupData()

        container.setOnClickListener {
            hideKeyboard()
        }

        nameContainer.setOnClickListener {
            // The cursor is moved to the end of the current text before the keyboard opens, so
            // tapping the row continues the existing value.
            edName.setSelection(edName.text.length)
            edName.showSoftKeyboard()
        }

        surnameContainer.setOnClickListener {
            edSurname.setSelection(edSurname.text.length)
            edSurname.showSoftKeyboard()
        }

        patronymicContainer.setOnClickListener {
            edPatronymic.setSelection(edPatronymic.text.length)
            edPatronymic.showSoftKeyboard()
        }

        addressContainer.setOnClickListener {
            edAddress.setSelection(edAddress.text.length)
            edAddress.showSoftKeyboard()
        }

        reasonContainer.setOnClickListener {
            edReason.setSelection(edReason.text.length)
            edReason.showSoftKeyboard()
        }

        birthdayContainer.setOnClickListener {
            openScreen(PERSONAL_DATA_DATE_PICKER)
        }

        cityContainer.setOnClickListener {
            openScreen(PERSONAL_DATA_LOCATION)
        }

        // Each reason button, when checked, writes its number (1 to 5) to reasonType in both
        // objects. Only option 5 shows the free-text reason row, and hiding the row does not clear
        // an already typed reason.
        rbReason1.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                reasonContainer.visibility = View.GONE
                data.reasonType = 1
                updatedData.reasonType = 1
                checkIsValid()
            }
        }
        rbReason2.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                reasonContainer.visibility = View.GONE
                data.reasonType = 2
                updatedData.reasonType = 2
                checkIsValid()
            }
        }
        rbReason3.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                reasonContainer.visibility = View.GONE
                data.reasonType = 3
                updatedData.reasonType = 3
                checkIsValid()
            }
        }
        rbReason4.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                reasonContainer.visibility = View.GONE
                data.reasonType = 4
                updatedData.reasonType = 4
                checkIsValid()
            }
        }
        rbReason5.setOnCheckedChangeListener { _, isChecked ->
            if(isChecked) {
                reasonContainer.visibility = View.VISIBLE
                data.reasonType = 5
                updatedData.reasonType = 5
                checkIsValid()
            }
        }
        // Every text change copies the whole field into both objects and revalidates.
        edName.doOnTextChanged {
            data.name = it.toString()
            updatedData.name = it.toString()
            checkIsValid()
        }
        edSurname.doOnTextChanged {
            data.surname = it.toString()
            updatedData.surname = it.toString()
            checkIsValid()
        }
        edPatronymic.doOnTextChanged {
            data.patronymics = it.toString()
            updatedData.patronymics = it.toString()
            checkIsValid()
        }
        edAddress.doOnTextChanged {
            data.address = it.toString()
            updatedData.address = it.toString()
            checkIsValid()
        }
        edReason.doOnTextChanged {
            data.reason = it.toString()
            updatedData.reason = it.toString()
            checkIsValid()
        }
        btnApplyChanges.setOnClickListener {
            // `updatedData` is sent rather than `data`, so fields not edited here keep whatever
            // PersonalData() defaults to. Failures come back as ErrorUpdating in handleEvents.
            eventManager.dispatch(SettingsEvents.UpdatePersonalData(updatedData, PersonalDataType.PERSONAL))
        }

        eventManager.listen(CoreEvents.FinishScreen::class.java, this)
        eventManager.listen(SettingsEvents.ErrorUpdating::class.java)
        eventManager.listen(SettingsEvents.PersonalDataUpdated::class.java)
    }

    /**
     * Text fields and the city label are filled plainly, while the birthday goes through the
     * formatter's [B] markup. The reason group stays hidden and apply stays disabled until the
     * first edit calls checkIsValid.
     */
    private fun setupData(){
        edName.setText(data.name)
        edSurname.setText(data.surname)
        edPatronymic.setText(data.patronymics)
        edAddress.setText(data.address)
        // A non-null birthday string is assumed to convert. The !! throws if birthdayToDate
        // returns null.
        if(data.birthday !== null) {
            val calendar = Calendar.getInstance()
            calendar.time = data.birthdayToDate()!!
            tvBirthday.text = formatter.formatString("[B]${calendar.format("dd.MM.yyyy")}[B]")
        }
        tvCity.text = data.city
        rgContainer.visibility = View.GONE
        btnApplyChanges.isEnabled = false
    }

    private fun checkIsValid(){
        // Any edit reveals the reason group, but apply is enabled only while `data` passes
        // validation.
        rgContainer.visibility = View.VISIBLE
        btnApplyChanges.isEnabled = data.validateForPersonalDataScreen()
    }

    private fun setLocation(city: String, region: String, country: String){
        data.city = city
        data.region = region
        data.country = country
        updatedData.city = city
        updatedData.region = region
        updatedData.country = country
        safe{
            // An empty city still overwrites all three location fields in both objects, but it
            // leaves the label unchanged and skips revalidation.
            if(city.isNotEmpty()) {
                tvCity.text = formatter.formatString("[B]$city[B]")
                checkIsValid()
            }
        }
    }

    private fun setBirthday(calendar: Calendar){
        // Birthday is stored as yyyyMMdd
        val month = if((calendar.get(Calendar.MONTH) + 1) > 9) (calendar.get(Calendar.MONTH) + 1).toString() else "0${calendar.get(Calendar.MONTH) + 1}"
        // Calendar.MONTH is zero-based, hence the +1. For 5 March 1990, MONTH is 2, giving "03";
        // the day 5 gives "05"; the stored value is "19900305".
        val day = if((calendar.get(Calendar.DAY_OF_MONTH)) > 9) calendar.get(Calendar.DAY_OF_MONTH).toString() else "0${calendar.get(Calendar.DAY_OF_MONTH)}"
        data.birthday = "${calendar.get(Calendar.YEAR)}${month}${day}"
        updatedData.birthday = "${calendar.get(Calendar.YEAR)}${month}${day}"
        safe{
            // The same date is shown as 05.03.1990.
            tvBirthday.text = formatter.formatString("[B]${calendar.format("dd.MM.yyyy")}[B]")
            checkIsValid()
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when(event){
            is CoreEvents.FinishScreen -> {
                // FinishScreen events with any other tag fall through untouched. The casts assume
                // each tag maps to the type built in createScreen.
                when(event.screen.screenTag) {
                    PERSONAL_DATA_LOCATION -> {
                        val screen = event.screen as LocationScreen
                        setLocation(screen.location.city, screen.location.region, screen.location.country)
                        // The child is closed only after its result has been copied out.
                        screenManager.closeScreen(screen)
                    }
                    PERSONAL_DATA_DATE_PICKER -> {
                        val screen = event.screen as DatePickerDialog
                        setBirthday(screen.currentCalendar)
                        screenManager.closeScreen(screen)
                    }
                }
            }
            is SettingsEvents.ErrorUpdating -> {
                // The loader is stopped before the alert appears, and the error text is
                // substituted into the message string.
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                eventManager.dispatch(
                    CoreEvents.ShowAlert(
                        getString(R.string.settings_update_error_title),
                        getString(R.string.settings_update_error, event.error),
                        getString(R.string.btn_ok),
                        true
                    )
                )
            }
        }
    }

    /**
     * Builds the child screen for a tag. The location screen is prefilled with the current city,
     * and the date picker starts at the stored birthday when one exists, otherwise at its own
     * default. Unknown tags go to BaseScreen.
     */
    override fun createScreen(screenTag: String): BaseScreen =
        when(screenTag){
            PERSONAL_DATA_LOCATION -> LocationScreen().apply {
                location.city = data.city.toString()
            }
            PERSONAL_DATA_DATE_PICKER -> DatePickerDialog().apply {
                if(data.birthday !== null)
                    currentCalendar.time = data.birthdayToDate()!!
            }
            else -> super.createScreen(screenTag)
        }

}
