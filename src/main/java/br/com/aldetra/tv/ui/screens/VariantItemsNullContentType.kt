/*
 * Content type function that yields null for every channel variant.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ChannelVariantEntity

internal object VariantItemsNullContentType : Function1<ChannelVariantEntity, Long?> {
    override operator fun invoke(item: ChannelVariantEntity): Long? = null
}
