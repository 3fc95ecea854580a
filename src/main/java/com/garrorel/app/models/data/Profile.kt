/*
 * Profile holds a member's identity, contact, rank and balance data, plus a map of pending edits.
 * The messenger and email getters scan contactList for the first entry of a given type and return
 * "" when there is none. The change and replace methods write edits under string keys into a map
 * that is created on first use and exposed through changes, leaving the constructor fields as they
 * were. isContactListDifferent compares a candidate list with the current one, and empty() builds
 * a blank profile.
 */
package com.garrorel.app.models.data

import android.graphics.Bitmap
import com.garrorel.app.R
import com.garrorel.app.components.profile.entity.Balance
import com.garrorel.app.extentions.random
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType

data class Profile(
    val cc: String,
    val avatar: String,
    val nameFirst: String,
    val nameMiddle: String?,
    val nameLast: String,
    var country:String,
    val city: String,
    val type: MemberType,
    val rank: MemberRank?,
    val isRankOpen: Boolean,
    val isRankNew: Boolean,
    val phone: String,
    val isPhonePrivate: Boolean,
    val isEmailPrivate: Boolean,
    val isMessengersPrivate: Boolean,
    val contactList: List<ContactEntry> = emptyList(),
    val indices: List<ForecastIndex> = emptyList(),
    var refLink: String? = null,
    var balance: Balance? = null
) {
    var avatarBitmap: Bitmap? = null
    var avatarBackground: Int = 0
        get() {
            if (field == 0) {
                // The background is picked only while the field is still 0; the chosen drawable is
                // stored, so every later read returns the same one.
                field = when ((1..3).random()) {
                    1 -> R.drawable.bg_avatar_1
                    2 -> R.drawable.bg_avatar_2
                    3 -> R.drawable.bg_avatar_3
                    else -> R.drawable.bg_avatar_1
                }
            }
            return field
        }
        /**
         * With a private setter, only the getter above can assign the background.
         */
        private set
    var transferBonus: String? = null
    var balanceList: List<Balance>? = null

    val email: String
        get() = contactList.find { it.type == ContactType.EMAIL }?.value ?: ""

    val telegram: String
        get() = contactList.find { it.type == ContactType.TELEGRAM }?.value ?: ""

    val whatsapp: String
        get() = contactList.find { it.type == ContactType.WHATS_APP }?.value ?: ""

    val viber: String
        get() = contactList.find { it.type == ContactType.VIBER }?.value ?: ""

    val skype: String
        get() = contactList.find { it.type == ContactType.SKYPE }?.value ?: ""

    /**
     * The getter creates the map on first read, so the !! uses below always get a non-null map.
     */
    private var changedData: HashMap<String, Any>? = null
        get() {
            if (field == null) {
                field = HashMap()
            }
            return field
        }

    /**
     * Returns the same map the change methods write into, not a copy.
     */
    val changes: HashMap<String, Any>
        get() = changedData!!

    /**
     * Each edit overwrites any earlier value under its key, while the phone property keeps its
     * original value.
     */
    infix fun changePhone(phone: String) {
        changedData!!["phone"] = phone
    }

    infix fun changeIsPhonePrivate(isPhonePrivate: Boolean) {
        changedData!!["isPhonePrivate"] = isPhonePrivate
    }

    infix fun changeIsEmailPrivate(isEmailPrivate: Boolean) {
        changedData!!["isEmailPrivate"] = isEmailPrivate
    }

    infix fun changeIsMessengersPrivate(isMessengersPrivate: Boolean) {
        changedData!!["isMessengersPrivate"] = isMessengersPrivate
    }

    infix fun replaceContactList(list: List<ContactEntry>) {
        changedData!!["contactList"] = list
    }

    fun isContactListDifferent(list: List<ContactEntry>): Boolean {
        // Lists of different size count as different at once, e.g. sizes 2 and 3 give lastIndex 1
        // versus 2; two empty lists both give -1 and so are equal.
        var result = this.contactList.lastIndex != list.lastIndex
        if (!result) {
            // Entries are compared by index using equals, and the loop does not stop at the first
            // mismatch.
            this.contactList.forEachIndexed { i, entry ->
                if (entry != list.getOrNull(i)) {
                    result = true
                }
            }
        }
        return result
    }

    companion object {
        /**
         * A profile built here has an empty contactList by default, so every contact getter
         * returns "".
         */
        fun empty(): Profile = Profile(
            cc = "",
            avatar = "",
            nameFirst = "",
            nameMiddle = "",
            nameLast = "",
            country = "RU",
            city = "",
            type = MemberType.CONSUMER,
            rank = MemberRank.CUSTOMER,
            isRankOpen = false,
            isRankNew = false,
            phone = "",
            isPhonePrivate = false,
            isEmailPrivate = false,
            isMessengersPrivate = false
        )
    }
}
