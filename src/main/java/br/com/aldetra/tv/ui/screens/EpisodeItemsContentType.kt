/*
 * Adapts a per-episode contentType function to the index-based form a lazy list takes, reading
 * items[index].
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpisodeEntity

internal class EpisodeItemsContentType(
    private val contentType: (EpisodeEntity) -> Any?,
    private val items: List<EpisodeEntity>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
