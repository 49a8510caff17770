package br.com.aldetra.tv.ui.screens

// Todos os itens usam o tipo de conteúdo padrão (null).
internal class PlayerCategoryContentType(
    private val items: List<PlayerCategoryOption>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Reading items[i] still throws when i is out of range.
        items[i]
        return null
    }
}
