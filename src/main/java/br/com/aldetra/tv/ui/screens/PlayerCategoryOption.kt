/*
 * Pairs a category key, which may be null, with its display name.
 */
package br.com.aldetra.tv.ui.screens

internal data class PlayerCategoryOption(val key: String?, val name: String)
