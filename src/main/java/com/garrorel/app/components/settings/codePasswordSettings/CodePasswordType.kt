/*
 * Identifies which flow opened the code-password screens.
 */
package com.garrorel.app.components.settings.codePasswordSettings

enum class CodePasswordType {
    CORAL_WALLET,
    SETTINGS_SCREEN,
    RESTORE_PASSWORD
}
