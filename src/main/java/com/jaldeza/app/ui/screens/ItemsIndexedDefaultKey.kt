package com.jaldeza.app.ui.screens

/** Clave de cada elemento en `itemsIndexed(...)`: aplica `key` al índice y al elemento. */
internal class ItemsIndexedDefaultKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws when index is outside items; key receives the raw element.
        return key(index, items[index])
    }
}
