/*
 * Three member kinds, each titled from the string resource member_type_ plus its lower-cased name.
 */
package com.garrorel.app.models.enums

import com.garrorel.app.CoralApp

enum class MemberType {
    CANDIDATE, CONSUMER, DISTRIBUTOR;

    val title: String get() {
        return CoralApp.instance.getResourceString("member_type_${this.toString().toLowerCase()}")
    }

}
