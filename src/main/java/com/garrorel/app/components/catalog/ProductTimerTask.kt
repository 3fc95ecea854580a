/*
 * Timer task whose every run launches a GlobalScope coroutine that calls the screen's updateLegend
 * on the main dispatcher instead of the Timer's own thread.
 */
package com.garrorel.app.components.catalog

import java.util.TimerTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProductTimerTask(private val screen: CatalogProductScreen): TimerTask() {
	override fun run() {
		GlobalScope.launch {
			withContext(Dispatchers.Main) {
				screen.updateLegend()
			}
		}
	}
}
