/*
 * Static content for the settings screen: two panels built with SettingsPanel, the confirmation
 * texts for resetting customisations, and headings for the category lists. Each panel pairs a
 * ColumnScope body with a LazyItemScope item that hands that body to SettingsPanel. Panel text can
 * therefore be changed without touching the list wiring.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Describes the TV interface: a titleMedium heading and a secondary line, then an 8dp Spacer that
 * separates the resolution and overscan note from the text above.
 */
internal val tvInterfacePanelContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Tema escuro de alto contraste",
        color = AppColors.textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        text = "Foco branco, textos claros, superfícies elevadas e tipografia dimensionada para leitura à distância.",
        color = AppColors.textSecondary,
    )
    Spacer(Modifier.height(8.dp))
    Text(
        text = "Layouts responsivos para 720p, 1080p e 4K, com áreas seguras de overscan.",
        color = AppColors.textSecondary,
    )
}
/**
 * List item that places the interface text inside a SettingsPanel with the TV-interface title.
 */
internal val tvInterfacePanelItem: @Composable LazyItemScope.() -> Unit = {
    SettingsPanel(
        title = "Interface para TV",
        content = tvInterfacePanelContent
    )
}
/**
 * About panel: a large headlineMedium version line in the primary colour, then the platform and
 * package lines, a 10dp gap, and two lines saying the client ships without lists, credentials or
 * content.
 */
internal val aboutPanelContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "v0.1.58",
        color = AppColors.primary,
        style = MaterialTheme.typography.headlineMedium,
    )
    Text(
        text = "Android TV / TV Box",
        color = AppColors.textPrimary,
    )
    Text(
        text = "br.com.aldetra.tv",
        color = AppColors.textSecondary,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        text = "Cliente Xtream inteligente sem listas, credenciais ou conteúdo incluídos.",
        color = AppColors.textPrimary,
    )
    Text(
        text = "O servidor fornece a lista. O aplicativo organiza a televisão.",
        color = AppColors.textSecondary,
    )
}
/**
 * Title slot for the reset confirmation. The matching body explains that names, logos, custom
 * categories and profile adjustments are removed, while favourites and history are kept.
 */
internal val resetCustomizationsTitle: @Composable () -> Unit = {
    Text("Restaurar personalizações?")
}
internal val resetCustomizationsText: @Composable () -> Unit = {
    Text("Nomes, logos, categorias personalizadas e demais ajustes do perfil serão removidos. Favoritos e histórico permanecem.")
}
/**
 * Item with two children, a heading and a bodySmall note. The note lists the adult keywords that,
 * by its own text, trigger automatic blocking. This lambda only displays that text.
 */
internal val liveCategoriesIntroItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        title = "TV ao vivo — categorias"
    )
    Text(
        text = "Categorias e canais com nomes adultos (ex.: XXX, Adulto, Pornô, Erótico, Sexy, Sexy Hot, +18) são bloqueados automaticamente na primeira detecção.",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
}
/**
 * Warning-coloured list item telling the user to set a PIN before turning on locks.
 */
internal val pinRequiredWarningItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "Defina um PIN antes de ativar bloqueios.",
        color = AppColors.warning,
    )
}
/**
 * Category-list headings follow. Each is a bare SectionTitle, so they all take its styling.
 */
internal val movieCategoriesTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        title = "Filmes — categorias"
    )
}
internal val seriesCategoriesTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        title = "Séries — categorias"
    )
}
internal val customCategoriesTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        title = "Categorias personalizadas"
    )
}
internal val serverCategoriesTitleItem: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(
        title = "Categorias do servidor"
    )
}
/**
 * About item that passes aboutPanelContent to SettingsPanel under the app's name.
 */
internal val aboutPanelItem: @Composable LazyItemScope.() -> Unit = {
    SettingsPanel(
        title = "AldeTra",
        content = aboutPanelContent
    )
}
