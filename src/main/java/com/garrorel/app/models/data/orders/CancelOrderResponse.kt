/*
 * Holds a cancel-order result; by default the status is false and the error is empty.
 */
package com.garrorel.app.models.data.orders

data class CancelOrderResponse(val status:Boolean = false,val error:String = "")
