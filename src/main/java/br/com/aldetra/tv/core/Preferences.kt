package br.com.aldetra.tv.core

/** The quality the player tries first; AUTO takes the best one the channel has. */
enum class QualityPreference(val label: String) {
    AUTO("Automática"),
    UHD("4K"),
    FHD("Full HD"),
    HD("HD"),
    SD("SD"),
}

enum class CodecPreference {
    AUTO,
    H264,
    HEVC,
}

object BrazilianStates {
    val codes: List<String> = listOf(
        "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA",
        "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO",
    )
}
