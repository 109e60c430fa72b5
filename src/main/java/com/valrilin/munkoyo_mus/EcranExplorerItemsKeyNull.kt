package com.valrilin.munkoyo_mus

/**
 * Key function that yields null for every item.
 */
object EcranExplorerItemsKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
