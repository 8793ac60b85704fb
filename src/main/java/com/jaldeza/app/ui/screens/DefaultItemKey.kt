package com.jaldeza.app.ui.screens

// Default per-item lookup: every item maps to null.
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
