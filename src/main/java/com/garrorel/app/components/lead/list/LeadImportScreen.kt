/*
 * Shows the device's visible contacts as a selectable list and sends the chosen ones as leads in
 * one batch. On view creation it wires the buttons and the list, subscribes to LeadAdded and asks
 * for READ_CONTACTS. The list is filled only when the PermissionGranted event arrives:
 * handleEvents then reads the contacts provider through getContacts; a denial closes the screen.
 * Taps and select-all flip isSelected on the adapter items, and updateAcceptText slides the accept
 * button in or out to match the selected count. Accept dispatches the selected leads with a
 * progress bar, and the LeadAdded reply stops the bar and closes the screen.
 */
package com.garrorel.app.components.lead.list

import android.Manifest
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garrorel.app.R
import com.garrorel.app.components.lead.LeadEvents
import com.garrorel.app.components.loader.LoaderEvents
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.data.Lead
import com.garrorel.app.models.enums.ContactType
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

/**
 * Контакты клиика
 */
class LeadImportScreen : BaseScreen(), FlexibleAdapter.OnItemClickListener{
    /**
     * Created lazily on first access with an empty list; this screen is registered as its
     * item-click listener.
     */
    private val contactsAdapter by lazy {
        FlexibleAdapter<LeadImportContactItem>(listOf(), this, true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_contacts_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)

        // Прячем кнопку вниз, как только она измерена
        val accept = requireView().findViewById<TextView>(R.id.accept)
        // Fires on every layout pass until the button has a non-zero size, then unregisters
        // itself. It shifts the button down by its own height so the button starts out of view.
        // Before measurement that height is 0, so the shift would do nothing.
        accept.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (accept.measuredWidth > 0 && accept.measuredHeight > 0) {
                    accept.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    accept.translationY = accept.height.toFloat()
                }
            }
        })
        
        requireView().findViewById<TextView>(R.id.accept).setOnClickListener {
            // Sends whatever is selected at click time; with no selection an empty list is
            // dispatched.
            val clients = contactsAdapter.currentItems
                .filter { it.isSelected }
                .map { it.lead }
            
            // The progress bar started here is stopped only when LeadAdded arrives in
            // handleEvents.
            eventManager.dispatch(LoaderEvents.StartProgressBar())
            eventManager.dispatch(LeadEvents.AddLeadBatch(clients, this))
        }
        
        requireView().findViewById<TextView>(R.id.selectAll).setOnClickListener {
            // Marks every row and rebinds all of them without a payload, then refreshes the
            // button's count and visibility.
            contactsAdapter.currentItems.forEach {
                it.isSelected = true
            }

            contactsAdapter.notifyDataSetChanged()
            updateAcceptText()
        }
        
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            closeSelf()
        }

        // Keeps the list empty until the permission result arrives.
        contactsAdapter.clear()

        requireView()
            .findViewById<RecyclerView>(R.id.list)
            .apply {
                adapter = contactsAdapter
                layoutManager = LinearLayoutManager(context)

                addItemDecoration(
                        FlexibleItemDecoration(context)
                                .withDivider(R.drawable.divider)
                                .withDrawOver(true)
                )
            }

        eventManager.listen(LeadEvents.LeadAdded::class.java, this)
        
        // Both one-shot listeners use the same code 1 as the request below and are registered
        // before it is dispatched, so an immediate reply is still caught.
        eventManager.listenOnce(CoreEvents.PermissionGranted::class.java, 1)
        eventManager.listenOnce(CoreEvents.PermissionDenied::class.java, 1)
        eventManager.dispatch(CoreEvents.RequestPermission(Manifest.permission.READ_CONTACTS, 1))
    }
    
    override fun handleEvents(event: EventBus.Event) {
        if (event is LeadEvents.LeadAdded) {
            eventManager.dispatch(LoaderEvents.StopProgressBar())
            closeSelf()
        } else if (event is CoreEvents.PermissionGranted) {
            // Replaces the whole list with fresh contacts, each inserted at position 0 onward and
            // unselected.
            safe {
                val contacts = getContacts()
                contactsAdapter.clear()
                contactsAdapter.addItems(0, contacts.map { LeadImportContactItem(it, false) })
            }
        } else if (event is CoreEvents.PermissionDenied) {
            closeSelf()
        }
    }
    
    override fun onItemClick(view: View?, position: Int): Boolean {
        val item = contactsAdapter.getItem(position)

        if (item is LeadImportContactItem) {
            // Toggles only this row; the Payload lets the item rebind partially instead of fully.
            item.isSelected = !item.isSelected
            contactsAdapter.notifyItemChanged(position, LeadImportContactItem.Payload)

            updateAcceptText()
        }

        return true
    }
    
    private fun updateAcceptText() {
        // Recounts over all current items on every call.
        val count = contactsAdapter.currentItems.filter { it.isSelected }.size

        if (count == 0) {
            // With nothing selected the button slides down by its height in 100 ms; its text is
            // left unchanged while hidden.
            requireView().findViewById<TextView>(R.id.accept).animate()
                .translationY(requireView().findViewById<TextView>(R.id.accept).height.toFloat())
                .setDuration(100)
        } else {
            requireView().findViewById<TextView>(R.id.accept).animate()
                .translationY(0f)
                .setDuration(100)

            // For count 3, the plural form for 3 is picked and formatted with the number into the
            // lead_import_add string.
            val clients = resources.getQuantityText(R.plurals.lead_import_client, count)
            requireView().findViewById<TextView>(R.id.accept).text = resources.getString(R.string.lead_import_add, count, clients)
        }
    }

    /**
     * Получение контактов
     */
    private fun getContacts(): MutableList<Lead> {
        // Reads Data rows of the listed mime types for contacts in visible groups. The !! throws
        // NullPointerException when the screen has no activity.
        val cursor = activity?.contentResolver!!
            .query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    "_id",
                    "contact_id",
                    "mimetype",
                    "data1",
                    "data3",
                    "photo_thumb_uri",
                    "display_name"
                ),
                "mimetype IN (" +
                        listOf(
                            MIME_PHOTO,
                            MIME_EMAIL,
                            MIME_ADDRESS,
                            MIME_PHONE,
                            MIME_NAME,
                            MIME_SKYPE,
                            MIME_WHATSAPP,
                            MIME_TELEGRAM
                        ).joinToString { "'$it'" } + ") AND in_visible_group = 1",
                null,
                null,
                null
            )

        // data_1 holds one contact's single-valued fields by key, and data_2 holds its list of
        // messenger and email entries. Both are keyed by contact id and created together on the
        // contact's first row, so every id in data_1 also has a list in data_2.
        val data_1 = HashMap<String, HashMap<String, String>>()
        val data_2 = HashMap<String, MutableList<ContactEntry>>()

        if (cursor != null && cursor.count > 0) {
            val contactId = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)
            val displayName = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)
            val photo = cursor.getColumnIndex(ContactsContract.Data.PHOTO_THUMBNAIL_URI)
            val mimeType = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
            val data1 = cursor.getColumnIndex(ContactsContract.Data.DATA1)
            val data3 = cursor.getColumnIndex(ContactsContract.Data.DATA3)

            while (cursor.moveToNext()) {
                val contactCurrentId = cursor.getString(contactId)

                if (!data_1.containsKey(contactCurrentId)) {
                    data_1[contactCurrentId] = HashMap()
                    data_2[contactCurrentId] = mutableListOf()
                }

                val nameFull = cursor.getString(displayName) ?: ""
                val d1 = cursor.getString(data1) ?: ""
                val d3 = cursor.getString(data3) ?: ""

                // Single-valued fields are overwritten by later rows of the same type, so the last
                // phone row read wins; list entries are appended.
                when (cursor.getString(mimeType)) {
                    MIME_PHOTO -> {
                        val photoUri = cursor.getString(photo) ?: ""

                        data_1[contactCurrentId]?.put("avatar", photoUri)
                    }
                    MIME_NAME -> {
                        // The name comes from the display_name column split by parseName, not from
                        // structured name columns.
                        val name = parseName(nameFull)

                        data_1[contactCurrentId]?.put("nameFirst", name["nameFirst"] ?: "")
                        data_1[contactCurrentId]?.put("nameMiddle", name["nameMiddle"] ?: "")
                        data_1[contactCurrentId]?.put("nameLast", name["nameLast"] ?: "")
                    }
                    MIME_PHONE -> {
                        data_1[contactCurrentId]?.put("phone", d1)
                    }
                    MIME_EMAIL -> {
                        data_2[contactCurrentId]?.add(ContactEntry(0, ContactType.EMAIL, d1, ""))
                    }
                    MIME_ADDRESS -> {
                        // The raw data3 column is stored under countryId and later becomes the
                        // lead's city.
                        data_1[contactCurrentId]?.put("countryId", d3)
                    }
                    MIME_SKYPE -> {
                        // Removes every occurrence of "8:", e.g. "8:live:abc" becomes "live:abc".
                        data_2[contactCurrentId]?.add(ContactEntry(0, ContactType.SKYPE, d1.replace("8:", ""), ""))
                    }
                    MIME_WHATSAPP -> {
                        data_2[contactCurrentId]?.add(ContactEntry(0, ContactType.WHATS_APP, d1.replace("@s.whatsapp.net", ""), ""))
                    }
                    MIME_TELEGRAM -> {
                        data_2[contactCurrentId]?.add(ContactEntry(0, ContactType.TELEGRAM, d3, ""))
                    }
                }
            }
        }

        cursor?.close()

        return data_1.entries.map {
            Lead(
                nameFirst = it.value["nameFirst"] ?: "",
                nameMiddle = it.value["nameMiddle"] ?: "",
                nameLast = it.value["nameLast"] ?: "",
                city = it.value["countryId"] ?: "",
                phone = it.value["phone"] ?: "",
                contactList = data_2[it.key]?.distinctBy { "${it.type}_{${it.value}}" } ?: listOf()).apply {
                avatar = it.value["avatar"] ?: ""
            }
        }.filter {
            it.nameFirst.isNotEmpty()
        }.sortedBy {
            it.nameFirst
        }.toMutableList()
    }

    /**
     * Разделение ФИО
     */
    private fun parseName(nameFull: String): HashMap<String, String> {
        val name = HashMap<String, String>()
        // Splitting on a single space always yields at least one token; an empty name gives [""],
        // and doubled spaces produce empty tokens.
        val fields = nameFull.trim().split(" ")

        name["nameFirst"] = if (fields.lastIndex >= 0) fields[0] else ""
        name["nameMiddle"] = ""
        name["nameLast"] = ""

        // Examples: "Ivan" gives first Ivan; "Ivan Petrov" gives first Ivan, last Petrov; "Ivan
        // Petrovich Sidorov" fills all three fields. Words after the third are ignored. "Ivan
        // Petrov" with two spaces gives middle "" and last Petrov.
        if (fields.getOrNull(2) == null) {
            name["nameLast"] = if (1 <= fields.lastIndex) fields[1] else ""
        } else {
            name["nameMiddle"] = if (1 <= fields.lastIndex) fields[1] else ""
            name["nameLast"] = if (2 <= fields.lastIndex) fields[2] else ""
        }

        return name
    }
    
    /**
     * Matched against the mimetype column both in the query's IN clause and in the when in
     * getContacts. The first five are the platform's standard contact data types, and the last
     * three are custom types written by other apps.
     */
    companion object {
        const val MIME_PHOTO = "vnd.android.cursor.item/photo"
        const val MIME_EMAIL = "vnd.android.cursor.item/email_v2"
        const val MIME_ADDRESS = "vnd.android.cursor.item/postal-address_v2"
        const val MIME_PHONE = "vnd.android.cursor.item/phone_v2"
        const val MIME_NAME = "vnd.android.cursor.item/name"
        const val MIME_SKYPE = "vnd.android.cursor.item/com.skype.raider.chat.action"
        const val MIME_WHATSAPP = "vnd.android.cursor.item/vnd.com.whatsapp.profile"
        const val MIME_TELEGRAM = "vnd.android.cursor.item/vnd.org.telegram.messenger.android.profile"
    }
}
