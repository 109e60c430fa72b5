/*
 * Content-type callback that reads the item at the index and returns null for every index.
 */
package com.valrilin.munkoyo_mus

internal class AffichageParolesTypeFunction(
    private val items: List<LigneLrc>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
