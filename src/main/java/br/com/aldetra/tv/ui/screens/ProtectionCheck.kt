/*
 * Holds whether a protection check has loaded and whether it blocked; both start false.
 */
package br.com.aldetra.tv.ui.screens

internal data class ProtectionCheck(
    val loaded: Boolean = false,
    val blocked: Boolean = false,
)
