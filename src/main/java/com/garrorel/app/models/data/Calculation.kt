/*
 * Calculation record: id, CalcType, month and calculation time.
 */
package com.garrorel.app.models.data

import com.garrorel.app.models.enums.CalcType
import java.util.Date

data class Calculation(
    val id: Int,
    val type: CalcType,
    val month: Date,
    val calcTime: Date
) {
    /**
     * empty() uses id 0, CalcType.F and the current time for both dates.
     */
    companion object {

        /**
         * Returns empty Calculation
         */
        fun empty() = Calculation(0,
            CalcType.F,
            Date(),
            Date())
    }

}
