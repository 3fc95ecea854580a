/*
 * Fills the header of a member profile page: it inflates its layout, places an avatar child
 * fragment and wires the back and phone buttons to dispatch events through eventManager.
 * updateData writes name, club number, rank, rank status and location into the views and refreshes
 * the avatar. It calls requireView, so it depends on onViewCreated having run. The phone click
 * reads phoneContact, which only updateData sets, so before the first update that click does
 * nothing.
 */
package com.garrorel.app.components.structure.profile.pages.contacts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garrorel.app.CoralApp
import com.garrorel.app.R
import com.garrorel.app.common.AvatarFragment
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.components.structure.profile.pages.PageFragment
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.models.enums.MemberType
import java.util.Locale

class ContactsHead: PageFragment() {

    /**
     * Null until updateData runs, or when the profile has no PHONE entry; the phone click skips
     * dispatch while it is null.
     */
    private var phoneContact : ContactEntry? = null

    /**
     * One lazily created instance is both put into the container and updated in updateData, so
     * both act on the same fragment.
     */
    private val avatar by lazy { AvatarFragment() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.profile_head_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // replace rather than add, so a recreated view holds one avatar in the container instead
        // of stacking copies.
        childFragmentManager.beginTransaction()
            .replace(R.id.avatarContainer, avatar, avatar.javaClass.name)
            .commit()

        requireView().findViewById<ImageView>(R.id.backContacts).setOnClickListener{
            eventManager.dispatch(ProfileEvents.CloseProfile())
        }

        requireView().findViewById<ImageView>(R.id.phone).setOnClickListener{
            phoneContact?.let {
                eventManager.dispatch(CoreEvents.OpenContact(it))
            }
        }
    }

    private var cc = ""

    override fun updateData(profile: StructureProfile) {
        cc = profile.cc
        // find keeps only the first PHONE entry.
        phoneContact = profile.contactListWithPhone.find { it.type == ContactType.PHONE }

        safe {
            requireView().findViewById<TextView>(R.id.userClubNumber).apply {
                text = String.format("# %s", profile.cc)
            }

            requireView().findViewById<TextView>(R.id.fullUsername).apply {
                // First and middle names share a line and the last name goes below, e.g. "Ann
                // Marie\nSmith".
                text = String.format("%s %s\n%s",
                    profile.nameFirst,
                    profile.nameMiddle,
                    profile.nameLast)
            }

            // Visibility follows profile.phone, while the click uses phoneContact taken from
            // contactListWithPhone.
            if(profile.phone.isNotEmpty())
                requireView().findViewById<ImageView>(R.id.phone).visible()
            else
                requireView().findViewById<ImageView>(R.id.phone).invisible()

            avatar.apply {
                name = profile.nameLast
                bitmap = profile.avatarBitmap
                hasBorder = true
                refresh()
            }

            requireView().findViewById<TextView>(R.id.userRank).apply {
                // Distributors get the short rank title and consumers the full one, and a null
                // rank yields null text. Candidates show the member type's own title.
                text = when (profile.type) {
                    MemberType.DISTRIBUTOR -> profile.rank?.shortTitle
                    MemberType.CONSUMER -> profile.rank?.title
                    MemberType.CANDIDATE -> profile.type.title
                }
            }

            requireView().findViewById<TextView>(R.id.userRankStatus).apply {
                // An open rank takes precedence over a new one; if neither applies, the text is
                // empty.
                text = when {
                    profile.isRankOpen -> getString(R.string.rank_open)
                    profile.isRankNew -> getString(R.string.rank_new)
                    else -> ""
                }
            }

            // Country name shown in the app's selected language
            val locale =
                Locale(Locale(CoralApp.instance.storage.localeId).language, profile.country)
            // The country name comes out in the stored language, e.g. language "de" with country
            // "FR" gives "Frankreich".
            requireView().findViewById<TextView>(R.id.userLocation).apply {
                text = String.format("%s, %s", profile.city, locale.displayCountry)
            }
        }
    }
}
