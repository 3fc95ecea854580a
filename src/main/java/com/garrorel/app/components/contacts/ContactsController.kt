/*
 * Turns contact entries received as events into external actions: a dial, mail or messenger
 * Intent, a copy-to-clipboard event, or an action sheet offering both. handleEvents routes each
 * event, and the sheet path reuses one lazily built ContactActionsDialog whose callbacks lead back
 * to openContact or dispatch CopyToClipboard. Both open paths build an Intent from the entry's
 * type and value and pass it to sendIntent, while TELEGRAM entries in openContact wait for
 * contacts permission first. Types with no mapping build no Intent, and nothing happens.
 */
package com.garrorel.app.components.contacts

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import com.garrorel.app.R
import com.garrorel.app.core.BaseController
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.enums.ContactType

class ContactsController: BaseController() {
    /**
     * One sheet instance is reused, and its callbacks read contactEntry only when tapped, so they
     * act on whichever entry was assigned last.
     */
    private val dialog: ContactActionsDialog by lazy {
        ContactActionsDialog().apply {
            onCopy = { eventManager.dispatch(CoreEvents.CopyToClipboard(contactEntry.value)) }
            onOpen = { openContact(contactEntry) }
        }
    }

    override
    fun run() {
        isStoppable = false
        eventManager.listen(CoreEvents.OpenContact::class.java)
        eventManager.listen(CoreEvents.OpenContactDialog::class.java)
        eventManager.listen(CoreEvents.OpenSupportContact::class.java)
    }

    override
    fun handleEvents(event: EventBus.Event) {
        when(event) {
            is CoreEvents.OpenContactDialog -> {
                // Showing a fragment that is already added throws, so a shown sheet is dismissed
                // first and shown again with the new entry.
                if (dialog.isAdded) {
                    dialog.dismiss()
                    // dismiss() only queues the removal; running pending transactions finishes it,
                    // so show() can add the fragment again.
                    activity.supportFragmentManager.executePendingTransactions()
                }
                // Assigned before show() so the sheet's onViewCreated finds it initialized.
                dialog.contactEntry = event.contact
                dialog.show(activity.supportFragmentManager, ContactActionsDialog::class.java.name)
            }

            is CoreEvents.OpenContact -> openContact(event.contact)
            is CoreEvents.OpenSupportContact -> openSupportContact(event.contact)
        }
    }

    private fun openContact(contactEntry: ContactEntry){
        if (contactEntry.type == ContactType.TELEGRAM) {
            eventManager.dispatch(CoreEvents.RequestPermission("android.permission.READ_CONTACTS", PERMISSION_CODE))
            // The intent is built only when a PermissionGranted event carrying PERMISSION_CODE
            // arrives, because getTelegramIntent queries the contacts provider.
            eventManager.listenOnce(CoreEvents.PermissionGranted::class.java, PERMISSION_CODE) {
                sendIntent(getTelegramIntent(contactEntry.value))
            }
        } else {
            getIntent(contactEntry.type, contactEntry.value)?.let { sendIntent(it) }
        }
    }

    private fun openSupportContact(contactEntry: ContactEntry) {
        getSupportIntent(contactEntry.type, contactEntry.value)?.let { sendIntent(it) }
    }

    private fun sendIntent(intent: Intent) {
        try {
            // Any exception from startActivity, such as no app handling the Intent, ends in a
            // short toast instead of a crash.
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, activity.getString(R.string.app_not_install), Toast.LENGTH_SHORT).show()
        }
    }

    private
    fun getIntent(type: ContactType, value: String):Intent? {
        return when (type) {
            ContactType.PHONE -> Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", value, null))
            ContactType.EMAIL -> Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null))
            // Non-digits are stripped before the link is built, e.g. "+7 (900) 12-34" becomes
            // "79001234".
            ContactType.WHATS_APP -> Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + value.replace("\\D+".toRegex(), "")))
            ContactType.VIBER -> Intent(Intent.ACTION_VIEW, Uri.parse("viber://chat?number=" + value.replace("\\D+".toRegex(), "")))
            ContactType.SKYPE -> Intent(Intent.ACTION_VIEW, Uri.parse("skype:$value?chat"))
            else -> null
        }
    }

    private
    fun getSupportIntent(type: ContactType, value: String):Intent? {
        return when (type) {
            ContactType.PHONE -> Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", value, null))
            ContactType.WHATS_APP -> Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=" + value.replace("\\D+".toRegex(), "")))
            // Unlike getIntent, this variant uses the add link here, handles TELEGRAM and
            // TELEGRAM_BOT, and has no EMAIL or SKYPE case.
            ContactType.VIBER -> Intent(Intent.ACTION_VIEW, Uri.parse("viber://add?number=" + value.replace("\\D+".toRegex(), "")))
            ContactType.TELEGRAM -> Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + value.replace("\\D+".toRegex(), "")))
            // Only "@" is removed, so "@helpbot" resolves the domain "helpbot".
            ContactType.TELEGRAM_BOT ->  Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + value.replace("@", "")))
            else -> null
        }
    }

    // A phone number is resolved to a Telegram user id through the contacts synced by the Telegram app
    private
    fun getTelegramIntent(value: String): Intent {
        // True for an optional leading plus followed only by digits, spaces, parentheses and
        // hyphens; "@name" is false and takes the domain branch.
        val number = "\\+?[\\d\\s()\\-]+".toRegex().matches(value)
        val telegramId = if (number) {
            // Keeps the plus, so "+7 (900) 12-34" becomes "+79001234", which is compared with
            // data3.
            val phone = value.replace("[\\s()\\-]".toRegex(), "")
            val cursor = activity.contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    Array(1) { "data4" },
                    "mimetype = \"vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile\" AND in_visible_group = 1 AND data3 = \"$phone\"",
                    null, null, null)
            // Falls back to the value itself when the cursor is null or has no matching row;
            // otherwise the first row's data4 is used.
            var userId = value
            if (cursor != null && cursor.moveToFirst())
                userId = cursor.getString(cursor.getColumnIndex("data4"))
            cursor?.close()
            userId
        } else {
            value.replace("@", "")
        }
        // A number opens a message by user id, and anything else resolves by domain name.
        return Intent(Intent.ACTION_VIEW, Uri.parse(if (number) "tg:openmessage?user_id=$telegramId" else "tg://resolve?domain=$telegramId"))
    }

    companion object {
        /**
         * Links the permission request to the grant event that openContact listens for.
         */
        private const val PERMISSION_CODE = 2
    }
}
