/*
 * Adapts an (index, item) key lambda to the index-only key callback that a lazy list takes.
 */
package com.valrilin.munkoyo_mus

internal class AffichageParolesKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<LigneLrc>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
