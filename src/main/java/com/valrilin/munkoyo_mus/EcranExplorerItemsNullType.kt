package com.valrilin.munkoyo_mus

/**
 * Content type function that yields null for every item.
 */
object EcranExplorerItemsNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
