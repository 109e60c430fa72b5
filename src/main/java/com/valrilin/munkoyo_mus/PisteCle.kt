/*
 * Turns an (index, track) key function into the index-only key lookup that lazy lists take.
 */
package com.valrilin.munkoyo_mus

class PisteCle(
    private val cle: (Int, Piste) -> Any,
    private val items: List<Piste>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = cle(i, items[i])
}
