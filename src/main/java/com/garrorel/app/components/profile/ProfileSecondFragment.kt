/*
 * Fills a profile screen from the HeadsData in `data`: the avatar, full name, member id, status,
 * and two lists. The lists hold only the contact and messenger fields that are non-empty. `data`
 * is read once in onViewCreated, so it has to be assigned before the view is created, and later
 * assignments do not redraw the screen. Each list item holds a click lambda that calls one of the
 * private open* helpers. Those helpers build a scheme-specific Intent, and when no activity
 * handles it they open the Play Store page of the matching app.
 */
package com.garrorel.app.components.profile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.garrorel.app.R
import com.garrorel.app.core.ScreenFragment
import com.garrorel.app.extentions.isValidEmail
import com.garrorel.app.models.data.HeadsData

import de.hdodenhof.circleimageview.CircleImageView

import eu.davidea.flexibleadapter.FlexibleAdapter

class ProfileSecondFragment : ScreenFragment() {

    /**
     * When null, every `data?.` chain yields null: both lists stay empty and tvStatus keeps its
     * layout text.
     */
    var data: HeadsData? = null
    /**
     * Assigned in onViewCreated. Reading either adapter before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var contactsAdapter: FlexibleAdapter<AdviserContactItem>
    private lateinit var messengerAdapter: FlexibleAdapter<AdviserMessengerItem>

    companion object {
        // These package names serve as Play Store ids in the fallbacks; only Telegram's is also
        // used to pin an intent.
        private const val TELEGRAM_PACKAGE_NAME = "org.telegram.messenger"
        private const val WHATSAPP_PACKAGE_NAME = "com.whatsapp"
        private const val VIBER_PACKAGE_NAME = "com.viber.voip"
        private const val SKYPE_PACKAGE_NAME = "com.skype.raider"
        private const val MAIL_PACKAGE_NAME = "com.google.android.gm"

        // A package name is appended to form the store page, e.g. GOOGLE_PLAY_LINK +
        // "com.whatsapp".
        private const val GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id="
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile_second, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Any exception from the Glide request is swallowed so the text fields and lists below
        // still get filled.
        try {
            Glide.with(view.context)
                .load(data?.AVATAR)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(requireView().findViewById<CircleImageView>(R.id.imageAva))
        } catch (ignored: Exception) {

        }
        requireView().findViewById<TextView>(R.id.tvFIO).text =
            "${data?.NAME} ${data?.LAST_NAME}"
        requireView().findViewById<TextView>(R.id.tvId).text =
            data?.MEMBER_ID
        // If both flags are true, the recommender label wins because it is written second.
        if (data?.CONSULTANT == true){
            requireView().findViewById<TextView>(R.id.tvStatus).text =
                getString(R.string.profile_status_consultant)
        }
        if (data?.RECOMMENDER == true){
            requireView().findViewById<TextView>(R.id.tvStatus).text =
                getString(R.string.profile_status_recommender)
        }

        //contacts
        val contactsList = arrayListOf<AdviserContactItem>()
        // isNullOrEmpty covers a null `data`, a null PHONE and an empty PHONE, so toString() below
        // never sees null here.
        if (!data?.PHONE.isNullOrEmpty()) {
            // The click lambda re-reads `data` when tapped, so reassigning `data` later changes
            // the dialled number but not the displayed value.
            contactsList.add(
                AdviserContactItem(
                    title = getString(R.string.phone),
                    value = data?.PHONE.toString(),
                    icon = R.drawable.ic_profile_phone,
                    click = {
                        openPhone(data?.PHONE.toString())
                    }
                )
            )
        }
        if (!data?.EMAIL.isNullOrEmpty()) {
            contactsList.add(
                AdviserContactItem(
                    title = getString(R.string.email),
                    value = data?.EMAIL.toString(),
                    icon = R.drawable.ic_profile_mail,
                    click = {
                        openMail(data?.EMAIL.toString())
                    }
                )
            )
        }

        //messengers
        val messengerList = arrayListOf<AdviserMessengerItem>()
        // Messenger items carry only an icon, and their order is fixed as Telegram, WhatsApp,
        // Viber, Skype.
        if (!data?.TELEGRAM.isNullOrEmpty()) {
            messengerList.add(
                AdviserMessengerItem(
                    icon = R.drawable.ic_telegram,
                    click = {
                        openTelegram(data?.TELEGRAM.toString())
                    }
                )
            )
        }
        if (!data?.WHATSAPP.isNullOrEmpty()) {
            messengerList.add(
                AdviserMessengerItem(
                    icon = R.drawable.ic_whatsapp_no_bounds,
                    click = {
                        openWhatsapp(data?.WHATSAPP.toString())
                    }
                )
            )
        }
        if (!data?.VIBER.isNullOrEmpty()) {
            messengerList.add(
                AdviserMessengerItem(
                    icon = R.drawable.ic_viber,
                    click = {
                        openViber(data?.VIBER.toString())
                    }
                )
            )
        }
        if (!data?.SKYPE.isNullOrEmpty()) {
            messengerList.add(
                AdviserMessengerItem(
                    icon = R.drawable.ic_skype,
                    click = {
                        openSkype(data?.SKYPE.toString())
                    }
                )
            )
        }

        contactsAdapter = FlexibleAdapter(contactsList, null, true)
        messengerAdapter = FlexibleAdapter(messengerList, null, true)

        requireView().findViewById<RecyclerView>(R.id.rvContacts).adapter = contactsAdapter
        requireView().findViewById<RecyclerView>(R.id.rvMessengers).adapter = messengerAdapter

        // The scrollbar appears only when the list has more than two entries.
        requireView().findViewById<RecyclerView>(R.id.rvContacts).isVerticalScrollBarEnabled =
            contactsList.size > 2
        // The messengers heading is hidden when no messenger field was present, so an empty list
        // shows no title.
        requireView().findViewById<TextView>(R.id.titleMessengers).visibility =
            if (messengerList.isEmpty()) View.GONE else View.VISIBLE

    }

    private fun openTelegram(telegram: String) {
        try {
            val uri = Uri.parse("https://t.me/$telegram")
            val intent = Intent(Intent.ACTION_VIEW, uri)

            // Without the package pin, a browser could resolve the https link and the store
            // fallback would not run.
            intent.setPackage(TELEGRAM_PACKAGE_NAME)

            requireContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(GOOGLE_PLAY_LINK + TELEGRAM_PACKAGE_NAME)
                )
            )
        }
    }

    private fun openWhatsapp(whatsapp: String) {
        try {
            // No package is set, so any app registered for the whatsapp scheme may handle it, and
            // the value is inserted unencoded.
            val uri = Uri.parse("whatsapp://send?phone=$whatsapp")

            val intent = Intent(Intent.ACTION_VIEW, uri)

            requireContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(GOOGLE_PLAY_LINK + WHATSAPP_PACKAGE_NAME)
                )
            )
        }
    }

    private fun openViber(viber: String) {
        try {
            val viberNumber = if (viber.startsWith("+")) viber.replace("+", "") else viber
            val uri = Uri.parse("viber://chat?number=${viberNumber}")
            val intent = Intent(Intent.ACTION_VIEW, uri)

            requireContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(GOOGLE_PLAY_LINK + VIBER_PACKAGE_NAME)
                )
            )
        }
    }

    private fun openSkype(skype: String) {
        try {
            // The name goes between the scheme and the chat query, e.g. "user1" gives
            // skype:user1?chat.
            val uri = Uri.parse("skype:$skype?chat")

            val intent = Intent(Intent.ACTION_VIEW, uri)

            requireContext().startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(GOOGLE_PLAY_LINK + SKYPE_PACKAGE_NAME)
                )
            )
        }
    }

    private fun openMail(mail: String) {
        try {
            // The intent is launched only when the isValidEmail extension accepts the address;
            // otherwise a short toast is shown.
            if (mail.isValidEmail()) {
                // ACTION_SENDTO with a mailto URI from fromParts lets only email-capable apps
                // answer.
                val intent =
                    Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mail, null))

                requireContext().startActivity(intent)
            } else {
                Toast.makeText(context, getString(R.string.profile_mail_empty), Toast.LENGTH_SHORT)
                    .show()
            }
        } catch (e: Exception) {
            // This catch takes any Exception, not only ActivityNotFoundException, and opens the
            // Gmail store page through the fragment's own startActivity.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(GOOGLE_PLAY_LINK + MAIL_PACKAGE_NAME)
                )
            )
        }
    }

    private fun openPhone(phone: String) {
        // ACTION_DIAL only pre-fills the dialler and places no call, so no call permission is
        // involved.
        if (phone.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$phone")
            requireContext().startActivity(intent)
        } else {
            Toast.makeText(context, getString(R.string.profile_phone_empty), Toast.LENGTH_SHORT)
                .show()
        }
    }

}
