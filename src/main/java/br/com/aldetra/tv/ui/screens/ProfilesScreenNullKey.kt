/*
 * Key function that yields null for any item, whatever its type.
 */
package br.com.aldetra.tv.ui.screens

object ProfilesScreenNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
