/*
 * Ignores its argument and returns null for every item passed in.
 */
package br.com.aldetra.tv.ui.screens

object DefaultItemsLambdaOne : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
