/*
 * Lists the settings sections, each with a Portuguese title and a short subtitle of what the
 * section covers.
 */
package br.com.aldetra.tv.ui.screens

/**
 * Declaration order sets each entry's ordinal and the order of values(), so moving an entry
 * changes both.
 */
internal enum class SettingsPane(val label: String, val subtitle: String) {
    ACCOUNT("Conta e servidor", "Conexões, perfis e sincronização"),
    LICENSE("Licença", "Trial, validade e código deste aparelho"),
    UPDATES("Atualizações", "Nova versão, download e instalação"),
    LIVE("TV ao vivo", "Qualidade, codec, região e failover"),
    PERSONALIZATION("Personalização", "Categorias, mapeamentos e backup"),
    PARENTAL("Conteúdos adultos", "PIN e bloqueios de categorias/canais"),
    DIAGNOSTICS("EPG e diagnóstico", "Saúde do servidor e programação"),
    STORAGE("Armazenamento", "Caches e dados temporários"),
    APPEARANCE("Aparência", "Experiência visual para TV"),
    ABOUT("Sobre", "Versão e informações do aplicativo"),
}
