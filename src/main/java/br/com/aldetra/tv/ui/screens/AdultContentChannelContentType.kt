/*
 * Turns a per-channel content-type function into an index-based one by reading the captured list
 * at each position.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.CanonicalChannelEntity

class AdultContentChannelContentType(
    private val contentType: (CanonicalChannelEntity) -> Any?,
    private val items: List<CanonicalChannelEntity>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
