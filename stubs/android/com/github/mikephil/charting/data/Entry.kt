/*
 * Stand-in for com.github.mikephil.charting.data.Entry (MPAndroidChart, which no registry here
 * serves): one chart point, x and y.
 */
package com.github.mikephil.charting.data

open class Entry(var x: Float = 0f, var y: Float = 0f)
