/*
 * Adapts a per-episode key function to an index lookup, so each row's key comes from its episode.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpisodeEntity

internal class EpisodeItemsKey(
    private val key: (EpisodeEntity) -> Any,
    private val items: List<EpisodeEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
