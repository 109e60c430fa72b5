/*
 * Maps an index to the key of items[index] using the given function.
 */
package com.valrilin.munkoyo_mus

class CommentairesStaffItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
