package br.com.aldetra.tv.ui.screens

/**
 * Always yields null, whatever the item, so every poster in the row shares one content type.
 */
internal object VodItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
