/*
 * Item key function that returns null for every item, giving no explicit key.
 */
package br.com.aldetra.tv.ui.screens

internal object MainNavItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
