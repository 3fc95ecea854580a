package com.garrorel.app.components.auth

/**
 * Receives the ItemAuth of the account entry that was clicked.
 */
interface OnAuthAccountClickListener {
    fun onAuthAccountClicked(item: ItemAuth) // Вот здесь передается объект
}
