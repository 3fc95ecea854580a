/*
 * Holds a lead's names, city, phone and contacts, derives a contact list that includes the phone
 * and day counts from dates, and records edits as keyed entries in a lazily created map instead of
 * changing its own values. The change and replace methods only write into that map, which changes
 * exposes as the same instance. Only the constructor values take part in the data class equals,
 * hashCode and copy; body properties such as status, dates and tags do not.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.ContactType
import com.garrorel.app.models.enums.LeadStatus
import java.util.Date

data class Lead(
        val nameFirst: String,
        val nameMiddle: String,
        val nameLast: String,
        val city: String,
        val phone: String,
        val contactList: List<ContactEntry> = emptyList()
) {

  companion object {

    /**
     * All text fields blank and no contacts; a blank phone also means contactListWithPhone adds
     * nothing.
     */
    fun empty() = Lead("", "", "", "", "")

  }

  var id: Int = 0
    private set

  val status: LeadStatus = LeadStatus.NEW

  val dateCreate: Date = Date()

  val dateUpdate: Date? = null

  val datePause: Date? = null

  val dateArchive: Date? = null

  val dateInvite: Date? = null

  val note: String = ""

  val dateNote: Date? = null

  val tagList: List<Tag> = emptyList()

  var avatar: String = ""

  /**
   * A blank phone returns contactList itself; otherwise it returns a copy with a PHONE entry (id
   * 0) added last, so phone "555" and two contacts give three entries.
   */
  val contactListWithPhone get() = when (phone) {
    "" -> contactList
    else -> contactList.toMutableList()
            .also { list ->
              list.add(ContactEntry(0, ContactType.PHONE, phone, ""))
            }
  }

  val daysOnPause: Int get() {
    var result = 0
    if (datePause != null) {
      // Counts whole elapsed days, truncated: a pause 36 hours ago gives 1.
      result = ((Date().time - datePause.time) / 1000 / 60 / 60 / 24).toInt()
    }

    return result
  }

  val daysOnArchive: Int get() {
    var result = 0
    if (dateArchive != null) {
      // Same truncation as daysOnPause; stays 0 when never archived.
      result = ((Date().time - dateArchive.time) / 1000 / 60 / 60 / 24).toInt()
    }

    return result
  }

  // Pending field changes, created on first use
  private var _changedData: HashMap<String, Any>? = null

  private val changedData: HashMap<String, Any>
    get() {
      if (_changedData == null) {
        _changedData = hashMapOf<String, Any>()
      }

      return _changedData as HashMap<String, Any>
    }

  /**
   * Returns the live map, not a copy, and reading it also creates the map.
   */
  val changes: HashMap<String, Any>
    get() = changedData

  fun changeNameFirst(name: String) {
    changedData["nameFirst"] = name
  }

  fun changeNameMiddle(name: String) {
    changedData["nameMiddle"] = name
  }

  fun changeNameLast(name: String) {
    changedData["nameLast"] = name
  }

  fun changeLocation(value: String) {
    changedData["countryId"] = value
  }

  fun changePhone(value: String) {
    changedData["phone"] = value
  }

  fun replaceContactList(contactList: List<ContactEntry>) {
    changedData["contactList"] = contactList
  }

  fun replaceTagList(tagList: List<Tag>) {
    // Only the tag ids are stored, not the Tag objects.
    changedData["tagList"] = tagList.map { it.id }
  }

  fun changeNote(value: String) {
    changedData["note"] = value
  }

  fun changeStatus(value: LeadStatus) {
    changedData["status"] = value
  }

  fun isContactListDifferent(list: List<ContactEntry>): Boolean {
    var result = false

    // Equal lastIndex means equal size, so getOrNull never returns null here. Entries are compared
    // by position, so [a, b] against [b, a] counts as different, and two empty lists do not.
    if (contactList.lastIndex == list.lastIndex) {
      contactList.forEachIndexed { index, contactEntry ->
        val entry = list.getOrNull(index)

        if (contactEntry != entry) {
          result = true
        }
      }
    } else {
      result = true
    }

    return result
  }

}
