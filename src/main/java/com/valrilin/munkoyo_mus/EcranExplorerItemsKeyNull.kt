package com.valrilin.munkoyo_mus

/**
 * Content type function that yields null for every item.
 */
object EcranExplorerItemsKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
