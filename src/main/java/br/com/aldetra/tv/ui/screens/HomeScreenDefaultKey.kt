/*
 * A key function that returns null for every item it is given.
 */
package br.com.aldetra.tv.ui.screens

private object HomeScreenDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
