/*
 * Function object that returns null for every argument it receives.
 */
package br.com.aldetra.tv.ui.screens

object AdultContentNullItemType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
