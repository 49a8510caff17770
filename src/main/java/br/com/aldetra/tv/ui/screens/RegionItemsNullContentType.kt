/*
 * Returns a null content type for every region code passed in.
 */
package br.com.aldetra.tv.ui.screens

internal object RegionItemsNullContentType : Function1<String, String?> {
    override operator fun invoke(item: String): String? = null
}
