/*
 * Holds optional structure search criteria, where null means not set and a false newcomersOnly
 * means off. isClean is true only when every field is in that unset state. copy clears and then
 * assigns references, so the lists are shared with the source filter. Changes to the mutable
 * indices list therefore show in both filters.
 */
package com.garrorel.app.models

import com.garrorel.app.components.structure.filter.IndexRange
import com.garrorel.app.models.data.Tag
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MembersType

class StructureFilter {
    var directorsGeneration: Int? = null
    var membersType: MembersType? = null
    var rankList: List<MemberRank>? = null
    var regDate: StructureDateInterval? = null
    var indices: MutableList<IndexRange>? = null
    var tagIdList: List<Int>? = null
    var newcomersOnly = false

    /**
     * Only the tag ids are kept, in list order. An empty input gives an empty list, not null, so
     * isClean then returns false.
     */
    fun setTagsIdList(list: List<Tag>) {
        val ids = arrayListOf<Int>()
        list.forEach {
            ids.add(it.id)
        }
        tagIdList = ids
    }

    fun clear() {
        directorsGeneration = null
        membersType = null
        rankList = null
        regDate = null
        indices = null
        tagIdList = null
        newcomersOnly = false
    }

    fun copy(filter: StructureFilter) {
        clear()
        filter.also {
            directorsGeneration = it.directorsGeneration
            membersType = it.membersType
            rankList = it.rankList
            regDate = it.regDate
            indices = it.indices
            tagIdList = it.tagIdList
            newcomersOnly = it.newcomersOnly
        }
    }

    fun isClean(): Boolean =
        directorsGeneration == null && membersType == null && rankList == null &&
                regDate == null && indices == null && tagIdList == null && !newcomersOnly

}
