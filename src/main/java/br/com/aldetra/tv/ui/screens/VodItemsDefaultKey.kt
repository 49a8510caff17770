package br.com.aldetra.tv.ui.screens

/**
 * Always yields null, whatever the item, so any key built from it is null.
 */
internal object VodItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
