/*
 * Holds one row of the goals list: a name, an optional percent, a type and several optional value
 * sets. percentString is computed once, when the item is built from percent, and it stays null
 * when percent is null.
 */
package com.garrorel.app.components.indexes

import com.garrorel.app.extentions.formatToPercent

data class GoalsListItem(
    val name: String?,
    val percent: Float?,
    val type: Type,
    var indexesValues: Map<String, Pair<Int, Int>>? = null,
    val rankHistoryValues: Map<String, Array<Pair<Int, RankHistoryItemType>>>? = null,
    val bonusWhatIsRequired: Pair<String, String>? = null,
    val bonusRankValues: Pair<String, Map<Int, RankBonusItemType>>? = null,
    val extrabonusValues: Triple<String, Int, Int>? = null,
) {
    var percentString = percent?.formatToPercent()

    enum class Type {
        CURRENT_GOAL, BONUS, EXTRABONUS
    }

    enum class RankHistoryItemType {
        CONFIRMED, OPEN, NEW
    }

    enum class RankBonusItemType {
        COMPLETED, NOT_COMPLETED
    }
}
