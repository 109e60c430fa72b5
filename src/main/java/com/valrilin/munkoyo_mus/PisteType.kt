/*
 * Content-type lookup for lazy-list items that returns null for every index.
 */
package com.valrilin.munkoyo_mus

class PisteType(
    private val items: List<Piste>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
