/*
 * Runs the calendar component by opening its single lazily built screen, which createScreen
 * returns for any tag.
 */
package com.garrorel.app.components.calendar

import com.garrorel.app.core.BaseController

class CalendarController:BaseController(){
    private val screen : CalendarScreen by lazy { CalendarScreen() }
    override fun createScreen(screenTag: String): CalendarScreen = screen
    override fun run() {
        openScreen(screen.javaClass.name)
    }
}
