/*
 * Adapts a per-item content-type function into one indexed by list position.
 */
package com.valrilin.munkoyo_mus

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Messages.Message>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
