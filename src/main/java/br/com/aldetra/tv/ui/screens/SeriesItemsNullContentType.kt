package br.com.aldetra.tv.ui.screens

// Lambdas de key/contentType de um LazyColumn de SeriesScreen.
object SeriesItemsNullContentType : (Any?) -> Any? {
    /**
     * Always null, so every series row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
