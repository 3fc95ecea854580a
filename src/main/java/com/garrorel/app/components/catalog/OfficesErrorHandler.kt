/*
 * Error callback for the offices request that ignores the response body.
 */
package com.garrorel.app.components.catalog

import okhttp3.ResponseBody

internal object OfficesErrorHandler : (ResponseBody) -> Unit {
    override fun invoke(it: ResponseBody) {}
}
