/*
 * Contact entry whose value and title can be edited in place, while id and type stay fixed.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.ContactType

data class ContactEntry(
        val id: Int,
        val type: ContactType,
        var value: String,
        var title: String?
) {
        /**
         * Hash and equality both use all four properties, with a null title hashing as 0, so
         * editing value or title changes the hash.
         */
        override fun hashCode() = id.hashCode() + type.hashCode() + value.hashCode() + (title?.hashCode() ?: 0)
        override fun equals(other: Any?) = other is ContactEntry && id == other.id && type == other.type && value == other.value && title == other.title
        /**
         * Builds a new entry with the same four values, taking no arguments.
         */
        fun copy() = ContactEntry(
                id,
                type,
                value,
                title
        )
}
