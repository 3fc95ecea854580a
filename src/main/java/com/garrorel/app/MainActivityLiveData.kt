/*
 * Shares process-wide LiveData signals for connection errors and title bar colour.
 */
package com.garrorel.app

import androidx.lifecycle.MutableLiveData

object MainActivityLiveData {
    val internetConnectionError = MutableLiveData<Boolean>()
    val changeTitleBarColor = MutableLiveData<Int>()
}
