/*
 * Drives a points-transfer screen. The user picks a month, whose balance caps the transfer, adds
 * recipients one at a time by typing a 7-character member number and an amount, and then sends the
 * whole queued list in one request. One layout holds three panels: the main list (targetGroup),
 * the add-recipient form (pageTransfer) and an info page (pageInfo). The bAddTransferScreen and
 * bInfoTransferScreen flags record which panel is open, and back() closes it. The field watchers
 * wait two seconds, then check the input against the backend or the month balance and fill
 * trAddFIO, trAddMemberId and trAmount; btnGoClicked acts only when all three are set.
 */
package com.garrorel.app.components.transfer

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.YandexMetrics
import com.garrorel.app.backend.BackendTransfer.Month
import com.garrorel.app.components.feature.FeatureEvents
import com.garrorel.app.components.web.WebEvents
import com.garrorel.app.core.DataScreen
import com.garrorel.app.extentions.KeyboardSettings
import com.garrorel.app.extentions.hideKeyboard
import com.garrorel.app.extentions.showSoftKeyboard
import java.math.BigDecimal

class TransferScreen : DataScreen() {

    // MARK: - Private variables

    private var bAddTransferScreen: Boolean = false
    /**
     * Set by openInfoScreen and cleared by back(). back() tests bAddTransferScreen first, so if
     * both flags were true the add form would close before the info page.
     */
    private var bInfoTransferScreen: Boolean = false
    /**
     * The month applied by setBalance. Its year and month are joined into the period for
     * transferCheck and copied into each queued TransferListItem.
     */
    private var trMonth: Month? = null
    /**
     * Display name of the recipient resolved by getAdviser. Together with trAddMemberId it is
     * empty whenever no valid recipient is resolved.
     */
    var trAddFIO: String = ""
    var trAddMemberId: String = ""
    /**
     * Holds the amount only after it passed the balance check. The amount watcher resets it to ""
     * on every edit, so an unchecked value is never queued.
     */
    lateinit var trAmount: String
    /**
     * Starting list handed to the adapter; after that the queued receivers are read from
     * adapterListReceivers.listItems.
     */
    private val listReceivers = emptyList<TransferListItem>()
    var adapterListReceivers: TransferListAdapter? = null
    lateinit var listMonth: ArrayList<Month>
    /**
     * Balance of the selected month as a Float. The shown total is this value minus the sum of the
     * queued amounts.
     */
    var allTotal : Float = 0F
    var hintForNumber: Boolean = false
    /**
     * Index into listMonth of the chosen month, read by the amount check and by the dialog's
     * Choose button. dialogList only ever sets it to 0 or to the last index.
     */
    var monthDialogChoosePosition = 0

    /**
     * Reads Fragment.view on each access, so it is null before onCreateView and after the view is
     * destroyed; the delayed callbacks test it for that reason.
     */
    private val mView: View? get() = view

    /**
     * Gives the lateinit fields values at construction, so reading them before onViewCreated does
     * not throw.
     */
    init {
        trAmount = ""
        listMonth = ArrayList()
    }

    // MARK: - Shared

    private fun getMonth() =
        backend.transfer.getMonthList(storage.mobileAccessToken)

    private fun getInfo() = backend.transfer.getInfo(storage.mobileAccessToken)

    /**
     * Looks up a member by number; unlike the other backend calls it passes no access token.
     */
    fun getAdviser(memberId: String) = backend.reg.getAdviser(memberId)

    /**
     * Hides the main list and the bottom bar and shows the info page. It blanks the text first so
     * earlier content does not show while getInfo loads.
     */
    private fun openInfoScreen() {
        bInfoTransferScreen = true
        mView!!.findViewById<View>(R.id.pageInfo).visibility = View.VISIBLE
        mView!!.findViewById<TextView>(R.id.text_info).text = ""
        mView!!.findViewById<View>(R.id.targetGroup).visibility = View.GONE
        mView!!.findViewById<TextView>(R.id.toolbarTitleTransfer).text =
            getString(R.string.transfer_translate_points)
        mView!!.findViewById<RelativeLayout>(R.id.bottomBarLayout).visibility = View.GONE

        async(getInfo(), { infoResult ->
            val strHtmlText: String = infoResult.transfer.info
            val textView: TextView = mView!!.findViewById<TextView>(R.id.text_info) as TextView
            // The info text arrives as HTML markup and is rendered as styled text.
            textView.text = Html.fromHtml(strHtmlText)
        })
    }

