/*
 * Maps a list index to the content type of the region code stored there.
 */
package br.com.aldetra.tv.ui.screens

internal class RegionItemsContentType(val contentType: Function1<@ParameterName("item") String, Any?>, val items: List<String>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
