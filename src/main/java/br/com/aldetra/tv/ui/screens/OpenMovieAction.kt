/*
 * A click handler tied to one movie; calling it navigates to that movie's route by its id.
 */
package br.com.aldetra.tv.ui.screens

import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.ui.Routes

internal class OpenMovieAction(
    private val nav: NavHostController,
    private val movie: VodItemEntity
) : () -> Unit {
    override fun invoke() {
        nav.navigate(Routes.movie(movie.id))
    }
}
