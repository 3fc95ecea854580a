/*
 * Holds fixed English screen labels: a set of named string constants and screensMap, which maps
 * the simple class name of each listed screen or page component to a display label. Nothing here
 * computes anything; the map is built from the imported classes, and a lookup by a class's
 * simpleName returns its label, or null for a class that is not listed. The constants and the map
 * are separate, and no constant value appears as a map value in this file.
 */
package com.garrorel.app.utils

import com.garrorel.app.components.bonuses.BonusesMovementScreen
import com.garrorel.app.components.catalog.CatalogCategoriesPage
import com.garrorel.app.components.catalog.CatalogProductScreen
import com.garrorel.app.components.catalog.CatalogProductsScreen
import com.garrorel.app.components.catalog.cart.CartPage
import com.garrorel.app.components.catalog.search.SearchPage
import com.garrorel.app.components.favorites.FavoritesPage
import com.garrorel.app.components.files.FilesScreen
import com.garrorel.app.components.indexes.IndexesPage
import com.garrorel.app.components.invite.InvitePage
import com.garrorel.app.components.lead.list.LeadListPage
import com.garrorel.app.components.notifications.NotificationsPage
import com.garrorel.app.components.offices.SalesOfficesScreen
import com.garrorel.app.components.offices.detail.DetailPage
import com.garrorel.app.components.orders.detail.DetailOrderScreen
import com.garrorel.app.components.orders.list.OrdersScreen
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.components.profile.shop.ProfileShopScreen
import com.garrorel.app.components.profile.structure.ProfileStructureScreen
import com.garrorel.app.components.profile.tools.ProfileToolsScreen
import com.garrorel.app.components.recipients.GroupRecipientsScreen
import com.garrorel.app.components.recipients.add.AddGroupRecipientScreen
import com.garrorel.app.components.reg.RegFormScreen
import com.garrorel.app.components.settings.SettingsScreen
import com.garrorel.app.components.structure.months.StructureMonthlyReportsPage
import com.garrorel.app.components.structure.profile.forecast.ProfileForecastScreen
import com.garrorel.app.components.structure.profile.pages.info.InfoContent
import com.garrorel.app.components.structure.screens.ForecastStructureScreen
import com.garrorel.app.components.structure.screens.StructureScreen
import com.garrorel.app.components.support.SupportScreen
import com.garrorel.app.components.transfer.TransferScreen
import com.garrorel.app.components.wallet.WalletScreen

/**
 * Declared as a Kotlin object, so there is one shared instance whose properties are set up on
 * first access to the object. Reading a const val is inlined at compile time and does not by
 * itself build screensMap.
 */
object ScreenType {

    /**
     * These are compile-time String constants, not tied to any class. Their values are used
     * exactly as written, spelling and casing included. Any edit changes the text every caller
     * receives and breaks equality with any copy of the old text kept elsewhere.
     */
    const val RECOMMENDER_PROFILE = "Recomender profile"
    const val BONUS_BY_COUNTRY = "Bonus by country"
    const val SUBSCRIPTIONS = "Subscriptions"
    const val PERSONAL_DATA = "Personal data"
    const val COMPANY = "Company"
    const val MY_PROMO = "My promo"
    const val CALENDAR = "Calendar"
    const val STRUCTURE_REPORTS = "Structure reports"
    const val STRUCTURE_CONTACTS = "Structure contackts"
    const val CORAL_FOUND = "Coral found"
    const val CORAL_SAFE = "Coral safe"
    const val NEWS = "News"
    const val RECEIVING_REMUNERATION = "Receiving remuneration"
    const val MY_STATEMENTS = "My statements"
    const val BONUS_DETAIL = "Bonus detail"
    const val POSSIBILITIES = "Possibilities"
    const val TRANSFER_BONUS_HISTORY = "Transfer bonus history"
    const val BONUS_TRANSFER = "Bonus transfer"
    const val ADD_RECIPIENT = "Add recipient"
    const val SUPPORT = "Support"

    /**
     * Keys come from Class.simpleName, which drops the package, so two screen classes with the
     * same simple name in different packages would collapse into one entry, with mapOf keeping the
     * later pair. Labels need not be unique: StructureScreen and ForecastStructureScreen both map
     * to Markup month, so a label alone cannot tell them apart. The result is a read-only Map, and
     * a class missing here yields null on lookup.
     */
    val screensMap = mapOf(
        Pair(CatalogCategoriesPage::class.java.simpleName, "Home"),
        Pair(CatalogProductsScreen::class.java.simpleName, "Catalog"),
        Pair(CatalogProductScreen::class.java.simpleName, "Product"),
        Pair(SearchPage::class.java.simpleName, "Search"),
        Pair(CartPage::class.java.simpleName, "Basket"),
        Pair(FavoritesPage::class.java.simpleName, "Favorite"),
        Pair(UserProfilePage::class.java.simpleName, "Profile"),
        Pair(ProfileStructureScreen::class.java.simpleName, "My structure"),
        Pair(ProfileShopScreen::class.java.simpleName, "Online store"),
        Pair(OrdersScreen::class.java.simpleName, "My orders"),
        Pair(DetailOrderScreen::class.java.simpleName, "My orders details"),
        Pair(GroupRecipientsScreen::class.java.simpleName, "Group orders"),
        Pair(AddGroupRecipientScreen::class.java.simpleName, "Add new"),
        Pair(WalletScreen::class.java.simpleName, "Wallet"),
        Pair(BonusesMovementScreen::class.java.simpleName, "Bonus movement"),
        Pair(TransferScreen::class.java.simpleName, "Transfer bonus"),
        Pair(ProfileToolsScreen::class.java.simpleName, "My instruments"),
        Pair(FilesScreen::class.java.simpleName, "File storage"),
        Pair(RegFormScreen::class.java.simpleName, "Registration form"),
        Pair(InvitePage::class.java.simpleName, "Invite consumer"),
        Pair(SalesOfficesScreen::class.java.simpleName, "Office"),
        Pair(DetailPage::class.java.simpleName, "Office detail"),
        Pair(SupportScreen::class.java.simpleName, "Support service"),
        Pair(SettingsScreen::class.java.simpleName, "Settings profile"),
        Pair(IndexesPage::class.java.simpleName, "Back office main"),
        Pair(StructureMonthlyReportsPage::class.java.simpleName, "Markup"),
        Pair(StructureScreen::class.java.simpleName, "Markup month"),
        Pair(ForecastStructureScreen::class.java.simpleName, "Markup month"),
        Pair(ProfileForecastScreen::class.java.simpleName, "Markup profile"),
        Pair(InfoContent::class.java.simpleName, "Markup profile detail"),
        Pair(LeadListPage::class.java.simpleName, "Leads"),
        Pair(NotificationsPage::class.java.simpleName, "Notifications"),
    )
}
