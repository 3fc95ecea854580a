/*
 * The two states a BonusLevel can be in.
 */
package com.garrorel.app.components.indexes.old

enum class CurrentState {
    STATE_LEVEL,
    STATE_DESCRIPTION,
}
