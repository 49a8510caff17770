package br.com.aldetra.tv.ui.screens

// Lambdas de key/contentType do LazyColumn de letras de Series.
object LetterItemsNullContentType : (Any?) -> Any? {
    /**
     * Always null, so every letter row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
