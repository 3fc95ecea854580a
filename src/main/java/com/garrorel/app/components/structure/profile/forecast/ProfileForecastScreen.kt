/*
 * Shows one structure member's profile with ranks, index values and a per-month history, and lets
 * the user switch a planned GO value on or off and pick or type that value. onViewCreated copies
 * the limit values out of item.entry.forecastValues, subscribes to four event types, requests the
 * calculation list and wires the switch, three preset radio buttons, the plus and minus buttons
 * and the etPlanningGO field. Value changes are sent through updateHandler, which cancels any
 * pending send and then calls setForecastValue either at once or one second later. The
 * UpdateForecastMembers reply comes back through handleEvents into setProfileForecast, which
 * writes ranks and values into item and redraws the header. item must be set before the view is
 * created, and onDestroyView releases the keyboard listener and any pending send.
 */
package com.garrorel.app.components.structure.profile.forecast

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.structure.StructureEvents
import com.garrorel.app.components.structure.items.ForecastStructureEntryItem
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.MAX_GO_VALUE
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.setChangeColor
import com.garrorel.app.extentions.setDecreaseCorrectValue
import com.garrorel.app.extentions.setIncreaseCorrectValue
import com.garrorel.app.extentions.setIndexColor
import com.garrorel.app.extentions.setIndexes
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.Calculation
import com.garrorel.app.models.data.ForecastMemberEntryUpdate
import com.garrorel.app.models.data.ForecastMemberResponse
import com.garrorel.app.models.data.ForecastValues
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.models.enums.IndexType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.utils.StringFormatter

import de.hdodenhof.circleimageview.CircleImageView

import eu.davidea.flexibleadapter.FlexibleAdapter

import java.util.Calendar
import java.util.GregorianCalendar

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar

/**
 * State lives partly in fields and partly in the views: etPlanningGO's text is the value every
 * send reads, and goPlanningSwitch's checked state decides whether typed input is checked and
 * sent.
 */
class ProfileForecastScreen : BaseScreen() {

    companion object {
        /**
         * Backend error code that, among errors received after a send, is the only one answered
         * with an alert.
         */
        private const val BAD_RANK_ERROR_CODE = "bad_rank"
    }

    /**
     * Supplies name, avatar, cc and monthly stats. It is read in onViewCreated and by the event
     * handlers, so it must be set before the view is created to show anything but
     * StructureProfile.empty().
     */
    var profile: StructureProfile = StructureProfile.empty()
    /**
     * Must be assigned before onViewCreated runs, because that method reads it at once and Kotlin
     * throws UninitializedPropertyAccessException on an unset lateinit property.
     * setProfileForecast and setForecastValue also write back into it.
     */
    lateinit var item: ForecastStructureEntryItem

    /**
     * These four are copied once from item.entry.forecastValues in onViewCreated. Later replies
     * replace item.entry.forecastValues but not these fields, so radio labels, radio matching and
     * the lower bound all keep the values read at creation.
     */
    private var minValueRounded: Float = 0f
    private var defValue: Float = 0f
    private var defValueRounded: Float = 0f
    private var factValue: Float = 0f

