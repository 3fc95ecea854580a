/*
 * Robolectric tests that drive the wallet and points-transfer screens by clicking views by id,
 * then check the screen shown, its texts and the member records held by app.server. Each wallet
 * test starts from openProfile, inherited from ProfileAreaTest, either directly or through
 * openWallet; each transfer test starts from openTransfer, which waits for the balance to read 500
 * before it returns the screen. Member 1000001 reaches the wallet with no code, while member
 * 1000002 is asked for one. The before lambda is passed on to openProfile, and the tests use it to
 * set properties on a member or on the seed's app object.
 */
package com.garrorel.app

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.components.auth.AuthScreen
import com.garrorel.app.components.bonusRequest.BonusRequestScreen
import com.garrorel.app.components.bonuses.BonusesMovementScreen
import com.garrorel.app.components.settings.codePassword.CodePasswordScreen
import com.garrorel.app.components.settings.codePasswordSettings.CodePasswordSettingsScreen
import com.garrorel.app.components.transfer.TransferScreen
import com.garrorel.app.components.wallet.WalletScreen
import com.garrorel.app.components.web.WebViewScreen
import com.garrorel.app.stubs.server.arr
import com.garrorel.app.stubs.server.obj
import com.garrorel.app.stubs.server.objs
import com.garrorel.app.stubs.server.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class WalletJobsTest : ProfileAreaTest() {

    /**
     * Defaults to member 1000001 and expects the WalletScreen straight after the click, so it
     * cannot be used for a member who is asked for a code first, such as 1000002.
     */
    private fun openWallet(cc: String = "1000001", password: String = "anna2024", before: AppRun.() -> Unit = {}): View =
        openProfile(cc, password, before = before).findViewById<View>(R.id.profileItemCoralWallet).let { it.performClick(); shown<WalletScreen>() }

    /**
     * Only sets the text and presses nothing. The tests rely on the code screen acting on the text
     * alone: typing 1234 once is enough to reach the wallet.
     */
    private fun typeCode(code: String) = shown<CodePasswordScreen>().findViewById<EditText>(R.id.edCodePassword).setText(code)


    @Test
    fun walletWithoutCodeOpensDirectly() {
        openWallet()
        // Opening the wallet must have made this request.
        assertTrue(requested("GET /m/ru/infoSecurity/"))
    }

    @Test
    fun walletAsksForTheCodeAndOpensOnTheRightOne() {
        // Member 1000002 gets the code screen instead of the wallet, so this test clicks the item
        // itself rather than using openWallet.
        openProfile("1000002", "boris2024").findViewById<View>(R.id.profileItemCoralWallet).performClick()
        typeCode("1234")
        shown<WalletScreen>()
    }

    @Test
    fun wrongCodeIsRefusedAndTooManyLogOut() {
        openProfile("1000002", "boris2024").findViewById<View>(R.id.profileItemCoralWallet).performClick()
        typeCode("1111")
        // After one wrong code the code screen stays up and its title changes to the error text.
        assertEquals(app.activity.getString(R.string.settings_code_password_error), shown<CodePasswordScreen>().findViewById<TextView>(R.id.codePasswordTitle).text)
        // This makes six wrong codes in all, counting the one above. After them the login screen
        // shows and the restoreCodePassword flag is set.
        repeat(5) { typeCode("1111") }
        shown<AuthScreen>()
        assertTrue(app.storage.restoreCodePassword)
    }

    @Test
    fun forgottenCodeLogsOut() {
        openProfile("1000002", "boris2024").findViewById<View>(R.id.profileItemCoralWallet).performClick()
        // Tapping the forgotten-code link ends on the login screen and sets the same flag that six
        // wrong codes set.
        tap<AuthScreen>(shown<CodePasswordScreen>(), R.id.tvForgetPassword)
        assertTrue(app.storage.restoreCodePassword)
    }

    @Test
    fun walletThatRequiresACodeAsksToSetOne() {
        // Member 1000001 otherwise opens the wallet directly. With walletCodeRequired set, it is
        // sent to the code settings screen instead.
        val settings = openProfile(before = { server.member("1000001")!!.addProperty("walletCodeRequired", true) }).findViewById<View>(R.id.profileItemCoralWallet).let { it.performClick(); shown<CodePasswordSettingsScreen>() }
        settings.findViewById<View>(R.id.btnSetCodePassword).performClick()
        // The new code is typed twice onto the code screen. The test passes only once the member
        // record on the server holds codePassword 4321.
        typeCode("4321")
        typeCode("4321")
        until("the new code") { app.server.member("1000001")!!.str("codePassword") == "4321" }
    }

    @Test
    fun walletSectionsOpenWebPages() {
        openWallet().findViewById<View>(R.id.screenCoralWalletMoneyTransfer).performClick()
        // The money-transfer section opens a WebViewScreen whose url argument contains
        // cash_manager.
        until("the page") { app.screen<WebViewScreen>()?.arguments?.getString("url")?.contains("cash_manager") == true }
    }

    @Test
    fun bonusMovementListsTheBalanceAndMovements() {
        val bonuses = tap<BonusesMovementScreen>(openWallet(), R.id.screenCoralWalletBonusesMovement)
        // Member 1000001 has two movements, which become the two rows of the list.
        until("the movements in roubles") { bonuses.findViewById<RecyclerView>(R.id.recyclerBonusesMovement).adapter?.itemCount == 2 }
        assertTrue(bonuses.findViewById<TextView>(R.id.tvCurrentBonus).text.contains("1250.5"))
    }

    @Test
    fun tooLongAHistoryLeadsToABonusReportRequest() {
        // With bonusReportLimit set to 1, the two movements counted in the test above are too
        // many. Tapping the movements item then shows the BonusRequestScreen instead of the list.
        openWallet(before = { server.seed.obj("app").addProperty("bonusReportLimit", 1) }).findViewById<View>(R.id.screenCoralWalletBonusesMovement).performClick()
        val request = shown<BonusRequestScreen>()
        request.findViewById<View>(R.id.requestAction).performClick()
        until("the accepted request") { request.findViewById<View>(R.id.resultGroup).visibility == View.VISIBLE }
        // One press of the request button leaves exactly one entry in the member's bonusReports.
        assertEquals(1, app.server.member("1000001")!!.arr("bonusReports").size())
    }

    // TRANSFERS

    private fun openTransfer(): View = tap<TransferScreen>(openProfile(), R.id.profileItemTransfer)
        .also { v -> until("the balance") { v.findViewById<TextView>(R.id.total).text == "500" } }

    /**
     * Adds an entry by typing the card number and then the points, with a later(2000) after each
     * field. Nothing is pressed to confirm the entry; callers press btnGo themselves.
     */
    private fun addReceiver(view: View, cc: String, points: String) {
        view.findViewById<View>(R.id.layoutAdd).performClick()
        view.findViewById<EditText>(R.id.number).setText(cc)
        later(2000)
        view.findViewById<EditText>(R.id.amount).setText(points)
        later(2000)
    }

    @Test
    fun pointsAreCheckedThenTransferred() {
        val view = openTransfer()
        addReceiver(view, "1000002", "100")
        until("the receiver's name") { view.findViewById<TextView>(R.id.numberError).text.contains("Boris") }
        // This press on a filled entry sends the check request and takes the points off the
        // balance: 500 - 100 = 400.0.
        view.findViewById<View>(R.id.btnGo).performClick()
        until("the check") { requested("POST /m/ru/transfer/") }
        later(1000)
        until("the remaining points") { view.findViewById<TextView>(R.id.total).text == "400.0" }
        // more points to the same receiver: both amounts are sent
        addReceiver(view, "1000002", "50")
        until("the receiver's name again") { view.findViewById<TextView>(R.id.numberError).text.contains("Boris") }
        view.findViewById<View>(R.id.btnGo).performClick()
        // 400 - 50 = 350.0.
        until("the points taken again") { view.findViewById<TextView>(R.id.total).text == "350.0" }
        // No new entry is being typed, so this press sends the transfer. The result is read from
        // the receiver's server record for month 05.
        view.findViewById<View>(R.id.btnGo).performClick()
        until("the transfer") { app.server.member("1000002")!!.arr("transferMonths").objs().first { it.str("MONTH") == "05" }.str("BALANCE") == "230" }
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp") // a screen both receivers fit in
    fun receiversShowAsRowsAndTheMonthIsPickedFromItsRows() {
        val view = openTransfer()
        val total = view.findViewById<TextView>(R.id.total)
        for ((cc, points, name) in listOf(Triple("1000002", "20", "Boris"), Triple("1000004", "15", "Denis"))) {
            val before = total.text.toString()
            addReceiver(view, cc, points)
            until(name) { view.findViewById<TextView>(R.id.numberError).text.contains(name) }
            view.findViewById<View>(R.id.btnGo).performClick()
            // Each amount is different, so any change from the text before the press shows that
            // this receiver's points were taken.
            until("$name's points taken") { total.text.toString() != before }
        }
        // 500 - 20 - 15 = 465.0. Totals the screen works out end in .0, while balances it loads,
        // such as 500 and the April balance below, do not.
        assertEquals("465.0", total.text.toString())
        val receivers = view.findViewById<RecyclerView>(R.id.recyclerList)
        fun drawn() = (0 until receivers.adapter!!.itemCount).map { i -> row(receivers, i).let { "${it.findViewById<TextView>(R.id.itemName).text} ${it.findViewById<TextView>(R.id.itemValue).text}" } }
        // Rows appear in the order they were added, each as the receiver's name followed by the
        // points as a negative number.
        assertEquals(listOf("Petrov Boris -20", "Orlov Denis -15"), drawn())
        row(receivers, 0).findViewById<View>(R.id.itemClose).performClick()
        // Closing Boris's row gives his 20 points back: 465 + 20 = 485.0.
        until("Boris's points back") { total.text == "485.0" }
        assertEquals(listOf("Orlov Denis -15"), drawn())
        view.findViewById<View>(R.id.layoutMonth).performClick()
        until("the month dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 1 of the dialog's list is April. The choice takes effect only after the positive
        // button is pressed.
        row(dialog.findViewById(R.id.list)!!, 1).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until("April") { view.findViewById<TextView>(R.id.monthChoose).text == "04/2025" }
        assertEquals("120", total.text.toString())
    }

    @Test
    fun unknownCardAndTooManyPointsAreRefused() {
        val view = openTransfer()
        // Card 1999999 is unknown, and 600 points is more than the balance of 500. Both errors
        // show at once, and btnGo stays disabled.
        addReceiver(view, "1999999", "600")
        until("the card error") { view.findViewById<TextView>(R.id.numberError).text == app.activity.getString(R.string.transfer_not_found_chk) }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.amountError).visibility)
        assertTrue(!view.findViewById<View>(R.id.btnGo).isEnabled)
    }

    @Test
    fun transferRulesAndHistory() {
        val view = openTransfer()
        // The rules open inside the transfer screen, while the history opens as a web page under
        // transfer/reports.
        view.findViewById<View>(R.id.translatePointsAbout).performClick()
        until("the rules") { view.findViewById<TextView>(R.id.text_info).text.contains("Points of a month") }
        view.findViewById<View>(R.id.layoutHistory).performClick()
        until("the history page") { app.screen<WebViewScreen>()?.arguments?.getString("url")?.contains("transfer/reports") == true }
    }
}
