/*
 * Response holding a single string value in the property PASS.
 */
package com.garrorel.app.models.data

data class CodePasswordResponse(val PASS: String)
