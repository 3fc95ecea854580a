/*
 * Result callback for the subscription request that discards the AvailableResult it receives.
 */
package com.garrorel.app.components.catalog

import com.garrorel.app.backend.BackendCatalog

internal object SubscribedResultHandler : (BackendCatalog.AvailableResult) -> Unit {
    override fun invoke(it: BackendCatalog.AvailableResult) {
    }
}
