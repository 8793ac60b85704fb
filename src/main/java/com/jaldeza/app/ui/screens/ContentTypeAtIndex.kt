/*
 * Turns a per-item content-type function into one taking a list index.
 */
package com.jaldeza.app.ui.screens

private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
