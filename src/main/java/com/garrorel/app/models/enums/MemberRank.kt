/*
 * Orders member ranks by a numeric value and converts between ranks and short text rank codes in
 * both directions, with titles taken from resources keyed by the lower-cased constant name.
 */
package com.garrorel.app.models.enums

import com.garrorel.app.CoralApp

/**
 * Values follow declaration order from 1 to 22, so value is always ordinal plus one, and comparing
 * values compares rank order.
 */
enum class MemberRank(val value: Int) {
    CUSTOMER(1),
    PREMIUM_CUSTOMER(2),
    JUNIOR_ASSISTANT(3),
    ASSISTANT(4),
    DIRECTOR(5),
    FIVE_STAR(6),
    SILVER_DIRECTOR(7),
    GOLD_DIRECTOR(8),
    EMERALD_DIRECTOR(9),
    DIAMOND_DIRECTOR(10),
    DIAMOND_DIRECTOR_PLUS(11),
    EXECUTIVE(12),
    SILVER_EXECUTIVE(13),
    DOUBLE_SILVER_EXECUTIVE(14),
    GOLD_EXECUTIVE(15),
    GOLD_EXECUTIVE_1(16),
    GOLD_EXECUTIVE_2(17),
    PLATINUM_EXECUTIVE(18),
    PLATINUM_EXECUTIVE_1(19),
    PLATINUM_EXECUTIVE_2(20),
    PLATINUM_EXECUTIVE_3(21),
    STAR_EXECUTIVE(22);

    companion object {
        /**
         * Matching is exact and case-sensitive, and any unlisted code returns null. CUSTOMER,
         * PREMIUM_CUSTOMER, FIVE_STAR, DIAMOND_DIRECTOR_PLUS, GOLD_EXECUTIVE_1, GOLD_EXECUTIVE_2
         * and PLATINUM_EXECUTIVE_1 to 3 have no code, so create never yields these nine ranks.
         */
        fun create(value: String): MemberRank? {
            return when (value) {
                "Д" -> DIRECTOR
                "А" -> ASSISTANT
                "мА" -> JUNIOR_ASSISTANT
                "БД" -> DIAMOND_DIRECTOR
                "ЗД" -> GOLD_DIRECTOR
                "ИД" -> EMERALD_DIRECTOR
                "СД" -> SILVER_DIRECTOR
                "М" -> EXECUTIVE
                "МС" -> SILVER_EXECUTIVE
                "2МС" -> DOUBLE_SILVER_EXECUTIVE
                "МЗ" -> GOLD_EXECUTIVE
                "МП" -> PLATINUM_EXECUTIVE
                "МЗв" -> STAR_EXECUTIVE
                else -> null
            }
        }

        /**
         * Covers the same 13 ranks that create maps, so an edit to one table needs the matching
         * edit in the other; the other nine ranks fall to else and return null.
         */
        fun convertToString(value: MemberRank): String? {
            return when (value) {
                JUNIOR_ASSISTANT -> "мА"
                ASSISTANT -> "А"
                DIRECTOR -> "Д"
                SILVER_DIRECTOR -> "СД"
                GOLD_DIRECTOR -> "ЗД"
                EMERALD_DIRECTOR -> "ИД"
                DIAMOND_DIRECTOR -> "БД"
                EXECUTIVE -> "М"
                SILVER_EXECUTIVE -> "МС"
                DOUBLE_SILVER_EXECUTIVE -> "2МС"
                GOLD_EXECUTIVE -> "МЗ"
                PLATINUM_EXECUTIVE -> "МП"
                STAR_EXECUTIVE -> "МЗв"
                else -> null
            }
        }
    }

    val shortTitle: String get() {
        // For example, SILVER_DIRECTOR reads member_short_rank_silver_director, and title below
        // reads member_rank_silver_director.
        return CoralApp.instance.getResourceString("member_short_rank_${this.toString().toLowerCase()}")
    }

    val title: String get() {
        return CoralApp.instance.getResourceString("member_rank_${this.toString().toLowerCase()}")
    }
}