    private val calculationList: MutableList<Calculation> = mutableListOf()
    /**
     * Holds one ProfileIndexesItem per month found in both the calculation list and profile.stats,
     * shown as a horizontal list.
     */
    private val profileIndexesAdapter = FlexibleAdapter(listOf<ProfileIndexesItem>(), this)
    /**
     * Carries the delayed send. Every post goes through updateHandler, which clears it first, so
     * at most one send is pending at a time.
     */
    private val goChangeHandler by lazy { Handler() }
    /**
     * While true, pressing decrease at or near the minimum shows an alert instead of turning the
     * switch off. showForecastDisableAlert clears it; the increase button and a disabled send set
     * it again.
     */
    private var needToShowForecastAlert: Boolean = true
    /**
     * Used by setProfileForecast when a reply carries no forecastValues.
     */
    private val forecastValuesNullable by lazy { ForecastValues(500f, 0f, 0f) }
    /**
     * Month index taken when the screen object is built; used to spot the current month's entries
     * in the monthly list.
     */
    private val currentMonth = GregorianCalendar.getInstance().get(Calendar.MONTH)
    /**
     * Shared scratch calendar: its time is set to a month Date only to read the MONTH field.
     */
    private val calendar = GregorianCalendar.getInstance()
    /**
     * Set by the keyboard listener. While the keyboard is open, the plus and minus buttons only
     * change the text, and setGOAfterInput sends the value once the keyboard closes.
     */
    private var isKeyboardVisible: Boolean = false
    /**
     * Set in onViewCreated and used in onDestroyView to drop the keyboard listener.
     */
    private lateinit var unregistrar: Unregistrar
    /**
     * Length of the run of below-DIRECTOR months at the end of the calculation list; see
     * CalcListReceived.
     */
    private var notDirectorMonthsCount: Int = 0
    /**
     * Reset by each updateHandler call and set by any CoreEvents.Error, so only the first error
     * after a send can raise an alert.
     */
    private var isErrorAlertWasShown: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.screen_profile_markup, container, false)

    /**
     * Order matters here. The limit fields must be filled before setProfileForecast and the button
     * handlers use them. The first etPlanningGO value and radio check are set before the
     * TextWatcher is attached, so that initial setText does not pass through it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        minValueRounded = item.entry.forecastValues.roundedMinValue
        defValue = item.entry.forecastValues.defaultValue
        defValueRounded = item.entry.forecastValues.roundedDefValue
        factValue = item.entry.forecastValues.correctCurrentValue

        // Replies arrive through handleEvents; CalcListReceived answers the RequestCalcList
        // dispatched just below.
        eventManager.listen(StructureEvents.CalcListReceived::class.java)
        eventManager.listen(StructureEvents.UpdateForecastMembers::class.java)
        eventManager.listen(StructureEvents.StructureProfileIndexesIsNotAvailable::class.java)
        eventManager.listen(CoreEvents.Error::class.java)

        eventManager.dispatch(StructureEvents.RequestCalcList(null))
        setClosable(true)

        // Closing the keyboard commits a typed value: focus is cleared and setGOAfterInput clamps
        // the text and sends it if it changed.
        unregistrar = KeyboardVisibilityEvent.registerEventListener(activity!!, object : KeyboardVisibilityEventListener{
            override fun onVisibilityChanged(isOpened: Boolean) {
                isKeyboardVisible = isOpened
                if(!isKeyboardVisible) {
                    requireView().findViewById<EditText>(R.id.etPlanningGO).clearFocus()
                    setGOAfterInput()
                }
            }
        })

        //Init adapter for Indexes list
        requireView().findViewById<RecyclerView>(R.id.markupIndexesRecycler).apply {
            adapter = profileIndexesAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

        //Handle back button
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            eventManager.dispatch(ProfileEvents.StopProfileController(profile.cc))
        }

        // With no bitmap, the image background is cleared instead.
        if (profile.avatarBitmap != null) {
            requireView().findViewById<View>(R.id.profileInfo).findViewById<View>(R.id.avatar).findViewById<CircleImageView>(R.id.ivImage).setImageBitmap(profile.avatarBitmap)
        } else {
            requireView().findViewById<View>(R.id.profileInfo).findViewById<View>(R.id.avatar).findViewById<CircleImageView>(R.id.ivImage).background = null
        }

        // Called with no reply, so it draws from item's own ranks and indices and sets the switch
        // to match the forecast rank.
        setProfileForecast()

        // Each preset sets the text to its value and sends it at once through
        // setCountFromRadioButton. It then checks itself and unchecks the other two by hand
        // instead of relying on the group.
        requireView().findViewById<RadioButton>(R.id.minimalGO).setOnClickListener {
            setCountFromRadioButton(minValueRounded)
            (it as RadioButton).isChecked = true
            requireView().findViewById<RadioButton>(R.id.defaultGO).isChecked = false
            requireView().findViewById<RadioButton>(R.id.factGO).isChecked = false
        }

        requireView().findViewById<RadioButton>(R.id.defaultGO).setOnClickListener {
            setCountFromRadioButton(defValue)
            (it as RadioButton).isChecked = true
            requireView().findViewById<RadioButton>(R.id.minimalGO).isChecked = false
            requireView().findViewById<RadioButton>(R.id.factGO).isChecked = false
        }

        requireView().findViewById<RadioButton>(R.id.factGO).setOnClickListener {
            setCountFromRadioButton(factValue)
            (it as RadioButton).isChecked = true
            requireView().findViewById<RadioButton>(R.id.defaultGO).isChecked = false
            requireView().findViewById<RadioButton>(R.id.minimalGO).isChecked = false
        }

        // Setting isChecked in code, as setProfileForecast and the decrease button do, also fires
        // this listener. Turning on shows the plan container and clicks the minimal preset, which
        // sends minValueRounded. Turning off only hides the container, because
        // isHandlerUpdateNeeded defaults to false.
        requireView().findViewById<Switch>(R.id.goPlanningSwitch).setOnCheckedChangeListener { _, isChecked ->
            changeForecastLayout(isChecked)
        }

        // Empty or non-numeric text makes toFloatOrNull return null, and the press is ignored. A
        // value below minValueRounded matches no branch and is left unchanged.
        requireView().findViewById<ImageView>(R.id.indexDecreaseProfileGO).setOnClickListener {
            val actualValue = requireView().findViewById<EditText>(R.id.etPlanningGO).text.toString().toFloatOrNull()
                ?: return@setOnClickListener
            when {
                // At the minimum, the first press shows the alert. The next press, with the
                // keyboard closed, unchecks the switch, which hides the plan through the switch
                // listener.
                actualValue == minValueRounded -> {
                    if(needToShowForecastAlert){
                        showForecastDisableAlert()
                    }else if(!isKeyboardVisible) {
                        requireView().findViewById<Switch>(R.id.goPlanningSwitch).apply {
                            isChecked = false
                        }
                    }
                }

                // one more step down would go below the minimum, so snap to it
                actualValue - 50 <= minValueRounded -> {
                    // Worked numbers: with minValueRounded 300 and 340 in the field, 340 - 50 =
                    // 290 <= 300, so the text becomes 300. With 400, 350 > 300, so the next branch
                    // runs and setDecreaseCorrectValue decides the new text.
                    if(needToShowForecastAlert){
                        showForecastDisableAlert()
                    }
                    requireView().findViewById<EditText>(R.id.etPlanningGO).setText(minValueRounded.toInt().toString())
                    // With the keyboard open nothing is scheduled here; setGOAfterInput sends once
                    // the keyboard closes.
                    if(!isKeyboardVisible)
                        updateHandler(true, true)
                }
                actualValue > minValueRounded -> {
                    requireView().findViewById<EditText>(R.id.etPlanningGO).setText(setDecreaseCorrectValue(actualValue))
                    if(!isKeyboardVisible)
                        updateHandler(true, true)
                }
            }
        }

        // The delayed send is scheduled before the text changes. This works because
        // setForecastValue reads etPlanningGO only when it runs a second later. Empty text or a
        // value under minValueRounded jumps straight to the minimum; otherwise
        // setIncreaseCorrectValue picks the next value.
        requireView().findViewById<ImageView>(R.id.indexIncreaseProfileGO).setOnClickListener {
            needToShowForecastAlert = true
            if(!isKeyboardVisible)
                updateHandler(true, true)
            if(requireView().findViewById<EditText>(R.id.etPlanningGO).text.isEmpty()
                    || requireView().findViewById<EditText>(R.id.etPlanningGO).text.toString().toFloat() < minValueRounded){
                requireView().findViewById<EditText>(R.id.etPlanningGO).setText(minValueRounded.toInt().toString())
            } else {
                requireView().findViewById<EditText>(R.id.etPlanningGO).setText(setIncreaseCorrectValue(requireView().findViewById<EditText>(R.id.etPlanningGO).text.toString().toFloat()))
            }

        }

        // The field starts at the item's stored changedGOValue, raised to the minimum if lower.
        // For example, with changedGOValue 0 and minValueRounded 300 the field starts at 300.
        val changedGoDefaultValue = if (item.changedGOValue < minValueRounded) {
            minValueRounded.toInt()
        } else {
            item.changedGOValue.toInt()
        }

        requireView().findViewById<EditText>(R.id.etPlanningGO).apply {
            setText( changedGoDefaultValue.toString())
            // Puts the cursor after the last digit.
            setSelection(text.length)
            checkButtonByEtPlanningGoValue( text.toString().toFloat())
            addTextChangedListener(object: TextWatcher{
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // Only keeps the preset radio check in step with the text and never sends an
                // update. Empty text is skipped because it cannot be parsed.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if(!s.isNullOrEmpty()){
                        val value = s.toString().toFloat()
                        checkButtonByEtPlanningGoValue(value)
                    }
                }

            })

        }

        // Rank values as floats, passed to setChangeColor to color the next-rank label against the
        // current one.
        val currentRank: Float = item.entry.rank.currentRank.type.value.toFloat()
        val nextRank: Float = item.entry.rank.forecastRank.type.value.toFloat()

        requireView().findViewById<View>(R.id.profileInfo).apply {
            findViewById<TextView>(R.id.username).text = getString(R.string.advisor_name, profile.nameFirst,profile.nameLast)
            findViewById<TextView>(R.id.dependenceCount).text = item.depthLevel.toString()
            setOnClickListener {
                eventManager.dispatch(ProfileEvents.OpenProfileAfterMarkup(profile))
            }

            // The expand arrow reuses the header's click handler, which opens the full profile.
            findViewById<ImageView>(R.id.expandButton).setOnClickListener {
                callOnClick()
            }
        }

        // The container that shows the not-director month count is visible only while the current
        // rank value is below DIRECTOR.
        if (item.entry.rank.currentRank.type.value < MemberRank.DIRECTOR.value){
            val notDirectorContainer = requireView().findViewById<ConstraintLayout>(R.id.notDirectorContainer)
            notDirectorContainer.visible()
        }
        else {
            val notDirectorContainer = requireView().findViewById<ConstraintLayout>(R.id.notDirectorContainer)
            notDirectorContainer.gone()
        }
        context?.let {
            it.setChangeColor(
                currentRank,
                nextRank,
                requireView().findViewById(R.id.nextRank),
                requireView().findViewById(R.id.rankStatus)
            )
        }

        // Fills the seven index column headers; StructureProfileIndexesIsNotAvailable may later
        // hide some of them.
        setIndexesTitles()
    }

    /**
     * Compares the value exactly against the three preset fields in order, so when two presets are
     * equal the first one listed is checked. The default preset is compared with defValue, not the
     * defValueRounded shown in its label. Any other value clears the group's check.
     */
    private fun checkButtonByEtPlanningGoValue(goValue: Float) {
        when (goValue) {
            minValueRounded -> {
                requireView().findViewById<RadioButton>(R.id.minimalGO).isChecked = true
            }
            defValue -> {
                requireView().findViewById<RadioButton>(R.id.defaultGO).isChecked = true
            }
            factValue -> {
                requireView().findViewById<RadioButton>(R.id.factGO).isChecked = true
            }
            else -> {
                requireView().findViewById<RadioGroup>(R.id.GOTypesContainer).clearCheck()
            }
        }
    }

    /**
     * Checks the typed value once the keyboard closes, and only while the switch is on. Below
     * minValueRounded or above MAX_GO_VALUE, the text is clamped and a bounds alert is shown. A
     * value that differs from item.changedGOValue is rewritten as an integer string, so 0450
     * becomes 450. An unchanged value sends nothing. Any change is sent at once, without the
     * delay.
     */
    private fun setGOAfterInput(){
        val etPlanningGO = requireView().findViewById<EditText>(R.id.etPlanningGO)

        if(etPlanningGO.text.isNullOrEmpty()) {
            return
        }

        val isForecastAvailable = requireView().findViewById<Switch>(R.id.goPlanningSwitch).isChecked

        if(isForecastAvailable) {
            var isNeedUpdateHandler: Boolean
            val enteredValue = etPlanningGO.text.toString().toFloat()

            if(enteredValue < minValueRounded) {
                etPlanningGO.setText(minValueRounded.toInt().toString())
                isNeedUpdateHandler = true
                showForecastBordersAlert()
            } else if(etPlanningGO.text.toString().toInt() > MAX_GO_VALUE) {
                etPlanningGO.setText(MAX_GO_VALUE.toString())
                isNeedUpdateHandler = true
                showForecastBordersAlert()
            } else if(etPlanningGO.text.toString().toFloat() != item.changedGOValue) {
                etPlanningGO.setText(etPlanningGO.text.toString().toInt().toString())
                isNeedUpdateHandler = true
            } else {
                isNeedUpdateHandler = false
            }

            // Keeps the cursor at the end after any rewrite.
            etPlanningGO.setSelection(etPlanningGO.text.length)

            if (isNeedUpdateHandler) {
                updateHandler(true, false)
            }
        }
    }

    /**
     * The alert text includes minValueRounded as the lower bound.
     */
    private fun showForecastBordersAlert() {
        eventManager.dispatch(CoreEvents.ShowAlert(
            context!!.getString(R.string.profile_forecast_go_input_exception_title),
            context!!.getString(R.string.profile_forecast_go_input_exception_text, minValueRounded.toInt().toString()),
            context!!.getString(R.string.btn_ok)
        ))
    }

    /**
     * Clearing the flag means the next decrease at the minimum turns the switch off instead of
     * repeating this alert.
     */
    private fun showForecastDisableAlert(){
        eventManager.dispatch(CoreEvents.ShowAlert(
                context!!.getString(R.string.entry_forecast_cancelation_title),
                context!!.getString(R.string.profile_forecast_min_plan),
                context!!.getString(R.string.btn_ok)
            ))
        needToShowForecastAlert = false
    }

    /**
     * Without a reply, it redraws from item as it stands. With a reply, it first writes into item:
     * a missing rank type becomes CUSTOMER, missing forecastValues fall back to
     * forecastValuesNullable, the forecast rank is always replaced, and the current rank is
     * replaced only when the new rank is below DIRECTOR.
     */
    private fun setProfileForecast(newForecastDataResponse: ForecastMemberResponse? = null) {
        val formatter = StringFormatter(context!!)

        newForecastDataResponse?.let {
            if(it.rank.type == null) {
                it.rank.type = MemberRank.CUSTOMER
            }
            item.entry.forecastValues = it.forecastValues ?: forecastValuesNullable
            // This comparison uses the enum's declaration order, while the rest of the file
            // compares .value.
            if(it.rank.type < MemberRank.DIRECTOR) {
                item.entry.rank.currentRank = it.rank
            }
            item.entry.rank.forecastRank = it.rank
        }
        // A target value in the reply replaces the field text. This setText also runs the
        // TextWatcher, which updates the preset check.
        newForecastDataResponse?.targetValue?.let { target ->
            requireView().findViewById<EditText>(R.id.etPlanningGO).setText(target.toInt().toString())
        }

        // The first branch runs only when the two ranks are equal, so both branches reduce to
        // whether the forecast rank value is DIRECTOR or higher. Example: a current rank below
        // DIRECTOR with a forecast rank of DIRECTOR gives true, and the switch is turned on.
        val isForecastAvailable = if(newForecastDataResponse == null && item.entry.rank.forecastRank.type.value == item.entry.rank.currentRank.type.value){
            item.entry.rank.currentRank.type.value >= MemberRank.DIRECTOR.value
        }else{
            item.entry.rank.forecastRank.type.value >= MemberRank.DIRECTOR.value
        }

        // The switch is changed only when it disagrees, so a reply that matches the current state
        // leaves it and its listener alone. Setting isChecked already runs changeForecastLayout
        // through the listener, and the direct call runs it again. Turning on this way resets the
        // value to minValueRounded through the minimal preset click.
        if(isForecastAvailable != requireView().findViewById<Switch>(R.id.goPlanningSwitch).isChecked) {
            requireView().findViewById<Switch>(R.id.goPlanningSwitch).isChecked = isForecastAvailable
            changeForecastLayout(isForecastAvailable, false)
        }

        // Labels show the fields read at creation; the default label uses the rounded value.
        requireView().findViewById<RadioButton>(R.id.minimalGO).text = formatter.formatString(getString(R.string.profile_forecast_go_minimal, minValueRounded.toInt().toString()))
        requireView().findViewById<RadioButton>(R.id.defaultGO).text = formatter.formatString(getString(R.string.profile_forecast_go_default, defValueRounded.toInt().toString()))
        requireView().findViewById<RadioButton>(R.id.factGO).text = formatter.formatString(getString(R.string.profile_forecast_go_fact, factValue.toInt().toString()))

        requireView().findViewById<View>(R.id.profileInfo).apply {
            findViewById<TextView>(R.id.currentRank).text = item.entry.rank.currentRank.type.shortTitle
            findViewById<TextView>(R.id.nextRank).text = item.entry.rank.forecastRank.type.shortTitle

            //set color for next rank
            context?.let {
                it.setChangeColor(
                    item.entry.rank.currentRank.type.value.toFloat(),
                    item.entry.rank.forecastRank.type.value.toFloat(),
                    findViewById(R.id.nextRank),
                    findViewById(R.id.rankStatus)
                )
            }

            //hide indexes views
            findViewById<View>(R.id.lo).also { view ->
                view.gone()
            }
            findViewById<View>(R.id.go).also { view ->
                view.gone()
            }
            findViewById<View>(R.id.nso).also { view ->
                view.gone()
            }
            findViewById<View>(R.id.sop).also { view ->
                view.gone()
            }
            findViewById<View>(R.id.sop2).also { view ->
                view.gone()
            }


            //set new indexes values
            item.entry.indices.forEach { index ->
                when(index.type) {
                    // Each index in item.entry.indices is drawn into its matching view with
                    // setIndexes; types with no view here are skipped.
                    IndexType.PERSONAL_VOLUME -> {
                        requireView().findViewById<View>(R.id.profileInfo).findViewById<View>(R.id.lo).setIndexes(index = index)
                    }

                    // On a reply, the GROUP_VOLUME index gets the reply's targetValue as its
                    // forecastValue before drawing, and that change stays in item.
                    IndexType.GROUP_VOLUME -> {
                        newForecastDataResponse?.let {
                            index.forecastValue = newForecastDataResponse.targetValue
                        }
                        requireView().findViewById<View>(R.id.profileInfo).findViewById<View>(R.id.go).setIndexes(index = index)
                    }

                    IndexType.CUMULATIVE_NET_VOLUME -> {
                        requireView().findViewById<View>(R.id.profileInfo).findViewById<View>(R.id.nso).setIndexes(index = index)
                    }

                    IndexType.NET_VOLUME -> {
                        requireView().findViewById<View>(R.id.profileInfo).findViewById<View>(R.id.sop).setIndexes(index = index)
                    }

                    IndexType.BALANCED_SOP -> {
                        requireView().findViewById<View>(R.id.profileInfo).findViewById<View>(R.id.sop2).setIndexes(index = index)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Writes the preset value and sends it at once. A value of 0 is sent as a disabled forecast,
     * which also shows the cancellation alert.
     */
    fun setCountFromRadioButton(count: Float){
        requireView().findViewById<EditText>(R.id.etPlanningGO).setText(count.toInt().toString())
        updateHandler(count != 0f, false)
    }

    /**
     * Shows or hides the plan container and sets the status text and color. Turning on also clicks
     * the minimal preset, so the value is reset to minValueRounded and sent. The extra send at the
     * end runs only when isHandlerUpdateNeeded is true, and both calls in this file pass false.
     */
    private fun changeForecastLayout(markupWasPlanned: Boolean, isHandlerUpdateNeeded: Boolean = false){
        if(markupWasPlanned){
            requireView().findViewById<ConstraintLayout>(R.id.setGoPlanContainer).also { layout ->
                layout.visible()
            }
            requireView().findViewById<TextView>(R.id.tvMarkupWasPlanned).apply {
                text = getString(R.string.profile_forecast_planning_markup)
                setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryGreen2))
            }

            requireView().findViewById<RadioButton>(R.id.minimalGO).callOnClick()
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.setGoPlanContainer).also { layout ->
                layout.gone()
            }
            requireView().findViewById<TextView>(R.id.tvMarkupWasPlanned).apply {
                text = getString(R.string.profile_forecast_planning_no_markup)
                setTextColor(ContextCompat.getColor(context, R.color.colorNotActiveMarker))
            }
        }
        if(isHandlerUpdateNeeded)
            updateHandler(markupWasPlanned, false)
    }

    /**
     * Every send goes through here. The switch stays disabled until setForecastValue runs, so it
     * cannot be toggled during the delay. isErrorAlertWasShown is reset so an error from this send
     * can raise an alert. Sending a disabled forecast shows the cancellation alert and sets
     * needToShowForecastAlert again.
     */
    private fun updateHandler(isForecastEnabled: Boolean, isNeedDelay: Boolean) {
        requireView().findViewById<Switch>(R.id.goPlanningSwitch).isEnabled = false
        isErrorAlertWasShown = false
        if(!isForecastEnabled){
            eventManager.dispatch(CoreEvents.ShowAlert(
                context!!.getString(R.string.entry_forecast_cancelation_title),
                context!!.getString(R.string.entry_forecast_disabled),
                context!!.getString(R.string.btn_ok)
            ))
            needToShowForecastAlert = true
        }

        // delayed updates replace any pending one, so repeated clicks send a single request
        if (isNeedDelay) {
            goChangeHandler.apply {
                removeCallbacksAndMessages(null)
                // postDelayed takes milliseconds, so the send runs one second after the last
                // click.
                postDelayed({
                    setForecastValue(isForecastEnabled)
                }, 1000)
            }
        } else {
            // The immediate path still clears the handler, so a pending delayed send does not run
            // after this one.
            goChangeHandler.apply {
                removeCallbacksAndMessages(null)
                setForecastValue(isForecastEnabled)
            }
        }
    }

    /**
     * Reads etPlanningGO at run time, not when the send was scheduled. It first stores the value
     * in item, so setGOAfterInput can later tell whether the text changed. It then starts the
     * progress bar that the UpdateForecastMembers reply stops, and dispatches the update keyed by
     * item.calcId and profile.cc.
     */
    private fun setForecastValue( isForecastEnabled: Boolean) {
        requireView().findViewById<Switch>(R.id.goPlanningSwitch).isEnabled = true
        eventManager.dispatch(LoaderEvents.StartProgressBar())
        item.updateCurrentGOValue(requireView().findViewById<EditText>(R.id.etPlanningGO).text.toString().toFloat())
        eventManager.dispatch(StructureEvents.UpdateForecastStructureMember(
            item.calcId,
            profile.cc,
            ForecastMemberEntryUpdate(
                requireView().findViewById<EditText>(R.id.etPlanningGO).text.toString().toFloat(),
                isForecastEnabled
            )
        ))
    }

    /**
     * Receives the four event types subscribed in onViewCreated.
     */
    override fun handleEvents(event: EventBus.Event) {
        when(event) {

            is StructureEvents.CalcListReceived -> {
                // Rebuilds the month list from scratch. Only calculations whose month equals a
                // profile.stats month produce an item, in calculation-list order.
                calculationList.apply {
                    clear()
                    addAll(event.list)
                }
                profileIndexesAdapter.clear()
                notDirectorMonthsCount = 0
                calculationList.forEach { calculation ->
                    profile.stats.find {
                        it.month == calculation.month
                    }?.let {
                        // Only the MONTH field is compared with currentMonth, not the year, so any
                        // entry in the same calendar month counts as current.
                        calendar.time = it.month
                        // This local item shadows the item field inside this block.
                        val item = ProfileIndexesItem(it.rank, it.indexList, it.month)
                        profileIndexesAdapter.addItem(item)
                        if(calendar.get(Calendar.MONTH) == currentMonth){
                            item.clearItemCounters(true)
                        }
                        // The counter rises for each month below DIRECTOR and resets on a month at
                        // DIRECTOR or higher; months with a null rank leave it unchanged. For
                        // ranks below, DIRECTOR, below, below in list order, it ends at 2.
                        it.rank?.let {
                            if (it.value < MemberRank.DIRECTOR.value){
                                notDirectorMonthsCount++
                            }else {
                                notDirectorMonthsCount = 0
                            }
                        }

                    }
                }

                // The count fills the placeholder and also selects the plural form.
                requireView().findViewById<TextView>(R.id.notDirectorMonths).text = getString(
                    R.string.profile_forecast_not_director_placeholder,
                        notDirectorMonthsCount,
                        resources.getQuantityString(R.plurals.not_director_months,notDirectorMonthsCount)
                    )
                requireView().findViewById<ConstraintLayout>(R.id.profIndexesContainer).also { layout ->
                    layout.visible()
                }
            }

            is StructureEvents.StructureProfileIndexesIsNotAvailable -> {
                // Hides the header title and gradient of each index type reported as unavailable;
                // other types are left as they are.
                event.list.forEach { indexType ->
                    when (indexType) {
                        IndexType.PERSONAL_VOLUME -> {
                            requireView().findViewById<View>(R.id.loIndexesTitle).also { view ->
                                view.gone()
                            }
                            requireView().findViewById<View>(R.id.loGradient).also { view ->
                                view.gone()
                            }
                        }
                        IndexType.GROUP_VOLUME -> {
                            requireView().findViewById<View>(R.id.goIndexesTitle).also { view ->
                                view.gone()
                            }
                            requireView().findViewById<View>(R.id.goGradient).also { view ->
                                view.gone()
                            }
                        }
                        IndexType.NET_VOLUME -> {
                            requireView().findViewById<View>(R.id.sopIndexesTitle).also { view ->
                                view.gone()
                            }
                            requireView().findViewById<View>(R.id.sopGradient).also { view ->
                                view.gone()
                            }
                        }
                        IndexType.CUMULATIVE_NET_VOLUME -> {
                            requireView().findViewById<View>(R.id.nsoIndexesTitle).also { view ->
                                view.gone()
                            }
                            requireView().findViewById<View>(R.id.nsoGradient).also { view ->
                                view.gone()
                            }
                        }
                        IndexType.BALANCED_SOP -> {
                            requireView().findViewById<View>(R.id.sop2IndexesTitle).also { view ->
                                view.gone()
                            }
                            requireView().findViewById<View>(R.id.sop2Gradient).also { view ->
                                view.gone()
                            }
                        }
                        IndexType.HEADS_COUNT -> {
                            requireView().findViewById<View>(R.id.headsCountIndexesTitle).also { view ->
                                view.gone()
                            }
                            requireView().findViewById<View>(R.id.headsCountGradient).also { view ->
                                view.gone()
                            }
                        }
                        IndexType.HEADS_BRANCHES -> {
                            requireView().findViewById<View>(R.id.headsBranchesIndexesTitle).also { view ->
                                view.gone()
                            }
                            requireView().findViewById<ImageView>(R.id.headsBranchesGradient).also { view ->
                                view.gone()
                            }
                        }
                        else -> {}
                    }
                }

                // Applies the same list to the month items already in the adapter and clears the
                // counters of current-month entries. Items added by a later CalcListReceived do
                // not receive this list.
                profileIndexesAdapter.currentItems.forEach { item ->
                    item.nullIndexes = event.list
                    calendar.time = item.indexMonth
                    if(calendar.get(Calendar.MONTH) == currentMonth){
                        item.clearItemCounters()
                    }
                }
                profileIndexesAdapter.notifyDataSetChanged()
            }

            is StructureEvents.UpdateForecastMembers -> {
                eventManager.dispatch(LoaderEvents.StopProgressBar())
                // Picks the reply for this screen's member by cc. With no match,
                // setProfileForecast gets null and redraws from item unchanged.
                val forecastMember = event.list.find { responseItem ->
                    responseItem.cc == item.entry.cc
                }
                setProfileForecast(forecastMember)
            }

            is CoreEvents.Error -> {
                // Only the first error after a send is considered, and of those only bad_rank
                // raises an alert. The flag is set for any error, so later errors stay silent
                // until updateHandler resets it.
                if(!isErrorAlertWasShown) {
                    if(event.backendError != null) {
                        when(event.backendError.code) {
                            BAD_RANK_ERROR_CODE -> {
                                eventManager.dispatch(CoreEvents.ShowAlert(
                                    context!!.getString(R.string.entry_forecast_cancelation_title),
                                    context!!.getString(R.string.entry_forecast_cancellation_not_possible),
                                    context!!.getString(R.string.btn_ok)
                                ))
                            }
                        }
                    }
                }
                isErrorAlertWasShown = true
            }
        }
    }

    /**
     * Sets the short title and color for each of the seven header views, one per IndexType listed.
     */
    private fun setIndexesTitles(){
        requireView().findViewById<View>(R.id.loIndexesTitle).apply {
            findViewById<TextView>(R.id.tvIndex).text = IndexType.PERSONAL_VOLUME.shortTitle
            context.setIndexColor(findViewById<ImageView>(R.id.ivIndex), color = IndexType.PERSONAL_VOLUME.color)
        }
        requireView().findViewById<View>(R.id.goIndexesTitle).apply {
            findViewById<TextView>(R.id.tvIndex).text = IndexType.GROUP_VOLUME.shortTitle
            context.setIndexColor(findViewById<ImageView>(R.id.ivIndex), color = IndexType.GROUP_VOLUME.color)
        }
        requireView().findViewById<View>(R.id.sopIndexesTitle).apply {
            findViewById<TextView>(R.id.tvIndex).text = IndexType.NET_VOLUME.shortTitle
            context.setIndexColor(findViewById<ImageView>(R.id.ivIndex), color = IndexType.NET_VOLUME.color)
        }
        requireView().findViewById<View>(R.id.nsoIndexesTitle).apply {
            findViewById<TextView>(R.id.tvIndex).text = IndexType.CUMULATIVE_NET_VOLUME.shortTitle
            context.setIndexColor(findViewById<ImageView>(R.id.ivIndex), color = IndexType.CUMULATIVE_NET_VOLUME.color)
        }
        requireView().findViewById<View>(R.id.sop2IndexesTitle).apply {
            findViewById<TextView>(R.id.tvIndex).text = IndexType.BALANCED_SOP.shortTitle
            context.setIndexColor(findViewById<ImageView>(R.id.ivIndex), color = IndexType.BALANCED_SOP.color)
        }
        requireView().findViewById<View>(R.id.headsCountIndexesTitle).apply {
            findViewById<TextView>(R.id.tvIndex).text = IndexType.HEADS_COUNT.shortTitle
            context.setIndexColor(findViewById<ImageView>(R.id.ivIndex), color = IndexType.HEADS_COUNT.color)
        }
        requireView().findViewById<View>(R.id.headsBranchesIndexesTitle).apply {
            findViewById<TextView>(R.id.tvIndex).text = IndexType.HEADS_BRANCHES.shortTitle
            context.setIndexColor(findViewById<ImageView>(R.id.ivIndex), color = IndexType.HEADS_BRANCHES.color)
        }
    }

    /**
     * Drops the keyboard listener and any pending delayed send, which would otherwise call
     * requireView after the view is destroyed.
     */
    override fun onDestroyView() {
        unregistrar.unregister()
        goChangeHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }
}
