/*
 * Shows a bonus balance and the bonus movement history for one currency at a time. onViewCreated
 * subscribes to the bonus events, asks for the bonuses and starts a non-freezing loader. When the
 * BonusesReceived event arrives, it stops the loader, stores the response, picks a default
 * currency and fills the list. Both that default and a pick from the currency dialog go through
 * onBonusCurrencySelected, which rebuilds the filter label, the balance line and the adapter items
 * from the stored response.
 */
package com.garrorel.app.components.bonuses

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.extentions.toggleVisibilityWithGone
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.bonuses.BonusesResponse
import com.garrorel.app.utils.AppStorage
import eu.davidea.flexibleadapter.FlexibleAdapter
import org.joda.time.DateTime

class BonusesMovementScreen : BaseScreen() {
    /**
     * Lazy because the context only exists once the screen is attached; setCurrentCurrency is
     * where it is first read.
     */
    private val storage: AppStorage by lazy { AppStorage(context!!.getSharedPreferences("Base", Context.MODE_PRIVATE)) }
    /**
     * Starts as an empty response, so any method that runs before the event arrives sees no
     * balances and no bonuses.
     */
    private var bonusesResponse = BonusesResponse()

    private val bonusesAdapter = FlexibleAdapter<BonusMovementItem>(listOf(), this)

    /**
     * The pair holds a currency code and its balance; "" to 0.0f stands for no currency chosen.
     */
    private var currentCurrencyBonus: Pair<String, Float> = "" to 0.0f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.screen_bonuses_movement, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        // The listeners are registered before the request is dispatched, so handleEvents can
        // receive the reply.
        eventManager.listen(BonusesMovementEvents.CloseBonusMovementScreen::class.java)
        eventManager.listen(BonusesMovementEvents.BonusesReceived::class.java)
        eventManager.dispatch(BonusesMovementEvents.BonusesRequest())
        eventManager.dispatch(LoaderEvents.StartNotFreezingProgressBar())

        requireView().findViewById<ImageView>(R.id.backButton)
            .setOnClickListener { closeSelf() }

        val currencies = bonusesResponse.balances.balancesList.map { it.first }
        val currenciesAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_dropdown_item_1line)
        currenciesAdapter.addAll(currencies)
        val aDialog = AlertDialog.Builder(requireContext())
        aDialog.setTitle(R.string.bonuses_movement_choose_currency)
        aDialog.setNegativeButton(R.string.btn_cancel) { dialog, _ ->
            dialog?.dismiss()
        }
        aDialog.setAdapter(currenciesAdapter) { _, which ->
            val currency = currenciesAdapter.getItem(which) ?: ""
            onBonusCurrencySelected(currency)
        }

        requireView().findViewById<TextView>(R.id.tvFilterBonusesMovement)
            .setOnClickListener { aDialog.show() }

        val toolbar = requireView().findViewById<ConstraintLayout>(R.id.toolbarBonusesMovement)
        toolbar.setBackgroundResource(UserProfilePage.toolbarColor)
        val bonusesMovementLayoutManager = LinearLayoutManager(
            requireView().findViewById<RecyclerView>(R.id.recyclerBonusesMovement).context
        )
        requireView().findViewById<RecyclerView>(R.id.recyclerBonusesMovement).apply {
            adapter = bonusesAdapter
            layoutManager = bonusesMovementLayoutManager
        }
    }

    override fun handleEvents(event: EventBus.Event) {
        when (event) {
            is BonusesMovementEvents.BonusesReceived -> {
                eventManager.dispatch(LoaderEvents.StopNotFreezingProgressBar)
                bonusesResponse = event.bonusesResponse
                // This must run after the response is stored, because it reads the balances from
                // it.
                setCurrentCurrency()
                requireView().findViewById<LinearLayout>(R.id.currentBonusLayout).visible()
                onBonusCurrencySelected(currentCurrencyBonus.first)
            }
            is BonusesMovementEvents.CloseBonusMovementScreen -> closeSelf()
        }
    }

    // Picks the balance for the user's country, or the first non-zero balance if that one is empty.
    private fun setCurrentCurrency() {
        // For example, country "DE" with balances [("EUR", 0.0), ("USD", 5.0)] first finds EUR,
        // whose balance is zero, so the check below switches to USD. An unlisted country gives
        // null, becomes "" to 0.0f and also falls through to that check.
        currentCurrencyBonus = when (storage.countryId) {
            "RU" -> bonusesResponse.balances.balancesList.firstOrNull { it.first == "RUB" }
            "US" -> bonusesResponse.balances.balancesList.firstOrNull { it.first == "USD" }
            "DE" -> bonusesResponse.balances.balancesList.firstOrNull { it.first == "EUR" }
            "UA" -> bonusesResponse.balances.balancesList.firstOrNull { it.first == "UAH" }
            "BY" -> bonusesResponse.balances.balancesList.firstOrNull { it.first == "BYR" }
            "RO" -> bonusesResponse.balances.balancesList.firstOrNull { it.first == "RON" }
            "PL" -> bonusesResponse.balances.balancesList.firstOrNull { it.first == "PLN" }
            else -> null
        } ?: ("" to 0.0f)
        // If every balance is zero, the result stays "" to 0.0f.
        if (currentCurrencyBonus.second == 0.0f) {
            val currency = bonusesResponse.balances.balancesList.firstOrNull { it.second != 0.0f}
            currentCurrencyBonus = currency ?: ("" to 0.0f)
        }
    }

    private fun setCurrentBonus(currencyId: String = "") {
        // An empty code, or a code that has no balance, shows 0.0 with an empty currency.
        val bonuses = if (currencyId.isNotEmpty())
            bonusesResponse.balances.balancesList.firstOrNull { it.first == currencyId } ?: ("" to 0.0f)
        else
            "" to 0.0f
        requireView().findViewById<TextView>(R.id.tvCurrentBonus).text =
            resources.getString(R.string.bonuses_movement_currency, bonuses.second.toString(), bonuses.first)
    }

    private fun onBonusCurrencySelected(currency: String) {
        val bonusesMovementFilteredByCurrency = requireView().findViewById<TextView>(R.id.tvFilterBonusesMovement)
        bonusesMovementFilteredByCurrency.visible()
        bonusesMovementFilteredByCurrency.text = currency
        // Clearing first keeps items of the previously selected currency from staying in the list.
        bonusesAdapter.clear()
        setCurrentBonus(currency)
        // Each date is turned into midnight millis and sorted ascending, then reversed, so the
        // newest comes first. Bonuses with the same date end up in the reverse of their incoming
        // order.
        val bonusesAdapterList = bonusesResponse.bonusesList
            .sortedBy { DateTime(it.date.year.toInt(), it.date.month.toInt(), it.date.day.toInt(), 0, 0).millis }
            .reversed()
            .filter { it.currency.toUpperCase() == currency }
        for (bonus in bonusesAdapterList) {
            bonusesAdapter.addItem(
                BonusMovementItem(bonus)
            )
        }
        // The empty-state container is shown when no bonus matches, including when the currency is
        // "".
        requireView().findViewById<LinearLayout>(R.id.noBonusesContainer).toggleVisibilityWithGone(bonusesAdapter.currentItems.isEmpty())

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing on destroy drops the items this screen added to the adapter.
        bonusesAdapter.clear()
    }
}
