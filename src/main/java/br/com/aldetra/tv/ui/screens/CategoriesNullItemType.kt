/*
 * Function object that ignores its argument and always returns null.
 */
package br.com.aldetra.tv.ui.screens

object CategoriesNullItemType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
