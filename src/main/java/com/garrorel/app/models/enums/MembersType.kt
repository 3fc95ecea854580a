/*
 * Three scopes for member lists: personal, directors, or all members.
 */
package com.garrorel.app.models.enums

enum class MembersType {
    PERSONAL, DIRECTORS, ALL
}
