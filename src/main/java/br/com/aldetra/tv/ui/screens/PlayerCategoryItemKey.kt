/*
 * Turns a key function that takes an index and an option into an index-only lazy list key.
 */
package br.com.aldetra.tv.ui.screens

internal class PlayerCategoryItemKey(
    private val key: (Int, PlayerCategoryOption) -> Any,
    private val items: List<PlayerCategoryOption>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
