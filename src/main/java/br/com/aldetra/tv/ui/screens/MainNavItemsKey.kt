/*
 * Turns a lazy list index into its item's key through the supplied key function.
 */
package br.com.aldetra.tv.ui.screens

internal class MainNavItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
