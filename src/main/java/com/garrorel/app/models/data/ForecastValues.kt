package com.garrorel.app.models.data

data class ForecastValues(
  val minValue: Float,
  val defaultValue: Float,
  val currentValue: Float
) {
  /**
   * Округленное значение [minValue]
   * Если в [minValue] отрицательное значение, то округление идет в сторону 0
   */
  val roundedMinValue: Float
    get() = run {
      // Truncating toward zero and then bumping up when below gives the ceiling: 2.3 becomes 3,
      // and -2.7 becomes -2.
      var rounded = minValue.toInt()
      if (rounded.toFloat() < minValue) rounded++
      rounded.toFloat()
    }

  /**
   * Exact float comparison, so only a current value sitting at the minimum is rounded.
   */
  val correctCurrentValue
    get() = if (currentValue == minValue) roundedMinValue else currentValue

  /**
   * Округленное значение [defaultValue]
   * Если в [defaultValue] отрицательное значение, то округление идет в сторону 0
   */
  val roundedDefValue: Float
    get() = run {
      // Same ceiling as roundedMinValue: 4.1 becomes 5.
      var rounded = defaultValue.toInt()
      if (rounded.toFloat() < defaultValue) rounded++
      rounded.toFloat()
    }
}
