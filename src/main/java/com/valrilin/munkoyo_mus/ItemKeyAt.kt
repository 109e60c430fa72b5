/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.valrilin.munkoyo_mus

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Messages.Message>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
