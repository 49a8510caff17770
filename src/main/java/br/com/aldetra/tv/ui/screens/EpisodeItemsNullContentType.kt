package br.com.aldetra.tv.ui.screens

/**
 * Always yields null, so every season and episode row shares one content type.
 */
internal object EpisodeItemsNullContentType : Function1<Any, Any?> {
    override fun invoke(item: Any): Any? {
        return null
    }
}
