/*
 * Maps a list index to its profile's key by applying the key function to items[index].
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity

class ProfilesScreenKeyLookup(
    private val key: Function1<UserProfileEntity, Any>,
    private val items: List<UserProfileEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
