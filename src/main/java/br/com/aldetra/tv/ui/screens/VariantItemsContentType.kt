/*
 * Looks up the channel variant at an index and returns the content type given for it.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

internal class VariantItemsContentType(val contentType: Function1<@ParameterName("item") ChannelVariantEntity, Any?>, val items: List<ChannelVariantEntity>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
