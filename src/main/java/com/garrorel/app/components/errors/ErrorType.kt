/*
 * Error categories carried by CoreEvents.Error; ErrorController acts on five of them.
 */
package com.garrorel.app.components.errors

enum class ErrorType {
    UNKNOWN,
    UNAUTHORIZED,
    BAD_REQUEST,
    INTERNAL_SERVER,
    SERVER,
    FORBIDDEN,
    NETWORK,
    NETWORK_TIMEOUT,
    ACCESS,
    UNKNOWN_LOCATION
}
