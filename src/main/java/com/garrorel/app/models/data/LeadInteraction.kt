/*
 * Mutable interaction record; empty() gives id 0, blank content and the current time.
 */
package com.garrorel.app.models.data

import java.util.Date

data class LeadInteraction(
        var id: Int,
        var content: String,
        var date: Date?
) {

  companion object {

    fun empty() = LeadInteraction(0, "", Date())
  }
}
