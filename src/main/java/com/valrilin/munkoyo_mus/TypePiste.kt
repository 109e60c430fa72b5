/*
 * Gives every index the same null content type, though items[index] is still read first.
 */
package com.valrilin.munkoyo_mus

class TypePiste(private val items: List<Piste>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
