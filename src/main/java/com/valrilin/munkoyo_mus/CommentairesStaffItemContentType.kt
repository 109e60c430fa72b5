/*
 * Maps an index to the content type of items[index] using the given function.
 */
package com.valrilin.munkoyo_mus

class CommentairesStaffItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
