/*
 * A BackendComponent built with an AppStorage that declares no members.
 */
package com.garrorel.app.components.wallet

import com.garrorel.app.core.BackendComponent
import com.garrorel.app.utils.AppStorage

class WalletProfileComponent(
        private val storage: AppStorage
) : BackendComponent()
