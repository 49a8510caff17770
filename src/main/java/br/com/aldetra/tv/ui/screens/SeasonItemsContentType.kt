/*
 * Maps a lazy-list index to the content type of the season number at that position.
 */
package br.com.aldetra.tv.ui.screens

internal class SeasonItemsContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
