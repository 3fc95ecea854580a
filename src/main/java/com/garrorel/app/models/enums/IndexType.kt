/*
 * Maps server index codes to volume-index kinds, and derives each kind's short title, title and
 * colour from resource names built from its constant name.
 */
package com.garrorel.app.models.enums

import com.garrorel.app.CoralApp

enum class IndexType {
    CANDIDATE,
    PERSONAL_VOLUME,
    CUMULATIVE_NET_VOLUME,
    GROUP_VOLUME,
    NET_VOLUME,
    BALANCED_SOP,
    HEADS_COUNT,
    HEADS_BRANCHES;

    companion object {
        /**
         * Matching is exact and case-sensitive, and any other code gives null; CANDIDATE,
         * HEADS_COUNT and HEADS_BRANCHES have no code here, so create never returns them.
         */
        fun create(value: String): IndexType? {
            return when (value) {
                "LO" -> PERSONAL_VOLUME
                "NSO" -> CUMULATIVE_NET_VOLUME
                "GO" -> GROUP_VOLUME
                "SOP" -> NET_VOLUME
                "SOPbalanced" -> BALANCED_SOP
                else -> null
            }
        }
    }

    val shortTitle: String get() {
        // For example, GROUP_VOLUME reads profile_index_short_group_volume.
        return CoralApp.instance.getResourceString("profile_index_short_${this.toString().toLowerCase()}")
    }

    val title: String get() {
        return CoralApp.instance.getResourceString("profile_index_${this.toString().toLowerCase()}")
    }

    /**
     * Uses the same naming pattern with the profile_index_color_ prefix, so every constant needs a
     * matching colour resource.
     */
    val color: Int get() {
        return CoralApp.instance.getResourceColor("profile_index_color_${this.toString().toLowerCase()}")
    }
}
