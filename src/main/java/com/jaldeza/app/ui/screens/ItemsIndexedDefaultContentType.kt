package com.jaldeza.app.ui.screens

/** Tipo de contenido por defecto en `itemsIndexed(...)`: siempre `null`. */
internal class ItemsIndexedDefaultContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the element still throws for an index outside items.
        items[index]
        return null
    }
}
