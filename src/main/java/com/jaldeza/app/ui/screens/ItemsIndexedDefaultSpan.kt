package com.jaldeza.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span de cada elemento en `itemsIndexed(...)`: aplica `span` al índice y al elemento. */
internal class ItemsIndexedDefaultSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(spanScope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // The scope passes through unchanged, so span can use the grid's line sizes; throws
        // outside items.
        return span(spanScope, index, items[index])
    }
}
