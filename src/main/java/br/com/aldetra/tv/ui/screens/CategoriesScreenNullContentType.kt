/*
 * Content-type function that returns null for any item it receives.
 */
package br.com.aldetra.tv.ui.screens

object CategoriesScreenNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
