/*
 * Turns a per-profile content-type function into an index lookup; an index outside the list
 * throws.
 */
package br.com.aldetra.tv.ui.screens

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<br.com.aldetra.tv.database.UserProfileEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
