package com.garrorel.app.models.data

import android.graphics.Bitmap
import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType
import java.util.Date

/**
 * Profile of a structure member as sent by structure/profile/{cc}/calc/{calcId}/. Names, type,
 * rank, level, forecast flag and calculation are filled in from the structure list entry.
 */
data class StructureProfile(
    val cc: String = "",
    val avatar: String = "",
    var nameFirst: String = "",
    val nameMiddle: String = "",
    var nameLast: String = "",
    val country: String = "",
    val city: String = "",
    val phone: String = "",
    val contactList: List<ContactEntry> = emptyList(),
    val birthday: Date? = null,
    val notifyBirthday: Boolean = false,
    val dateRegistration: Date? = null,
    val daysAfterRegistration: Int = 0,
    val maxRank: MemberRank? = null,
    val stats: List<StructureStats> = emptyList(),
    val note: String = "",
    val dateNote: Date? = null,
    val tagList: List<Tag> = emptyList()
) {

    companion object {

        /**
         * Blank profile with no contacts, stats or tags.
         */
        fun empty() = StructureProfile()

    }

    var type: MemberType = MemberType.CANDIDATE

    var rank: MemberRank? = null

    var isRankNew: Boolean = false

    var isRankOpen: Boolean = false

    /**
     * Depth in the structure, 1 being the first line.
     */
    var level: Int = 0

    var isForecast: Boolean = false

    var calculation: Calculation? = null

    var avatarBitmap: Bitmap? = null

    /**
     * The phone is appended last as a PHONE entry with id 0 on a copy, so contactList itself never
     * changes.
     */
    val contactListWithPhone: List<ContactEntry>
        get() = when (phone) {
            "" -> contactList
            else -> contactList.toMutableList()
                .also { list ->
                    list.add(ContactEntry(0, ContactType.PHONE, phone, ""))
                }
        }

    /**
     * Days a candidate has left of maxDays; negative once the period is over.
     */
    fun getDaysLeft(maxDays: Int): Int = maxDays - daysAfterRegistration

    // Pending field changes, created on first use
    private var _changedData: HashMap<String, Any>? = null

    /**
     * Returns the map the update methods write to, not a copy; it is the body of the update request.
     */
    val changes: HashMap<String, Any>
        get() {
            if (_changedData == null) {
                _changedData = hashMapOf()
            }
            return _changedData as HashMap<String, Any>
        }

    fun updateNote(value: String) {
        changes["note"] = value
    }

    fun updateTagList(tagList: List<Tag>) {
        // Only tag ids are recorded, in list order.
        changes["tagList"] = tagList.map { it.id }
    }

}