    private fun openHistoryScreen() {
        val title = getString(R.string.transfer_history_operations)
        // The country id, lower-cased, is the host prefix. The language is langId, or localeId
        // when langId is empty.
        val url =
            "https://${storage.countryId!!.lowercase()}.portal.example/restApi/webview/link/?link=/personal-new/transfer/reports/?language=${if (CoralApp.instance.storage.langId == "") CoralApp.instance.storage.localeId else CoralApp.instance.storage.langId}"

        // The page is not opened here; the web screen receives it through the event manager.
        eventManager.dispatch(WebEvents.OpenUrlScreen(url, title))
    }

    /**
     * Sends the action "Transfer" with the period and the map of form keys to amounts built in
     * btnGoClicked.
     */
    private fun transferDo(period: String, members: HashMap<String, String>) =
        backend.transfer.transferDo(storage.mobileAccessToken, "Transfer", period, members)

    /**
     * Asks the server whether one recipient and amount are acceptable for the period before the
     * recipient is queued.
     */
    private fun transferCheck(period: String, memberId: String, amount: String) =
        backend.transfer.transferCheck(
            storage.mobileAccessToken, "CheckTransferPerson", period, memberId, amount
        )

    /**
     * Clears the pending recipient and amount, empties the queued list, disables Go and hides the
     * bottom bar if nothing is open. It must run after the adapter exists, or removeAll is
     * skipped.
     */
    private fun resetScreen() {
        trAddFIO = ""
        trAddMemberId = ""
        trAmount = ""
        btnGoEnabled(false)
        adapterListReceivers?.removeAll()
        hintForNumber = false
        bottomBarVisibilityUpdate()
    }

