/*
 * Turns a key function on items into a key lookup by list index.
 */
package br.com.aldetra.tv.ui.screens

private class HomeScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
