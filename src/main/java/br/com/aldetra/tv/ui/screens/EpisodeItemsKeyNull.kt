package br.com.aldetra.tv.ui.screens

/**
 * Always yields null, so no item gets an explicit key.
 */
internal object EpisodeItemsKeyNull : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? {
        return null
    }
}
