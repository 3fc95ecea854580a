/*
 * Date-range filter choices, from NONE through week, two weeks and month to ANY.
 */
package com.garrorel.app.models.enums

enum class FilterDateInterval {
    NONE,
    WEEK,
    TWO_WEEK,
    MONTH,
    ANY
}
