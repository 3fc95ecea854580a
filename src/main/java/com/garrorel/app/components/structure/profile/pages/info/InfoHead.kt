/*
 * Fills a member profile header with the name, avatar, level, rank, status text, best rank and
 * phone button. onViewCreated wires the back and phone clicks to the event manager and puts a
 * child AvatarFragment in its container. updateData fills the views from a StructureProfile inside
 * safe. It also stores the phone contact that the phone click reads later. For candidates, the
 * days-left text arrives later: a one-time listener is registered before the dictionary request is
 * sent.
 */
package com.garrorel.app.components.structure.profile.pages.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.garrorel.app.R
import com.garrorel.app.common.AvatarFragment
import com.garrorel.app.components.dictionary.DictionaryEvents
import com.garrorel.app.components.structure.profile.ProfileEvents
import com.garrorel.app.components.structure.profile.pages.PageFragment
import com.garrorel.app.core.CoreEvents
import com.garrorel.app.extentions.gone
import com.garrorel.app.extentions.invisible
import com.garrorel.app.extentions.visible
import com.garrorel.app.models.data.ContactEntry
import com.garrorel.app.models.data.StructureProfile
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType

class InfoHead : PageFragment() {

    /**
     * First PHONE entry from the latest updateData. It stays null until then, or when the profile
     * has no such entry.
     */
    private var phoneContact : ContactEntry? = null
    private var cc : String = ""

    /**
     * Lazy, so one AvatarFragment is made on first use and reused by every later updateData.
     */
    private val avatar by lazy { AvatarFragment() }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        return inflater.inflate(R.layout.profile_head_member, container, false)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.contacts).invisible()

        view.findViewById<ImageView>(R.id.back).setOnClickListener {
            eventManager.dispatch(ProfileEvents.CloseProfile())
        }

        view.findViewById<ImageView>(R.id.phone).setOnClickListener {
            // Guards the !! below, so a tap before updateData, or on a profile without a phone
            // entry, does nothing.
            if (phoneContact != null) {
                eventManager.dispatch(CoreEvents.OpenContact(phoneContact!!))
            }
        }

        // replace swaps out any fragment already in avatarContainer, tagging this one with its
        // class name.
        childFragmentManager.beginTransaction().replace(R.id.avatarContainer, avatar, avatar.javaClass.name).commit()
    }

    override fun updateData(profile : StructureProfile) {
        cc = profile.cc
        phoneContact = profile.contactListWithPhone.find { it.type == ContactType.PHONE }

        safe {
            requireView().findViewById<TextView>(R.id.fullUsername).text = getString(R.string.structure_full_name, profile.nameFirst, profile.nameLast)
            avatar.name = profile.nameLast
            avatar.bitmap = profile.avatarBitmap
            avatar.hasBorder = true
            avatar.refresh()
            // Levels 1 to 10 become Roman numerals (4 gives "IV"). Any other value, including 0,
            // leaves the text empty.
            requireView().findViewById<TextView>(R.id.userLevel).text = when (profile.level) {
                1 -> "I"
                2 -> "II"
                3 -> "III"
                4 -> "IV"
                5 -> "V"
                6 -> "VI"
                7 -> "VII"
                8 -> "VIII"
                9 -> "IX"
                10 -> "X"
                else -> ""
            }

            // Distributors show the rank's short title and consumers its full title. A null rank
            // gives null text.
            requireView().findViewById<TextView>(R.id.userRank).text = when (profile.type) {
                MemberType.CANDIDATE -> profile.type.title
                MemberType.DISTRIBUTOR -> profile.rank?.shortTitle
                MemberType.CONSUMER -> profile.rank?.title
            }

            when (profile.type) {
                MemberType.CANDIDATE -> {
                    // Candidates show the days left, which need the max candidate period from the dictionary
                    eventManager
                        .listenOnce(DictionaryEvents.MaxCandidateDaysReceived::class.java) { event ->
                            if (event is DictionaryEvents.MaxCandidateDaysReceived) {
                                // A daysLeft of 0 still passes the check below and shows the
                                // count. Only negative values show the no-days-left text.
                                val daysLeft = profile.getDaysLeft(event.maxDays)
                                // The plural form is picked before the sign check, so it is also
                                // computed for negative values.
                                val daysStr = resources.getQuantityString(R.plurals.days, daysLeft)
                                requireView().findViewById<TextView>(R.id.userCcTitle).text = if (daysLeft > -1) {
                                    getString(R.string.profile_member_days_left, daysLeft, daysStr)
                                } else {
                                    getString(R.string.profile_member_days_no_left)
                                }
                                requireView().findViewById<TextView>(R.id.userCcTitle).isAllCaps = false
                            }
                        }
                    // Dispatched after listenOnce so that a reply sent at once is still caught.
                    eventManager
                        .dispatch(DictionaryEvents.RequestMaxCandidateDays())
                }
                else -> {
                    // An open rank takes priority over a new rank. With neither, the text is
                    // empty. isAllCaps is set in both branches because the same view serves both
                    // profile types.
                    requireView().findViewById<TextView>(R.id.userCcTitle).text =
                        if (profile.isRankOpen) {
                            getString(R.string.rank_open)
                        } else if (profile.isRankNew) {
                            getString(R.string.rank_new)
                        } else {
                            ""
                        }
                    requireView().findViewById<TextView>(R.id.userCcTitle).isAllCaps = true
                }
            }

            // Shown only for non-candidates whose max rank is above the current one. rank!!
            // requires rank to be non-null whenever maxRank is set for such a profile.
            if (profile.type != MemberType.CANDIDATE && profile.maxRank != null && profile.maxRank!! > profile.rank!!) {
                // Max ranks above PREMIUM_CUSTOMER use the short title, as distributor ranks do
                // above.
                requireView().findViewById<TextView>(R.id.userMaxRank).text = if (profile.maxRank!! > MemberRank.PREMIUM_CUSTOMER) {
                    profile.maxRank!!.shortTitle
                } else {
                    profile.maxRank!!.title
                }

                requireView().findViewById<TextView>(R.id.userMaxRankStatus).visible()
                requireView().findViewById<TextView>(R.id.userMaxRank).visible()
            } else {
                requireView().findViewById<TextView>(R.id.userMaxRankStatus).gone()
                requireView().findViewById<TextView>(R.id.userMaxRank).gone()
            }

            // Visibility follows the profile.phone string, while the click handler uses
            // phoneContact from the contact list.
            if (profile.phone.isNotEmpty()) {
                requireView().findViewById<ImageView>(R.id.phone).visible()
            } else {
                requireView().findViewById<ImageView>(R.id.phone).invisible()
            }
        }
    }
}
