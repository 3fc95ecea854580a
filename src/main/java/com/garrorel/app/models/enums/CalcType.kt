package com.garrorel.app.models.enums

import com.garrorel.app.R

/**
 * Kind of a structure calculation: F is the final one of a closed month, C the current one, which
 * is still open and so can be forecast and marked up. id is the string resource of its label.
 */
enum class CalcType(val id: Int) {
    F(R.string.calc_type_f),
    C(R.string.calc_type_c)
}
