/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.valrilin.munkoyo_mus

class CanalStaffItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
