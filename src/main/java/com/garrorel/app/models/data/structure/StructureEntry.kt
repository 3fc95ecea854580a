package com.garrorel.app.models.data.structure

import android.graphics.drawable.Drawable
import com.garrorel.app.models.enums.MemberRank
import com.garrorel.app.models.enums.MemberType

/** Дата класс для хранения данных по каждому участнику структуры */
data class StructureEntry(
    /** Пользовательский номер (CC number) */
    val cc: String = "",
    /** Тип участника ([MemberType (enum)][MemberType]) */
    val type: MemberType = MemberType.CONSUMER,
    /** Ранг участника ([MemberRank (enum)][MemberRank]) */
    val rank: MemberRank = MemberRank.CUSTOMER,
    /** Статус ранга участника (открыт/закрыт) */
    val isRankOpen: Boolean = false,
    /** Статус присвоения нового ранга участнику */
    val isRankNew: Boolean = false,
    /** Аватар */
    val avatar: String = "",
    /** Имя */
    val nameFirst: String = "",
    /** Фамилия */
    val nameLast: String = "",
    /** Наличие веток у данного участника в структуре */
    val hasBranch: Boolean = false,
    /** Объем LO */
    val LO: String = "",
    /** Объем NSO */
    val NSO: String = "",
    /** Объем GO */
    val GO: String = "",
    /** Объем SOP */
    val SOP: String = "",
    /** Сбалансированный объем SOP */
    val SOPbalanced: String = "",
    /** Ветки данного участника в структуре в виде списка с объектами дата класса [StructureEntry] */
    val branch: List<StructureEntry>,
    /** Уровень вложенности ветки в структуре */
    val branchLevel: Int = 1,
    /** Статус выбранности текущего объекта */
    val isSelected: Boolean? = null,
) : IStructureEntry {

    /** Drawable аватара участника структуры */
    var avatarDrawable: Drawable? = null

} // end data class StructureEntry