    /**
     * Adds the candidate amount to every queued amount; each string must parse as a number.
     * Example: amount "50" with queued "100" and "30" gives 180.0, which the amount watcher
     * compares with the month balance.
     */
    fun calckSum(amount: String): Float {
        var sumAmount = amount.toFloat()
        var listItems = adapterListReceivers?.listItems
        // An empty list returns the candidate alone. A null list (no adapter) also returns it,
        // because the forEach below is then skipped.
        if (listItems != null && listItems.size == 0) return sumAmount
        listItems?.forEach {
            sumAmount += it.amount.toFloat()
        }
        return (sumAmount)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_transfer, container, false)
    }

    /**
     * Wires every button and field, starts loading the months, builds the receiver adapter and
     * finally resets the screen state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClosable(true)
        // Tapping empty space on the add form closes the soft keyboard.
        mView!!.findViewById<View>(R.id.pageTransfer).setOnClickListener {
            hideKeyboard()
        }

        // Button - month
        mView!!.findViewById<RelativeLayout>(R.id.layoutMonth).setOnClickListener {
            month()
        }

        // Button - history
        mView!!.findViewById<RelativeLayout>(R.id.layoutHistory).setOnClickListener {
            openHistoryScreen()
            // The feature-check event is sent after the history page is requested.
            eventManager.dispatch(FeatureEvents.CheckFeature("Transfer bonus history"))
        }

        // Button - about
        mView!!.findViewById<TextView>(R.id.translatePointsAbout).setOnClickListener {
            openInfoScreen()
        }

        // Button - add translation recipient
        mView!!.findViewById<RelativeLayout>(R.id.layoutAdd).setOnClickListener {
            addScreen()
            eventManager.dispatch(FeatureEvents.CheckFeature("Add recipient"))
        }

        // Button - go
        mView!!.findViewById<Button>(R.id.btnGo).setOnClickListener {
            btnGoClicked()
        }

        // Button - back
        mView!!.findViewById<ImageView>(R.id.back).setOnClickListener {
            back()
        }

        // Load the months and show the balance of the first one
        async(getMonth(), { month ->
            if (month.isNotEmpty()) {
                // Only the first month's balance is shown at start. listMonth is filled so the
                // amount watcher can index it; if no months come back, amounts are never validated
                // and Go stays disabled.
                setBalance(month.first())
                listMonth.clear()
                listMonth.addAll(month)
            }

        })

        mView!!.findViewById<EditText>(R.id.number)
            .setBackgroundResource(R.drawable.bg_edittext_unfilled)
        mView!!.findViewById<EditText>(R.id.number).addTextChangedListener(numberTextChangeListener)
        // Tapping the clear icon empties the field. setText("") also fires
        // numberTextChangeListener, whose short-input branch clears the resolved recipient.
        mView!!.findViewById<EditText>(R.id.number).onRightDrawableClicked {
            it.setText("")
            mView!!.findViewById<TextView>(R.id.numberError).visibility = View.GONE

            mView!!.findViewById<EditText>(R.id.number)
                .setBackgroundResource(R.drawable.bg_edittext_unfilled)
            btnGoEnabled(false)
        }

        mView!!.findViewById<EditText>(R.id.amount)
            .setBackgroundResource(R.drawable.bg_edittext_unfilled)
        mView!!.findViewById<EditText>(R.id.amount).addTextChangedListener(amountTextChangeListener)
        // Same clear behavior for the amount; setText("") fires the amount watcher, which clears
        // trAmount.
        mView!!.findViewById<EditText>(R.id.amount).onRightDrawableClicked {
            it.setText("")
            mView!!.findViewById<TextView>(R.id.amountError).visibility = View.GONE
            mView!!.findViewById<EditText>(R.id.amount)
                .setBackgroundResource(R.drawable.bg_edittext_unfilled)
            btnGoEnabled(false)
        }
        mView!!.findViewById<EditText>(R.id.amount).filters = arrayOf<InputFilter>(DecimalDigitsInputFilter(2))

        adapterListReceivers = TransferListAdapter(requireContext(), listReceivers)
        // Runs after a queued receiver is removed. It enables Go while any receivers remain and
        // recomputes the shown total. Example: allTotal 500 with remaining amounts 100 and 50
        // shows 350.0.
        adapterListReceivers?.itemRemoveClicked = object : TransferListAdapter.ItemRemoveClicked {
            override fun onClicked() {
                if ((adapterListReceivers?.listItems)!=null && adapterListReceivers?.listItems!!.size == 0) btnGoEnabled(false)
                else btnGoEnabled(true)
                var pointsChecked = allTotal
                if ((adapterListReceivers?.listItems) != null) {
                    (adapterListReceivers!!.listItems)!!.forEach {
                        pointsChecked -= it.amount.toFloat()
                    }
                }
                mView!!.findViewById<TextView>(R.id.total).text = pointsChecked.toString()
                bottomBarVisibilityUpdate()
                // Records the removal as an analytics event.
                YandexMetrics.transferSettingsDelete(storage.deviceImei)
            }
        }
        val recyclerView = mView!!.findViewById<RecyclerView>(R.id.recyclerList)

        recyclerView.adapter = adapterListReceivers

        // Runs last, after the views, watchers and adapter are in place, because resetScreen
        // touches all of them.
        resetScreen()

        YandexMetrics.transferSettingsScreen(storage.deviceImei)
    }

    /**
     * Shows the clear icon whenever there is text. At exactly 7 characters it schedules a lookup;
     * any other length drops the resolved recipient at once.
     */
    private val numberTextChangeListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            mView!!.findViewById<EditText>(R.id.number).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, if (s?.length ?: 0 > 0) R.drawable.ic_item_close else 0, 0
            )
            KeyboardSettings.hideKeyboardState = false

            val number = mView!!.findViewById<EditText>(R.id.number).text.toString()
            if (number.length == 7) {

                Handler().postDelayed({
                    // Skips the lookup if the field changed during the 2-second wait, so only the
                    // number still on screen is resolved. Example: typing 1234567 and then an
                    // eighth digit cancels the first lookup.
                    if (mView?.findViewById<EditText>(R.id.number)?.text?.toString() != number) return@postDelayed

                    async(getAdviser(number), { response ->
                        mView!!.findViewById<TextView>(R.id.numberError).visibility = View.GONE
                        // The display name joins nameLastLetter and nameFirst with a space; the
                        // member id comes from cc.
                        trAddFIO = "${response.nameLastLetter} ${response.nameFirst}"
                        trAddMemberId = response.cc

                        // The error label is reused for success: it shows the found name in green.
                        mView!!.findViewById<TextView>(R.id.numberError).visibility = View.VISIBLE
                        mView!!.findViewById<TextView>(R.id.numberError).text = trAddFIO
                        mView!!.findViewById<TextView>(R.id.numberError)
                            .setTextColor(resources.getColor(R.color.colorPrimaryGreen))

                        mView!!.findViewById<EditText>(R.id.number)
                            .setBackgroundResource(R.drawable.bg_edittext_filled)
                        KeyboardSettings.hideKeyboardState = true
                        // Go turns on only if an amount was already validated, since the two
                        // fields can be completed in either order.
                        if (trAmount.isNotEmpty() && trAddMemberId.isNotEmpty()) btnGoEnabled(true)

                    }, { error ->


                        trAddFIO = ""
                        // A failed lookup clears the recipient, shows the not-found text in red
                        // and disables Go.
                        trAddMemberId = ""
                        mView!!.findViewById<TextView>(R.id.numberError).visibility = View.VISIBLE
                        mView!!.findViewById<TextView>(R.id.numberError).text =
                            getString(R.string.transfer_not_found_chk)
                        mView!!.findViewById<TextView>(R.id.numberError)
                            .setTextColor(resources.getColor(R.color.colorErrorRed))

                        btnGoEnabled(false)
                        mView!!.findViewById<EditText>(R.id.number)
                            .setBackgroundResource(R.drawable.bg_edittext_error)
                    })

                }, 2000)
            } else {
                // Any length other than 7 resets the field look and the recipient, so a
                // half-edited number never stays resolved.
                mView!!.findViewById<EditText>(R.id.number)
                    .setBackgroundResource(R.drawable.bg_edittext_unfilled)
                mView!!.findViewById<TextView>(R.id.numberError).visibility = View.GONE
                trAddFIO = ""
                trAddMemberId = ""
                btnGoEnabled(false)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    private fun addScreen() {
        // The flag is set before bottomBarVisibilityUpdate, so the bar shows on the empty form.
        // Clearing both fields also fires their watchers, which reset their state.
        bAddTransferScreen = true
        mView!!.findViewById<View>(R.id.targetGroup).visibility = View.GONE
        mView!!.findViewById<View>(R.id.pageTransfer).visibility = View.VISIBLE
        mView!!.findViewById<TextView?>(R.id.toolbarTitleTransfer).text =
            getString(R.string.transfer_add_translater)
        mView!!.findViewById<Button>(R.id.btnGo).text = getString(R.string.transfer_add_recipient)
        trAmount = ""
        mView!!.findViewById<EditText>(R.id.number).setText("")
        mView!!.findViewById<EditText>(R.id.number)
            .setBackgroundResource(R.drawable.bg_edittext_unfilled)
        trAddFIO = ""
        mView!!.findViewById<EditText>(R.id.amount).setText("")
        mView!!.findViewById<EditText>(R.id.amount)
            .setBackgroundResource(R.drawable.bg_edittext_unfilled)
        trAddMemberId = ""
        bottomBarVisibilityUpdate()
        btnGoEnabled(false)

        YandexMetrics.transferSettingsAdd(storage.deviceImei)
    }

    /**
     * Clears trAmount at once and, for non-empty input, checks it 2 seconds later. The check fails
     * when calckSum exceeds the chosen month's balance. Example: balance "200" with 150 queued and
     * 60 typed gives 210 > 200, so the field turns red.
     */
    private val amountTextChangeListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

            mView!!.findViewById<EditText>(R.id.amount).setCompoundDrawablesWithIntrinsicBounds(
                0, 0, if (s?.length ?: 0 > 0) R.drawable.ic_item_close else 0, 0
            )
            KeyboardSettings.hideKeyboardState = false
            trAmount = ""
            val amount = mView!!.findViewById<EditText>(R.id.amount).text.toString()
            if (amount.isNotEmpty()) {
                // Each scheduled check uses the amount captured when it was posted. It returns
                // early if the view is gone by then.
                Handler().postDelayed({
                    if (mView == null) return@postDelayed
                    // With no months loaded no check runs, so trAmount stays empty and Go stays
                    // disabled.
                    if (listMonth.size > 0) {
                        val balance = listMonth[monthDialogChoosePosition].balance
                        if (calckSum(amount) > balance.toFloat()) {
                            mView!!.findViewById<TextView>(R.id.amountError).visibility =
                                View.VISIBLE
                            mView!!.findViewById<EditText>(R.id.amount)
                                .setBackgroundResource(R.drawable.bg_edittext_error)

                            mView!!.findViewById<EditText>(R.id.amount).showSoftKeyboard()

                            trAmount = ""
                            btnGoEnabled(false)
                        } else {
                            mView!!.findViewById<TextView>(R.id.amountError).visibility =
                                View.GONE
                            mView!!.findViewById<EditText>(R.id.amount)
                                .setBackgroundResource(R.drawable.bg_edittext_filled)

                            KeyboardSettings.hideKeyboardState = true
                            trAmount = amount
                            // Go turns on only if the recipient is already resolved.
                            if (trAddMemberId.isNotEmpty() && trAddFIO.isNotEmpty()) {
                                bottomBarVisibilityUpdate()
                                btnGoEnabled(true)
                            }
                            hideKeyboard()
                        }
                    }
                }, 2000)
            } else {

                mView!!.findViewById<EditText>(R.id.amount)
                    .setBackgroundResource(R.drawable.bg_edittext_unfilled)
                mView!!.findViewById<TextView>(R.id.amountError).visibility = View.GONE
                trAmount = ""
                btnGoEnabled(false)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Acts in two modes. On the add form it checks one recipient with the server and queues it. On
     * the main panel it sends every queued receiver in one transfer.
     */
    private fun btnGoClicked() {
        if (bAddTransferScreen) {
            if (trAddFIO.isNotEmpty() && trAddMemberId.isNotEmpty() && trAmount.isNotEmpty()) {
                // The period is the year and the month joined with no separator.
                async(
                    transferCheck("${trMonth?.year}${trMonth?.month}", trAddMemberId, trAmount),
                    { response ->
                        if (response.status) {

                            // Returns to the main panel first and queues the item a second later.
                            // The pending fields are read inside the delayed block, so nothing may
                            // clear them before it runs.
                            back()
                            Handler().postDelayed({
                                if (mView == null) return@postDelayed
                                adapterListReceivers?.addItem(
                                    TransferListItem(
                                        trAddFIO, trAddMemberId, trAmount,
                                        response.member.toString(),
                                        trMonth?.year?:"",
                                        trMonth?.month?:""
                                    ),
                                )
                                trAddFIO = ""
                                mView!!.findViewById<EditText>(R.id.amount).setText("")
                                mView!!.findViewById<EditText>(R.id.amount)
                                    .setBackgroundResource(R.drawable.bg_edittext_unfilled)
                                trAmount = ""
                                mView!!.findViewById<EditText>(R.id.number).setText("")
                                mView!!.findViewById<EditText>(R.id.number)
                                    .setBackgroundResource(R.drawable.bg_edittext_unfilled)
                                trAddMemberId = ""

                                // Go is enabled because the list now has at least one item, and
                                // back() has relabelled the button for sending.
                                btnGoEnabled(true)
                                bottomBarVisibilityUpdate()
                                hintForNumber = false

                                // Recomputes the shown total as allTotal minus every queued
                                // amount, as the removal callback does.
                                var pointsChecked = allTotal
                                if ((adapterListReceivers?.listItems) != null) {
                                    (adapterListReceivers!!.listItems)!!.forEach {
                                        pointsChecked -= it.amount.toFloat()
                                    }
                                }
                                mView!!.findViewById<TextView>(R.id.total).text =
                                    pointsChecked.toString()

                            }, 1000)

                        } else {
                            // A rejected recipient is not queued; the form stays filled.
                            dialogMessage(getString(R.string.transfer_error_add))
                        }
                    })

            }

        } else { //make transfer
            // Builds a form map from the queued receivers. The period comes from the first item;
            // changing the month empties the list, so all queued items share one period.
            val listItems = adapterListReceivers?.listItems
            val map = HashMap<String, String>()
            listItems?.forEach {
                // Each receiver becomes a form key "MEMBERS[<memberId>]". If the same memberId is
                // queued twice, the amounts are added together in the map.
                val key = "MEMBERS[${it.memberId}]"
                // Example: queued amounts "10.5" and "4.5" for one member give "15.0". BigDecimal
                // avoids float rounding, and it throws if an amount is not numeric text.
                map[key] = map[key]?.let { prev -> BigDecimal(prev).add(BigDecimal(it.amount)).toPlainString() } ?: it.amount
            }
            async(
                transferDo("${listItems?.first()?.year}${listItems?.first()?.month}", map),
                { io ->
                    if (io.status) {
                        // Only the first item's amount is reported to analytics.
                        YandexMetrics.transferSettingsPointsSend(
                            storage.deviceImei, listItems?.first()?.amount ?: "", io.status
                        )
                        dialogMessage(getString(R.string.transfer_translate_points_success))
                        back()
                    } else {
                        dialogMessage(getString(R.string.transfer_error))
                    }
                })

        }

    }

    /**
     * Shows a message in a custom layout. The dialog cannot be cancelled, so only the OK button
     * closes it.
     */
    public fun dialogMessage(text: String) {
        val mBuilder = AlertDialog.Builder(requireContext(), R.style.TrDialogTheme)
        val mView = layoutInflater.inflate(R.layout.alert_dialog, null)
        mBuilder.setView(mView)
        val dialog = mBuilder.create()

        mView.findViewById<TextView>(R.id.textTittle).text = text

        mView.findViewById<Button>(R.id.btnOK).setOnClickListener {
            dialog.dismiss()

        }
        dialog.setCancelable(false)

        dialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog.setView(mView)

        dialog.show()
    }

    /**
     * Treats touches in the right padding area, where the compound clear icon sits, as icon taps.
     * Example: width 400 and totalPaddingRight 60 catch touches at x ≥ 340. Those touches are
     * consumed, so they do not move the cursor, and the callback runs only on ACTION_UP.
     */
    fun EditText.onRightDrawableClicked(onClicked: (view: EditText) -> Unit) {
        this.setOnTouchListener { v, event ->
            var hasConsumed = false
            if (v is EditText) {
                if (event.x >= v.width - v.totalPaddingRight) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        onClicked(this)
                    }
                    hasConsumed = true
                }
            }
            hasConsumed
        }
    }

    /**
     * The bar shows while the add form is open or at least one receiver is queued.
     */
    fun bottomBarVisibilityUpdate() {
        val bottomBar = mView!!.findViewById<RelativeLayout>(R.id.bottomBarLayout)
        val listItemsSize = adapterListReceivers?.listItems?.size ?: 0
        bottomBar.visibility =
            if ((listItemsSize) > 0 || bAddTransferScreen) View.VISIBLE else View.GONE
    }

    /**
     * Sets clickable, enabled and focusable together and swaps the background between the disabled
     * and active colours. It also resets hintForNumber.
     */
    fun btnGoEnabled(enable: Boolean) {
        val btnGo = mView!!.findViewById<Button>(R.id.btnGo)
        btnGo.isClickable = enable
        btnGo.isEnabled = enable
        btnGo.isFocusable = enable
        hintForNumber = false
        if (!enable) mView!!.findViewById<Button>(R.id.btnGo)
            .setBackgroundColor(resources.getColor(R.color.colorPrimaryDisable))
        else mView!!.findViewById<Button>(R.id.btnGo)
            .setBackgroundColor(resources.getColor(R.color.colorPrimaryRed))
    }

    /**
     * Fetches the months again on every tap. The dialog offers at most two choices, the first and
     * the last month; an empty result shows no dialog.
     */
    fun month() {

        async(getMonth(), { month ->
            listMonth.clear()
            listMonth.addAll(month)

            when (month.size) {
                0 -> {}
                1 -> {
                    dialogList(arrayListOf(stringFromMonth(month.first())), month)
                }
                else -> {
                    dialogList(
                        arrayListOf(
                            stringFromMonth(month.first()), stringFromMonth(month.last())
                        ), month
                    )
                }
            }
        })

    }

    /**
     * Formats a month as "month/year", the same text setBalance shows.
     */
    private fun stringFromMonth(month: Month): String {
        return "${month.month}/${month.year}"
    }

    /**
     * Builds the month picker. It saves the current choice so Cancel can restore it, then resets
     * the choice to 0, so pressing Choose without a tap picks the first month.
     */
    private fun dialogList(list: ArrayList<String>, monthList: List<Month>) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), R.style.TrDialogTheme)

        val titleTextView = TextView(requireContext())
        titleTextView.text = getString(R.string.transfer_choose_month)
        titleTextView.setBackgroundColor(Color.WHITE)
        titleTextView.setPadding(60, 43, 10, 40)
        titleTextView.gravity = Gravity.START
        titleTextView.setTextColor(Color.BLACK)
        titleTextView.textSize = 16f
        titleTextView.typeface = Typeface.create("Roboto-Medium", Typeface.NORMAL)
        builder.setCustomTitle(titleTextView)

        val convertView = (layoutInflater).inflate(R.layout.list_view_1, null)
        val listView = convertView.findViewById(R.id.list) as RecyclerView
        val adapter = DialogListAdapter(requireContext(), list)
        val previousPosition = monthDialogChoosePosition
        monthDialogChoosePosition = 0

        adapter.setClickListener(object : DialogListAdapter.ItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                adapter.resetColor()

                // Row 0 maps to index 0 and row 1 to the last month. Example: with 3 months,
                // tapping the second row selects index 2.
                monthDialogChoosePosition = if (position == 0) 0 else monthList.size - 1
                (view as TextView?)?.setTextColor(resources.getColor(R.color.btn_red_text))
            }
        })
        listView.adapter = adapter

        builder.setView(convertView)

        builder.setPositiveButton(
            getString(R.string.transfer_choose),
            DialogInterface.OnClickListener { dialog, which ->
                if (monthDialogChoosePosition != -1) {
                    // Applying a month also empties the queued receivers, because they were
                    // checked against the previous period.
                    setBalance(monthList[monthDialogChoosePosition])
                    adapterListReceivers?.removeAll()
                    bottomBarVisibilityUpdate()
                }
                dialog.dismiss()
            })

        builder.setNegativeButton(getString(R.string.transfer_cancel),
            DialogInterface.OnClickListener { dialog, i ->
                monthDialogChoosePosition = previousPosition
                dialog.dismiss()
            })

        val alertDialog: AlertDialog = builder.create()
        alertDialog.setCancelable(false)

        // Button colours are set in the show listener, because the dialog buttons do not exist
        // until it is shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(resources.getColor(R.color.trNegative))
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.trPositive))
        }
        alertDialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        alertDialog.window?.setBackgroundDrawableResource(R.drawable.dialog_rounded_background)
        alertDialog.show()

        // Limit the dialog width to 70% of the visible display
        alertDialog.window?.decorView?.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            var displayRectangle = Rect()
            val window: Window? = alertDialog.window
            v.getWindowVisibleDisplayFrame(displayRectangle)
            val percent = 0.7f
            val percentageWidth: Int = (displayRectangle.width() * percent).toInt()
            val percentageWidthF: Float = displayRectangle.width() * percent
            if (v.width > percentageWidthF && window != null) window.setLayout(
                percentageWidth, window.attributes.height
            )
        }
    }

    /**
     * Closes the add form first, then the info page, and otherwise leaves the screen. Each step
     * restores the main title and bottom-bar visibility.
     */
    override fun back() {
        if (bAddTransferScreen) {
            mView!!.findViewById<View>(R.id.targetGroup).visibility = View.VISIBLE
            mView!!.findViewById<View>(R.id.pageTransfer).visibility = View.GONE
            mView!!.findViewById<TextView?>(R.id.toolbarTitleTransfer).text =
                getString(R.string.transfer_title)
            // The Go button label is switched back to the sending action, since addScreen
            // relabelled it for adding.
            mView!!.findViewById<Button>(R.id.btnGo).text =
                getString(R.string.transfer_translated_points)
            bAddTransferScreen = false
            bottomBarVisibilityUpdate()

        } else if (bInfoTransferScreen) {
            mView!!.findViewById<View>(R.id.pageInfo).visibility = View.GONE
            mView!!.findViewById<TextView?>(R.id.toolbarTitleTransfer).text =
                getString(R.string.transfer_title)
            mView!!.findViewById<View>(R.id.targetGroup).visibility = View.VISIBLE
            bInfoTransferScreen = false
            bottomBarVisibilityUpdate()
        } else {
            bottomBarVisibilityUpdate()
            super.back()

        }


    }

    /**
     * Applies a month: stores it for later period strings, shows its balance and unpaid points,
     * and resets allTotal. The balance must parse as a number.
     */
    private fun setBalance(month: Month) {
        trMonth = month
        mView!!.findViewById<TextView>(R.id.total).text = month.balance
        allTotal = month.balance.toFloat()
        mView!!.findViewById<TextView>(R.id.pointsUnpaidOrders).text = month.notPaidPoints
        val chooseMonth = "${month.month}/${month.year}"
        mView!!.findViewById<TextView>(R.id.monthChoose).text = chooseMonth
    }


}
