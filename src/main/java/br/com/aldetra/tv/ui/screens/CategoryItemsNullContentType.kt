package br.com.aldetra.tv.ui.screens

// Lambdas de key/contentType do panel LazyColumn de Series.
object CategoryItemsNullContentType : (Any?) -> Any? {
    /**
     * Always null, so every category row shares one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
