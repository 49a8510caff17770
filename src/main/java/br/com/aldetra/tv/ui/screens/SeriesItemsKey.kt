/*
 * Both classes map a lazy list index to key(items[index]); SeriesRowItemsKey also lets the key be
 * null.
 */
package br.com.aldetra.tv.ui.screens

class SeriesItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

internal class SeriesRowItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
