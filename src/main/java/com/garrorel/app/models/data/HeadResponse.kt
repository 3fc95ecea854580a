/*
 * Carries a status flag and the list read from the "HEADS" JSON key.
 */
package com.garrorel.app.models.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class HeadResponse(
  val status: Boolean,
  @SerializedName("HEADS") val HEADS: ArrayList<HeadsData> = arrayListOf()
)
