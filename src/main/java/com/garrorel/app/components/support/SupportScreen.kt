/*
 * Shows the support page's contact list. On view creation it sets up the toolbar and back button,
 * subscribes to the two contact-load outcomes and then dispatches LoadSupportData. On
 * SupportDataReceived, renderScreen shows each contact row only if its value is present. It then
 * wires each row to dispatch CoreEvents.OpenSupportContact. On ErrorLoadSupportData every contact
 * row and the schedule are hidden instead. The write-message container and the call item only
 * dispatch navigation events, and this screen does no navigation itself.
 */
package com.garrorel.app.components.support

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrorel.app.R
import com.garrorel.app.components.profile.UserProfilePage
import com.garrorel.app.core.BaseScreen
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.core.events.EventBus
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.data.SupportContacts
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.utils.AppStorage

class SupportScreen(
    val storage: AppStorage
): BaseScreen() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself; attaching here as well would fail.
        return inflater.inflate(R.layout.page_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setClosable(true)
        // toolbarColor must hold a resource id, since setBackgroundResource takes a resource,
        // not a colour value.
        view.findViewById<FrameLayout>(R.id.toolbar).setBackgroundResource(UserProfilePage.toolbarColor)
        requireView().findViewById<ImageView>(R.id.backButtonSupportMessage).setOnClickListener{ closeSelf() }
        // Subscribing before the LoadSupportData dispatch below means that a reply sent as soon as
        // that dispatch runs already has a listener here.
        eventManager.listen(SupportEvents.SupportDataReceived::class.java)
        eventManager.listen(SupportEvents.ErrorLoadSupportData::class.java)
        eventManager.dispatch(SupportEvents.LoadSupportData())

        // These taps only post OpenSupportMessage or OpenSupportCall on the bus, and whatever
        // listens for them decides what opens.
        requireView().findViewById<ConstraintLayout>(R.id.supportWriteMessageContainer).setOnClickListener{
            eventManager.dispatch(SupportEvents.OpenSupportMessage())
        }
        requireView().findViewById<TextView>(R.id.supportCallItem).setOnClickListener {
            eventManager.dispatch(SupportEvents.OpenSupportCall())
        }
    }

    /**
     * Only the two event types subscribed in onViewCreated are acted on, and any other event falls
     * through the when and is ignored.
     */
    override fun handleEvents(event: EventBus.Event) {
        when(event){
            is SupportEvents.SupportDataReceived -> renderScreen(event.supportContacts)
            is SupportEvents.ErrorLoadSupportData -> setContactsInvisible()

        }
    }

    /**
     * After a failed load, all seven contact rows and the schedule text are GONE. The
     * write-message container and call item keep their listeners.
     */
    private fun setContactsInvisible() {
        requireView().findViewById<ConstraintLayout>(R.id.hotlineOneContainer).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.hotlineTwoContainer).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.mobileNumberContainer).visibility = View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.telegramContainer).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.telegramBotContainer).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.viberContainer).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.whatsAppContainer).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.scheduleTextView).visibility = View.GONE
    }

    /**
     * A row is VISIBLE only when its value is non-null and non-empty. For example, with
     * mobileNumber = null, mobileNumberContainer becomes GONE, and its TextView is still given
     * null, which shows as empty text.
     */
    private fun renderScreen(supportContacts: SupportContacts) {
        requireView().findViewById<ConstraintLayout>(R.id.hotlineOneContainer).visibility = if(supportContacts.hotline1 != null && supportContacts.hotline1.isNotEmpty()) View.VISIBLE else View.GONE
        // Only the hotline one and mobile rows get their titles from string resources here; the
        // other rows keep the text from the layout.
        requireView().findViewById<TextView>(R.id.hotlineOneTitle).text = getString(R.string.support_hotline_one)
        requireView().findViewById<TextView>(R.id.hotlineOnePhone).text = supportContacts.hotline1

        requireView().findViewById<ConstraintLayout>(R.id.hotlineTwoContainer).visibility = if(supportContacts.hotline2 != null && supportContacts.hotline2.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.hotlineTwoPhone).text = supportContacts.hotline2

        requireView().findViewById<ConstraintLayout>(R.id.mobileNumberContainer).visibility = if(supportContacts.mobileNumber != null && supportContacts.mobileNumber.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.mobileNumberTitle).text = getString(R.string.support_mobile_phone)
        requireView().findViewById<TextView>(R.id.mobileNumberPhone).text = supportContacts.mobileNumber

        requireView().findViewById<ConstraintLayout>(R.id.telegramContainer).visibility = if(supportContacts.tgNumber != null && supportContacts.tgNumber.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.telegramBotContainer).visibility = if(supportContacts.tgBot != null && supportContacts.tgBot.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.viberContainer).visibility = if(supportContacts.viberNumber != null && supportContacts.viberNumber.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.whatsAppContainer).visibility = if(supportContacts.whatsapp != null && supportContacts.whatsapp.isNotEmpty()) View.VISIBLE else View.GONE
        // The schedule follows the same rule as the contact rows, but it is a single TextView that
        // gets both the visibility and the text.
        requireView().findViewById<TextView>(R.id.scheduleTextView).visibility = if(supportContacts.schedule != null && supportContacts.schedule.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.scheduleTextView).text = supportContacts.schedule
        // Listeners are set after visibility and capture this supportContacts. Each view holds one
        // click listener, so a later SupportDataReceived replaces every listener with one bound to
        // the newer data.
        setOnClickListeners(supportContacts)
    }

    /**
     * Each listener checks only for null, not emptiness. Rows with empty values are already GONE
     * and cannot be tapped.
     */
    private fun setOnClickListeners(supportContacts: SupportContacts) {
        requireView().findViewById<ConstraintLayout>(R.id.telegramContainer).setOnClickListener{
            if(supportContacts.tgNumber != null){
                // The first ContactEntry argument is 2 for both Telegram kinds, 1 for WhatsApp,
                // and 0 for Viber and the three phone rows. The last argument is null in every
                // case.
                eventManager.dispatch(CoreEvents.OpenSupportContact(ContactEntry(2, ContactType.TELEGRAM , supportContacts.tgNumber, null)))
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.telegramBotContainer).setOnClickListener{
            if(supportContacts.tgBot != null){
                eventManager.dispatch(CoreEvents.OpenSupportContact(ContactEntry(2, ContactType.TELEGRAM_BOT , supportContacts.tgBot, null)))
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.whatsAppContainer).setOnClickListener{
            if(supportContacts.whatsapp != null){
                eventManager.dispatch(CoreEvents.OpenSupportContact(ContactEntry(1, ContactType.WHATS_APP , supportContacts.whatsapp, null)))
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.viberContainer).setOnClickListener{
            if(supportContacts.viberNumber != null){
                eventManager.dispatch(CoreEvents.OpenSupportContact(ContactEntry(0, ContactType.VIBER , supportContacts.viberNumber, null)))
            }
        }

        // The hotline and mobile rows all send ContactType.PHONE and differ only in which number
        // they pass.
        requireView().findViewById<ConstraintLayout>(R.id.hotlineOneContainer).setOnClickListener{
            if(supportContacts.hotline1 != null){
                eventManager.dispatch(CoreEvents.OpenSupportContact(ContactEntry(0, ContactType.PHONE, supportContacts.hotline1, null)))
                }
        }

        requireView().findViewById<ConstraintLayout>(R.id.hotlineTwoContainer).setOnClickListener{
            if(supportContacts.hotline2 != null){
                eventManager.dispatch(CoreEvents.OpenSupportContact(ContactEntry(0, ContactType.PHONE, supportContacts.hotline2, null)))
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.mobileNumberContainer).setOnClickListener{
            if(supportContacts.mobileNumber != null){
                eventManager.dispatch(CoreEvents.OpenSupportContact(ContactEntry(0, ContactType.PHONE, supportContacts.mobileNumber, null)))
            }
        }
    }

}
