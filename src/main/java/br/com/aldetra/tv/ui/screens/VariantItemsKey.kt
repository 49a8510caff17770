/*
 * Maps an index to the key of the channel variant at that position.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

internal class VariantItemsKey(val key: Function1<ChannelVariantEntity, Any>, val items: List<ChannelVariantEntity>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
