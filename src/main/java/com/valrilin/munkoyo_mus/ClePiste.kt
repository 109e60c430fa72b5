/*
 * Wraps a key function taking an index and a track into a lookup by index alone, reading the track
 * from items.
 */
package com.valrilin.munkoyo_mus

class ClePiste(private val cle: (Int, Piste) -> Any, private val items: List<Piste>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return cle(index, items[index])
    }
}
